// Part of the stand-in for the app's backend: a study centre's training station (client/v4/traffic.trainingBase).
package stubs.server;

import com.google.gson.JsonObject;

public final class TrainingBase {
    public final String id;
    public String city;
    public String name;
    public String address;
    public double lng;
    public double lat;
    public String image;

    TrainingBase(String id, String city, String name, String address, double lng, double lat, String image) {
        this.id = id;
        this.city = city;
        this.name = name;
        this.address = address;
        this.lng = lng;
        this.lat = lat;
        this.image = image;
    }

    public JsonObject toJson() {
        return Json.obj("_id", id, "city", city, "name", name, "address", address,
                "lngLat", Json.lngLat(lng, lat), "image", image);
    }
}
