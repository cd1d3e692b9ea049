// Part of the stand-in for the app's backend: an operating region (a polygon with its rules).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Fields are public for handlers and tests; change them while holding the state's lock. */
public final class Region {
    public final String id;
    public String city;
    public String name;
    /** Closed ring of [lng, lat]. */
    public List<double[]> ring;
    public double stockSearchRadius = 1000;
    /** fen */
    public long dispatchCost = 500;
    public int newUserDispatchCouponNumber = 0;
    public int findLostAward = 0;
    /** 0 no parking lots, 1 parking lots with a dispatch charge, 2 free. */
    public int operationPattern = 1;
    /** 0 old parking lots, 1 new, 2 both. */
    public int parkingPattern = 1;
    public float parkingDiscountRate = 1f;
    public String parkingDiscountContent = "";
    public boolean parkingSchedulingEnable;
    public boolean enableMangoBalance;
    public boolean showCreditBorrow;
    public boolean enableFreeDeposit;
    public boolean enableMangoCoin;
    public boolean enableJoinBike;
    public boolean isFreeDeposit;

    /** The price rule: blocks of baseTimeUnit minutes at timeUnit fen a minute, at least floorCost fen. */
    public int baseTimeUnit = 15;
    public long timeUnit = 10;
    public long floorCost = 200;
    /** Chartered-bike cards on sale here: {amount fen, validDuration days}. */
    public final List<long[]> charteredCards = new ArrayList<>();

    /** The home notice (shown while it has lines) and the activity pop-up images (shown while any). */
    public String noticeId = "";
    public String noticeTitle = "";
    public final List<String> noticeLines = new ArrayList<>();
    public final List<String> activityImages = new ArrayList<>();
    public String activityName = "";
    /** The floating home bubble, shown while src is set. */
    public String homeSideName = "";
    public String homeSideSrc = "";
    public String homeSideLink = "";

    Region(String id, String city, String name, List<double[]> ring) {
        this.id = id;
        this.city = city;
        this.name = name;
        this.ring = ring;
    }

    public boolean contains(double lng, double lat) {
        return Geo.contains(ring, lng, lat);
    }

    /** Distance in metres from (lng, lat) to the region's centre; 0 inside. */
    public double distanceTo(double lng, double lat) {
        if (contains(lng, lat)) {
            return 0;
        }
        double[] c = Geo.centre(ring);
        return Geo.distance(lng, lat, c[0], c[1]);
    }

    private JsonArray noticeContents() {
        JsonArray a = new JsonArray();
        for (String line : noticeLines) {
            a.add(Json.obj("bright", false, "content", line));
        }
        return a;
    }

    private JsonArray activityContents() {
        JsonArray a = new JsonArray();
        for (int i = 0; i < activityImages.size(); i++) {
            a.add(Json.obj("enable", false, "enableSrc", true, "linkType", 0, "id", id + "-activity-" + (i + 1),
                    "src", activityImages.get(i), "link", ""));
        }
        return a;
    }

    /** The NearRegions.Region bean; notices, banners and announcements are present but disabled. */
    public JsonObject toJson() {
        JsonArray coordinates = new JsonArray();
        coordinates.add(Json.ring(ring));
        return Json.obj(
                "_id", id,
                "city", city,
                "name", name,
                "path", Json.obj("type", "Polygon", "coordinates", coordinates),
                "notice", Json.obj("_id", noticeId, "title", noticeTitle, "link", "", "contents", noticeContents()),
                "parkingDiscount", Json.obj("content", parkingDiscountContent, "rate", parkingDiscountRate),
                "homePageAnnouncement", Json.obj("content", "", "link", "", "title", ""),
                "stockSearchRadius", stockSearchRadius,
                "dispatchCost", dispatchCost,
                "newUserDispatchCouponNumber", newUserDispatchCouponNumber,
                "findLostAward", findLostAward,
                "homeWindow", Json.obj("contents", new JsonArray(), "carouselTime", 0, "enable", false),
                "operationPattern", operationPattern,
                "parkingPattern", parkingPattern,
                "activityAnnouncement", Json.obj("contents", activityContents(), "enable", !activityImages.isEmpty(),
                        "carouselTime", activityImages.size() > 1 ? 3000 : 0, "name", activityName),
                "parkingSchedulingEnable", parkingSchedulingEnable,
                "enableMangoBalance", enableMangoBalance,
                "showCreditBorrow", showCreditBorrow,
                "enableFreeDeposit", enableFreeDeposit,
                "enableMangoCoin", enableMangoCoin,
                "enableJoinBike", enableJoinBike,
                "isFreeDeposit", isFreeDeposit,
                "homeSideEntrance", Json.obj("name", homeSideName, "link", homeSideLink, "src", homeSideSrc,
                        "linkType", 0, "enable", !homeSideSrc.isEmpty()));
    }
}
