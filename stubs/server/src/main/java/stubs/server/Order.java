// Part of the stand-in for the app's backend: a ride order with its track, its price and how it was paid.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Money in fen, distance in metres, durations in whole minutes (a started minute counts). The price
 * rule is the region's when the ride starts: blocks of baseTimeUnit minutes at timeUnit fen a minute,
 * times the bike's discount, at least floorCost, plus any dispatch fee. Fields are public for handlers
 * and tests; change them while holding the state's lock.
 */
public final class Order {
    public static final int RIDING = 0;
    /** Ended as a bad bike (badOrderReason): nothing to pay. */
    public static final int BAD = 1;
    public static final int FINISHED = 2;

    /** The rule of an order no region priced: per started minute, with a floor. */
    public static final long TIME_UNIT = 30;
    public static final long FLOOR_COST = 200;

    public final String id;
    public final String userId;
    public final String stockId;
    public final String stockNo;
    public String regionId = "";
    public int state = RIDING;
    public long startedAt;
    public long finishedAt;
    /** The track, [lng, lat] points: the start, each position the app reported, the end. */
    public final List<double[]> path = new ArrayList<>();
    public double discountRate = 1.0;
    public int baseTimeUnit = 1;
    public long timeUnit = TIME_UNIT;
    public long floorCost = FLOOR_COST;

    /** The bike started (its box answered the unlock). */
    public boolean started = true;
    public boolean isLocked;
    /** Temporary locks, {start, end} epoch ms; end 0 while locked. */
    public final List<long[]> locks = new ArrayList<>();

    public long distance;
    public long minutes;
    public long timeRent;
    public long dispatchCost;
    public long outRegionDispatchCost;
    public long totalAmount;
    public long redPacketPaid;
    public long balancePaid;
    public boolean paid;

    public boolean isBad;
    /** The parking lot it was left in, or "". */
    public String parkingLot = "";
    public boolean inPark;
    public final List<String> photos = new ArrayList<>();
    public int reasonForOutsideParkingLot;
    public int point;
    public final List<String> commentLabels = new ArrayList<>();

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

    /** Takes the region's price rule for this ride. */
    public void priceBy(Region region) {
        regionId = region.id;
        baseTimeUnit = region.baseTimeUnit;
        timeUnit = region.timeUnit;
        floorCost = region.floorCost;
    }

    /** Started minutes from the start to `at`, at least 1. */
    public long minutesAt(long at) {
        return Math.max(1, (at - startedAt + 59_999) / 60_000);
    }

    /** Metres along the track. */
    public long trackDistance() {
        double d = 0;
        for (int i = 1; i < path.size(); i++) {
            d += Geo.distance(path.get(i - 1)[0], path.get(i - 1)[1], path.get(i)[0], path.get(i)[1]);
        }
        return Math.round(d);
    }

    /** The rent for `m` minutes by this order's rule. */
    public long rentFor(long m) {
        long blocks = Math.max(1, (m + baseTimeUnit - 1) / baseTimeUnit);
        return Math.round(blocks * baseTimeUnit * timeUnit * discountRate);
    }

    /** Ends the ride at `at`: distance along the track, minutes started, the price with any dispatch fee. */
    public void finish(long at) {
        finishedAt = at;
        state = isBad ? BAD : FINISHED;
        isLocked = false;
        for (long[] lock : locks) {
            if (lock[1] == 0) {
                lock[1] = at;
            }
        }
        distance = trackDistance();
        minutes = minutesAt(at);
        timeRent = isBad ? 0 : rentFor(minutes);
        totalAmount = isBad ? 0 : Math.max(floorCost, timeRent) + dispatchCost + outRegionDispatchCost;
    }

    public boolean isFinished() {
        return state != RIDING;
    }

    private long lockMinutes(long[] lock, long now) {
        long end = lock[1] == 0 ? now : lock[1];
        return Math.max(1, (end - lock[0] + 59_999) / 60_000);
    }

    private long shownMinutes(long now) {
        return isFinished() ? minutes : minutesAt(now);
    }

    private long shownAmount(long now) {
        return isFinished() ? totalAmount : Math.max(floorCost, rentFor(minutesAt(now)));
    }

    private JsonObject payInfo(long now) {
        long rent = isFinished() ? timeRent : rentFor(minutesAt(now));
        JsonObject rentBean = Json.obj(
                "redPacketTotal", redPacketPaid,
                "rechargeTotal", balancePaid,
                "actualTotal", rent,
                "isFloor", shownAmount(now) - dispatchCost - outRegionDispatchCost > rent,
                "mileageRent", Json.obj("actualUnit", 0, "discountTotal", 0),
                "timeRent", Json.obj("actualTotal", rent, "totalByLock", 0, "actualUnit", timeUnit));
        return Json.obj("totalAmount", shownAmount(now), "dispatchCost", dispatchCost, "dispatchBill", "",
                "outRegionDispatchCost", outRegionDispatchCost, "newUserReductionCost", 0, "dispatchCouponCost", 0,
                "rent", rentBean, "coupon", Json.obj("actualDiscount", 0), "insurance", Json.obj("amount", 0));
    }

    private JsonObject price() {
        return Json.obj("chargeType", 0, "timeUnit", timeUnit, "mileageUnit", 0, "floorCost", floorCost,
                "baseTimeUnit", baseTimeUnit, "enableLock", true, "timeUnitByLock", timeUnit,
                "stockDiscountRate", discountRate, "vipDiscountRate", "", "insurance", 0, "enableInsurance", false);
    }

    private JsonObject lock(long now) {
        JsonArray times = new JsonArray();
        for (long[] l : locks) {
            times.add(Json.obj("lease", lockMinutes(l, now)));
        }
        return Json.obj("isLocked", isLocked, "times", times);
    }

    /** The Order bean (also the running order's fields; RunningOrder.destinationParkingLot is left out). */
    public JsonObject toJson(long now) {
        long d = isFinished() ? distance : trackDistance();
        return Json.obj(
                "_id", id,
                "stock", stockId,
                "stockNo", stockNo,
                "bikeType", "电单车",
                "state", state,
                "finishedAt", isFinished() ? State.isoTime(finishedAt) : "",
                "isBad", isBad,
                "isFreeTrip", false,
                "isRedPacket", false,
                "isFreeRideCard", false,
                "isCommutingCardOrder", false,
                "lease", Json.obj("totalDuration", shownMinutes(now), "startTime", State.isoTime(startedAt),
                        "endTime", isFinished() ? State.isoTime(finishedAt) : "", "totalDurationByLock", 0),
                "route", Json.obj("distance", d, "calculateDistance", d, "inPark", inPark,
                        "start", point(path.get(0)), "end", point(path.get(path.size() - 1))),
                "price", price(),
                "lock", lock(now),
                "payInfo", payInfo(now));
    }

    /** CreateOrderResult.order: the order with the region's temporary-lock tips. */
    public JsonObject toCreatedJson(long now) {
        JsonObject o = toJson(now);
        o.add("region", Json.obj("lockOrder", Json.obj("contents", new JsonArray(), "temporary", 0)));
        return o;
    }

    /** FinishOrderBean.order. */
    public JsonObject toFinishJson(long now) {
        JsonArray times = new JsonArray();
        for (long[] l : locks) {
            times.add(Json.obj("lease", lockMinutes(l, now), "start", State.isoTime(l[0]),
                    "end", l[1] == 0 ? "" : State.isoTime(l[1])));
        }
        return Json.obj(
                "_id", id,
                "stock", stockId,
                "stockNo", stockNo,
                "isBad", isBad,
                "describe", paid ? "已从余额支付" : "余额不足，请充值后支付",
                "lease", Json.obj("totalDuration", minutes),
                "route", Json.obj("distance", distance),
                "lock", Json.obj("times", times),
                "totalAmount", totalAmount,
                "amountByRide", totalAmount - dispatchCost - outRegionDispatchCost,
                "dispatchCost", dispatchCost,
                "isFreeRideCard", false,
                "isCommutingCardOrder", false,
                "enableMangoCoin", false,
                "depositUpgrade", false,
                "payInfo", Json.obj("totalAmount", totalAmount, "dispatchCost", dispatchCost,
                        "outRegionDispatchCost", outRegionDispatchCost, "newUserReductionCost", 0,
                        "dispatchCouponCost", 0, "coupon", Json.obj("actualDiscount", 0)));
    }

    /** The OrderDetail bean: the order and its track. */
    public JsonObject toDetailJson(long now) {
        JsonArray track = new JsonArray();
        for (double[] p : path) {
            track.add(Json.obj("gps", point(p)));
        }
        return Json.obj("order", toJson(now), "path", track);
    }

    private static JsonObject point(double[] p) {
        return Json.obj("lngLat", Json.lngLat(p[0], p[1]));
    }

}
