// Part of the stand-in for the app's backend: a bike ("stock") with its number and place.
package stubs.server;

import com.google.gson.JsonObject;

/** Fields are public for handlers and tests; change them while holding the state's lock. */
public final class Stock {
    public static final int FREE = 0;
    public static final int RESERVED = 1;
    public static final int RIDING = 2;

    public final String id;
    /** The 9-digit number printed on the bike (number.custom). */
    public final String number;
    public final String vin;
    public String regionId;
    public double lng;
    public double lat;
    public String address = "";
    /** FREE, RESERVED or RIDING. */
    public int state = FREE;
    public boolean isRedPacket;
    public boolean isFree;
    public double discountRate = 1.0;
    public int batteryLevel = 80;
    /** km left on the battery */
    public int mileage = 30;
    /** The box answers (unlock and lock commands succeed). */
    public boolean online = true;
    /** The box's Bluetooth address. */
    public String boxAddress = "";
    /** Times the bike was rung. */
    public int rings;

    Stock(String id, String number, String regionId, double lng, double lat) {
        this.id = id;
        this.number = number;
        this.vin = "LVIN" + number;
        this.regionId = regionId;
        this.lng = lng;
        this.lat = lat;
        int h = number.hashCode();
        this.boxAddress = String.format("C0:4D:%02X:%02X:%02X:%02X", (h >>> 24) & 0xff, (h >>> 16) & 0xff,
                (h >>> 8) & 0xff, h & 0xff);
    }

    public boolean isAvailable() {
        return state == FREE;
    }

    /** The Stock bean of the map (stockData). */
    public JsonObject toJson() {
        return Json.obj(
                "_id", id,
                "number", Json.obj("vin", vin, "custom", number),
                "location", Json.obj("lngLat", Json.lngLat(lng, lat)),
                "isRedPacket", isRedPacket,
                "isFree", isFree,
                "discountRate", discountRate);
    }
}
