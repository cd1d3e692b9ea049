// Part of the stand-in for the app's backend: a bike's details, holding it, ringing it, and whether a destination has parking.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ReservationRoutes implements Routes {
    /** Lots within this many metres of a destination are "near"; the next two beyond it "far". */
    static final double NEAR_METRES = 500;

    @Override
    public void register(Router router) {
        router.get("/client/v3/ebike/stock/{id}", ReservationRoutes::stockDetail);
        router.get("/client/v1/order/reservation", ReservationRoutes::reservation);
        router.post("/client/v1/order/reservation", ReservationRoutes::reserve);
        router.delete("/client/v1/order/reservation", ReservationRoutes::cancel);
        router.get("/client/v1/ebike/stock/{id}/alarm", ReservationRoutes::ring);
        router.get("/client/v6/checkDestinationStatus", ReservationRoutes::destinationStatus);
    }

    /** StockDetail: the bike with its battery and the price of the region it stands in. */
    static Object stockDetail(Request req) {
        req.requireUser();
        Stock stock = req.state().stock(req.param("id"));
        if (stock == null) {
            throw HttpError.notFound("车辆不存在");
        }
        return Json.obj("succeed", true, "state", stock.state, "stock", stockInDetail(req.state(), stock),
                "issuedCoupon", false, "time", 0);
    }

    /** StockInDetail. */
    static JsonObject stockInDetail(State state, Stock stock) {
        JsonObject o = stock.toJson();
        Region region = regionOf(state, stock);
        o.add("battery", Json.obj("power", stock.batteryLevel, "mileage", stock.mileage * 1000L));
        o.addProperty("bikeType", "电单车");
        o.add("price", Json.obj("baseTimeUnit", region.baseTimeUnit, "timeUnit", region.timeUnit, "mileageUnit", 0,
                "floorCost", region.floorCost, "insurance", 0, "enableInsurance", false, "enableLock", true,
                "timeUnitByLock", region.timeUnit, "stockDiscountRate", stock.discountRate, "chargeType", 0));
        o.add("priceTrans", Json.obj("timeUnit", region.timeUnit, "mileageUnit", 0));
        if (stock.discountRate < 1) {
            o.addProperty("discountRateTrans", Math.round(stock.discountRate * 10) + "折");
        }
        return o;
    }

    static Region regionOf(State state, Stock stock) {
        Region r = state.regionAt(stock.lng, stock.lat);
        if (r == null) {
            r = state.region(stock.regionId);
        }
        if (r == null) {
            throw HttpError.badRequest("车辆不在服务区内");
        }
        return r;
    }

    /** ReservationAndStock: the user's held bike, or {} when none. */
    static Object reservation(Request req) {
        User user = req.requireUser();
        Reservation r = req.state().activeReservation(user);
        if (r == null) {
            return new JsonObject();
        }
        return Json.obj("reservation", r.toJson(),
                "stock", stockInDetail(req.state(), req.state().stock(r.stockId)));
    }

    static Object reserve(Request req) {
        State state = req.state();
        User user = req.requireUser();
        String stockId = req.body().has("stock") ? req.body().get("stock").getAsString() : "";
        if (state.ridingOrder(user) != null) {
            throw HttpError.badRequest("您有正在进行的行程");
        }
        if (state.unpaidOrder(user) != null) {
            throw HttpError.badRequest("您有未支付的行程，请先支付");
        }
        if (state.activeReservation(user) != null) {
            throw HttpError.badRequest("您已预约了一辆车，请先取消预约");
        }
        Stock stock = state.stock(stockId);
        if (stock == null) {
            throw HttpError.notFound("车辆不存在");
        }
        if (!stock.isAvailable()) {
            throw HttpError.badRequest("该车辆已被预约或正在使用");
        }
        Reservation r = state.reserve(user, stock);
        return Json.obj("reservation", r.toJson(), "stock", stockInDetail(state, stock));
    }

    /** Cancels the held bike; ?type= is the reason the user picked. */
    static Object cancel(Request req) {
        User user = req.requireUser();
        Reservation r = req.state().activeReservation(user);
        if (r == null) {
            throw HttpError.badRequest("没有进行中的预约");
        }
        req.state().cancelReservation(r, req.queryInt("type", 0));
        return new JsonObject();
    }

    /** Rings the bike the user holds or rides. */
    static Object ring(Request req) {
        State state = req.state();
        User user = req.requireUser();
        Stock stock = state.stock(req.param("id"));
        if (stock == null) {
            throw HttpError.notFound("车辆不存在");
        }
        Reservation r = state.activeReservation(user);
        Order o = state.ridingOrder(user);
        boolean mine = (r != null && r.stockId.equals(stock.id)) || (o != null && o.stockId.equals(stock.id));
        if (!mine) {
            throw HttpError.badRequest("只能为您预约或正在使用的车辆响铃");
        }
        if (!stock.online) {
            throw HttpError.badRequest("车辆离线，响铃失败");
        }
        stock.rings++;
        return new JsonObject();
    }

    /**
     * DestinationDetialBean: status 0 when no region holds the point, 2 with the parking lots near it
     * (within NEAR_METRES, nearest first) and, when there are none, the two nearest ones as far.
     */
    static Object destinationStatus(Request req) {
        State state = req.state();
        double[] p = StartRoutes.parseLngLat(req.query("lngLat"));
        if (p == null) {
            throw HttpError.badRequest("参数错误: lngLat");
        }
        Region region = state.regionAt(p[0], p[1]);
        if (region == null) {
            return Json.obj("status", 0);
        }
        List<ParkingLot> lots = new ArrayList<>();
        for (ParkingLot lot : state.parkingLots()) {
            if (lot.regionId.equals(region.id)) {
                lots.add(lot);
            }
        }
        lots.sort(Comparator.comparingDouble(l -> Geo.distance(p[0], p[1], l.popPoint[0], l.popPoint[1])));
        JsonArray near = new JsonArray();
        JsonArray far = new JsonArray();
        for (ParkingLot lot : lots) {
            boolean isNear = Geo.distance(p[0], p[1], lot.popPoint[0], lot.popPoint[1]) <= NEAR_METRES;
            if (isNear) {
                near.add(destinationLot(lot));
            } else if (near.size() == 0 && far.size() < 2) {
                far.add(destinationLot(lot));
            }
        }
        return Json.obj("status", 2, "parkingLots", Json.obj("near", near, "far", far));
    }

    private static JsonObject destinationLot(ParkingLot lot) {
        return Json.obj("_id", lot.id, "photo", lot.photo, "path", Json.ring(lot.ring));
    }
}
