// Part of the stand-in for the app's backend: a parking lot (a polygon and the point its bubble sits on).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/** Fields are public for handlers and tests; change them while holding the state's lock. */
public final class ParkingLot {
    public final String id;
    public String name;
    public String regionId;
    /** Closed ring of [lng, lat]. */
    public List<double[]> ring;
    /** [lng, lat] */
    public double[] popPoint;
    public int ratedCapacity;
    public String photo = "";

    ParkingLot(String id, String name, String regionId, List<double[]> ring, double[] popPoint, int ratedCapacity) {
        this.id = id;
        this.name = name;
        this.regionId = regionId;
        this.ring = ring;
        this.popPoint = popPoint;
        this.ratedCapacity = ratedCapacity;
    }

    public boolean contains(double lng, double lat) {
        return Geo.contains(ring, lng, lat);
    }

    /** The ParkingLot bean (new parking pattern); restCapacity as the caller counts it. */
    public JsonObject toJson(int restCapacity) {
        return Json.obj(
                "_id", id,
                "name", name,
                "photo", photo,
                "ratedCapacity", ratedCapacity,
                "restCapacity", restCapacity,
                "pathLine", Json.obj("gcj02Geometry", Json.obj("type", "LineString", "coordinates", Json.ring(ring))),
                "popPoint", Json.obj("gcj02Geometry", Json.obj("type", "Point",
                        "coordinates", Json.lngLat(popPoint[0], popPoint[1]))));
    }

    /** The Park bean (old parking pattern, also prohibited areas). */
    public JsonObject toPark() {
        JsonArray coordinates = new JsonArray();
        coordinates.add(Json.ring(ring));
        return Json.obj(
                "_id", id,
                "path", Json.obj("coordinates", coordinates),
                "location", Json.obj("lngLat", Json.lngLat(popPoint[0], popPoint[1])),
                "extraPoints", new JsonArray());
    }
}
