// Part of the stand-in for the app's backend: a ride order with its track, its price and how it was paid.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Money in fen, distance in metres, durations in whole minutes. Fields are public for handlers and tests. */
public final class Order {
    public static final int RIDING = 0;
    public static final int FINISHED = 2;

    /** The price rule of a ride: per started minute, with a floor; mileage is not charged (chargeType 0). */
    public static final long TIME_UNIT = 30;
    public static final long FLOOR_COST = 200;

    public final String id;
    public final String userId;
    public final String stockId;
    public final String stockNo;
    public int state = RIDING;
    public long startedAt;
    public long finishedAt;
    /** The track, [lng, lat] points. */
    public final List<double[]> path = new ArrayList<>();
    public double discountRate = 1.0;

    public long distance;
    public long minutes;
    public long timeRent;
    public long totalAmount;
    public long redPacketPaid;
    public long balancePaid;

    /** The invoice this order went into, or null. */
    public String invoiceId;
    /** The share channels reported for this order, in order. */
    public final List<Integer> shares = new ArrayList<>();

    Order(String id, String userId, Stock stock) {
        this.id = id;
        this.userId = userId;
        this.stockId = stock.id;
        this.stockNo = stock.number;
        this.discountRate = stock.discountRate;
    }

    /** Ends the ride at `at`: distance along the track, minutes started, the price after the bike's discount. */
    public void finish(long at) {
        finishedAt = at;
        state = FINISHED;
        double d = 0;
        for (int i = 1; i < path.size(); i++) {
            d += Geo.distance(path.get(i - 1)[0], path.get(i - 1)[1], path.get(i)[0], path.get(i)[1]);
        }
        distance = Math.round(d);
        minutes = Math.max(1, (at - startedAt + 59_999) / 60_000);
        timeRent = Math.round(minutes * TIME_UNIT * discountRate);
        totalAmount = Math.max(FLOOR_COST, timeRent);
    }

    public boolean isFinished() {
        return state != RIDING;
    }

    /** The Order bean. */
    public JsonObject toJson() {
        JsonObject rent = Json.obj(
                "redPacketTotal", redPacketPaid,
                "rechargeTotal", balancePaid,
                "actualTotal", timeRent,
                "isFloor", totalAmount > timeRent,
                "mileageRent", Json.obj("actualUnit", 0, "discountTotal", 0),
                "timeRent", Json.obj("actualTotal", timeRent, "totalByLock", 0, "actualUnit", TIME_UNIT));
        return Json.obj(
                "_id", id,
                "stock", stockId,
                "stockNo", stockNo,
                "bikeType", "电单车",
                "state", state,
                "finishedAt", isFinished() ? time(finishedAt) : "",
                "isBad", false,
                "isFreeTrip", false,
                "isFreeRideCard", false,
                "isCommutingCardOrder", false,
                "lease", Json.obj("totalDuration", minutes, "startTime", time(startedAt),
                        "endTime", isFinished() ? time(finishedAt) : "", "totalDurationByLock", 0),
                "route", Json.obj("distance", distance, "calculateDistance", distance, "inPark", false,
                        "start", point(path.get(0)), "end", point(path.get(path.size() - 1))),
                "price", Json.obj("chargeType", 0, "timeUnit", TIME_UNIT, "mileageUnit", 0, "floorCost", FLOOR_COST,
                        "enableLock", false, "stockDiscountRate", discountRate, "vipDiscountRate", ""),
                "payInfo", Json.obj("totalAmount", totalAmount, "dispatchCost", 0, "dispatchBill", "",
                        "rent", rent, "coupon", Json.obj("actualDiscount", 0), "insurance", Json.obj("amount", 0)));
    }

    /** The OrderDetail bean: the order and its track. */
    public JsonObject toDetailJson() {
        JsonArray track = new JsonArray();
        for (double[] p : path) {
            track.add(Json.obj("gps", point(p)));
        }
        return Json.obj("order", toJson(), "path", track);
    }

    private static JsonObject point(double[] p) {
        return Json.obj("lngLat", Json.lngLat(p[0], p[1]));
    }

    /** The server's time text, as the app parses it (UTC). */
    public static String time(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }
}
