// Part of the stand-in for the app's backend: scanning a bike, unlocking it, riding and ending the ride.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Where the device is comes from the X-Device header of each request (see Device); without a fix the
 * ride's last known point (or the bike's place) stands in. Money in fen.
 */
public final class RideRoutes implements Routes {
    /** Parking states of FinishOrderStatusBean: out of the service area, no parking here, in a lot, outside a lot (fee). */
    static final int OUT_OF_SERVICE = 0;
    static final int NO_PARKING = 2;
    static final int IN_PARK = 3;
    static final int OUT_OF_PARK = 4;

    @Override
    public void register(Router router) {
        router.get("/client/v7/ebike/stock/number/beforeScan", RideRoutes::beforeScan);
        router.get("/client/v7/ebike/stock/number", RideRoutes::scan);
        router.put("/client/v7/order/order/cancelOrderAfterScan", RideRoutes::cancelAfterScan);
        router.post("/client/v7/finance/ticket/charteredEbikeCard", RideRoutes::charteredCard);
        router.post("/client/v5/order", RideRoutes::createOrder);
        router.post("/client/v7/order", RideRoutes::createOrder);
        router.put("/client/v3/order/{id}/retryStart", RideRoutes::retryStart);
        router.get("/client/v5/order/order/processing", RideRoutes::processing);
        router.put("/client/v5/order/order/lockWithExpires", RideRoutes::lock);
        router.put("/client/v5/order/order/unLock", RideRoutes::unlock);
        router.put("/client/v7/order/order/{id}/badOrderReason", RideRoutes::badOrder);
        router.put("/client/v5/order/order/snap", RideRoutes::snapV5);
        router.put("/client/v7/order/order/snap", RideRoutes::snapV7);
        router.put("/client/v7/order/order/friendlyFinish", RideRoutes::finish);
        router.put("/client/v8/order/order/friendlyFinish", RideRoutes::finish);
        router.put("/client/v7/ebike/stock/number/checkQualified", RideRoutes::checkParking);
        router.put("/client/v7/ebike/stock/number/checkDisqualified", RideRoutes::checkParking);
        router.post("/oss/dispatchWorkOrder", OssRoutes::store);
        router.put("/client/v8/order/order/takePhotoFinishOrder", RideRoutes::takePhoto);
        router.get("/client/v7/setting/userComment", RideRoutes::commentLabels);
        router.post("/client/v7/order/order/userComment", RideRoutes::comment);
        router.put("/client/v7/order/order/{id}/reasonForOutsideParkingLot", RideRoutes::outsideReason);
        router.put("/client/v7/order/order/finishUnPaidOrder", RideRoutes::payUnpaid);
        router.get("/client/v1/order/{id}", req -> OrderRoutes.ownOrder(req, req.param("id")).toDetailJson(req.state().now()));
    }

    // ---- scan

    /** FreeDialogBean: isFreeDeposit when the user rides without a paid deposit (the app then asks for balance). */
    static Object beforeScan(Request req) {
        User user = req.requireUser();
        return Json.obj("isFreeDeposit", user.depositState != 1);
    }

    /** ScanStockDetail for the bike with this number; refusals say why (succeed false, state, error). */
    static Object scan(Request req) {
        State state = req.state();
        User user = req.requireUser();
        String number = req.query("number", "").trim();
        if (!number.matches("[0-9]{9}")) {
            return refusal(5, "车辆编号有误，请输入9位数字编号", "");
        }
        Stock stock = state.stockByNumber(number);
        if (stock == null) {
            return refusal(5, "未找到编号为" + number + "的车辆，请核对后重试", "");
        }
        if (state.ridingOrder(user) != null) {
            return refusal(0, "您有正在进行的行程", "");
        }
        if (state.unpaidOrder(user) != null) {
            return refusal(0, "您有未支付的行程，请先支付", "");
        }
        Reservation mine = state.activeReservation(user);
        boolean heldForMe = mine != null && mine.stockId.equals(stock.id);
        if (!stock.isAvailable() && !heldForMe) {
            return refusal(0, "该车辆正在被使用，请选择其他车辆", nearestFree(state, stock));
        }
        if (stock.batteryLevel < 10) {
            return refusal(3, "车辆电量不足，请选择其他车辆", nearestFree(state, stock));
        }
        Region region = ReservationRoutes.regionOf(state, stock);
        JsonArray cards = new JsonArray();
        for (long[] c : region.charteredCards) {
            cards.add(Json.obj("amount", c[0], "validDuration", c[1]));
        }
        JsonObject detail = Json.obj(
                "_id", stock.id,
                "isRedPacket", stock.isRedPacket,
                "isFree", stock.isFree,
                "location", Json.obj("address", stock.address, "LngLat", Json.lngLat(stock.lng, stock.lat)),
                "battery", Json.obj("mileage", stock.mileage * 1000L, "batteryLevel", Math.min(4, stock.batteryLevel / 20)),
                "price", Json.obj("enableInsurance", false, "baseTimeUnit", region.baseTimeUnit, "insurance", 0,
                        "floorCost", region.floorCost),
                "priceTrans", Json.obj("mileageUnit", 0, "timeUnit", region.timeUnit));
        if (stock.discountRate < 1) {
            detail.addProperty("discountRateTrans", Math.round(stock.discountRate * 10) + "折");
        }
        return Json.obj(
                "succeed", true,
                "state", 5,
                "stock", detail,
                "box", Json.obj("matchInfo", Json.obj("name", "MG" + stock.number, "address", stock.boxAddress)),
                "issuedCoupon", false,
                "freeTripTimes", "",
                "time", 0,
                "charteredEbikeCard", Json.obj("config", cards, "hasCard", user.charteredCardUntil > state.now()),
                "isFreeRideCard", user.isFreeRideCard,
                "isCommutingCardOrder", false);
    }

    private static JsonObject refusal(int state, String error, String availableStockId) {
        return Json.obj("succeed", false, "state", state, "error", error, "issuedCoupon", false,
                "time", 0, "availableStockId", availableStockId);
    }

    private static String nearestFree(State state, Stock from) {
        Stock best = null;
        for (Stock s : state.stocks()) {
            if (s != from && s.isAvailable() && s.batteryLevel >= 10 && (best == null
                    || Geo.distance(from.lng, from.lat, s.lng, s.lat) < Geo.distance(from.lng, from.lat, best.lng, best.lat))) {
                best = s;
            }
        }
        return best == null ? "" : best.id;
    }

    /** The user gave up the scanned bike: {stockNo, reason, description}. */
    static Object cancelAfterScan(Request req) {
        req.requireUser();
        JsonObject b = req.body();
        String stockNo = Json.string(b, "stockNo");
        if (req.state().stockByNumber(stockNo) == null) {
            throw HttpError.notFound("车辆不存在");
        }
        if (!b.has("reason")) {
            throw HttpError.badRequest("请选择原因");
        }
        return new JsonObject();
    }

    /**
     * TicketCharge for a chartered-bike card the region sells at that amount: an Alipay order string or
     * the WeChat pay request; the ticket stays unpaid until the channel pays it. Paid, the card runs its
     * validDuration days (after any card the user still holds).
     */
    static Object charteredCard(Request req) {
        State state = req.state();
        User user = req.requireUser();
        JsonObject b = req.body();
        String channel = Json.string(b, "channel");
        Region region = state.region(Json.string(b, "region"));
        if (region == null) {
            throw HttpError.badRequest("当前区域不支持包车");
        }
        long amount = Json.amount(b, "amount");
        long days = 0;
        for (long[] c : region.charteredCards) {
            days = c[0] == amount ? c[1] : days;
        }
        if (days == 0) {
            throw HttpError.badRequest("包车套餐不存在");
        }
        long validMs = days * WalletRoutes.DAY;
        return WalletRoutes.charge(req, user, "charteredCard", channel, amount, "包车卡", false,
                t -> user.charteredCardUntil = Math.max(user.charteredCardUntil, state.now()) + validMs);
    }

    // ---- unlock and ride

    /** CreateOrderResult: the ride starts on the bike (the user's held one, or a free one). */
    static Object createOrder(Request req) {
        State state = req.state();
        User user = req.requireUser();
        String stockId = Json.string(req.body(), "stock");
        Stock stock = state.stock(stockId);
        if (stock == null) {
            throw HttpError.notFound("车辆不存在");
        }
        if (!user.hasVerified) {
            return created(false, "请先完成实名认证", null, state);
        }
        if (state.ridingOrder(user) != null) {
            return created(false, "您有正在进行的行程", null, state);
        }
        if (state.unpaidOrder(user) != null) {
            return created(false, "您有未支付的行程，请先支付", null, state);
        }
        if (user.balance + user.redPacketBalance < 0) {
            return created(false, "余额不足，请先充值", null, state);
        }
        Reservation mine = state.activeReservation(user);
        if (!stock.isAvailable() && !(mine != null && mine.stockId.equals(stock.id))) {
            return created(false, "该车辆正在被使用，请选择其他车辆", null, state);
        }
        if (mine != null && !mine.stockId.equals(stock.id)) {
            state.cancelReservation(mine, 0);
        }
        Order o = state.startOrder(user, stock, Device.location(req));
        return created(o.started, o.started ? "" : "车辆启动失败，请在首页重试", o, state);
    }

    private static JsonObject created(boolean succeed, String error, Order o, State state) {
        return Json.obj("succeed", succeed, "error", error, "orderCreated", o != null,
                "startSuccess", o != null && o.started, "order", o == null ? null : o.toCreatedJson(state.now()),
                "executeCommands", new JsonArray());
    }

    /** CreateOrderResult of starting the ride's bike again. */
    static Object retryStart(Request req) {
        State state = req.state();
        Order o = riding(req);
        if (!o.id.equals(req.param("id"))) {
            throw HttpError.notFound("订单不存在");
        }
        Stock stock = state.stock(o.stockId);
        if (stock.online) {
            o.started = true;
            o.isLocked = false;
        }
        return Json.obj("succeed", o.started, "error", o.started ? "" : "车辆启动失败，请稍后重试",
                "orderCreated", true, "startSuccess", o.started, "order", o.toCreatedJson(state.now()),
                "executeCommands", new JsonArray());
    }

    /** The user's riding order; none is a 400. */
    private static Order riding(Request req) {
        Order o = req.state().ridingOrder(req.requireUser());
        if (o == null) {
            throw HttpError.badRequest("没有进行中的行程");
        }
        return o;
    }

    /** Adds where the device is to the ride's track (when it has moved) and returns that point. */
    private static double[] track(Request req, Order o) {
        double[] at = Device.location(req);
        double[] last = o.path.get(o.path.size() - 1);
        if (at == null) {
            return last;
        }
        if (Geo.distance(last[0], last[1], at[0], at[1]) >= 1) {
            o.path.add(at);
        }
        return at;
    }

    /** OrderAndReservation: the riding order (its track grows by where the device is), or the held bike. */
    static Object processing(Request req) {
        State state = req.state();
        User user = req.requireUser();
        Order o = state.ridingOrder(user);
        Reservation r = state.activeReservation(user);
        JsonObject answer = new JsonObject();
        if (o != null) {
            track(req, o);
            answer.add("order", o.toJson(state.now()));
            answer.add("stock", ReservationRoutes.stockInDetail(state, state.stock(o.stockId)));
            answer.add("newParkingInfo", Json.obj("info", Json.obj("bubbleContent", "", "link", "", "alertTitle", "")));
        } else if (r != null) {
            answer.add("reservation", r.toJson());
            answer.add("stock", ReservationRoutes.stockInDetail(state, state.stock(r.stockId)));
        }
        answer.addProperty("parkingLot", "");
        return answer;
    }

    /** Temporary lock: {expires} minutes the app asks to keep the bike. */
    static Object lock(Request req) {
        State state = req.state();
        Order o = riding(req);
        if (!o.started) {
            throw HttpError.badRequest("车辆未启动，无法临时锁车");
        }
        if (o.isLocked) {
            throw HttpError.badRequest("车辆已临时锁车");
        }
        if (!state.stock(o.stockId).online) {
            throw HttpError.badRequest("车辆离线，锁车失败，请重试");
        }
        track(req, o);
        o.isLocked = true;
        o.locks.add(new long[]{state.now(), 0});
        return o.toJson(state.now());
    }

    static Object unlock(Request req) {
        State state = req.state();
        Order o = riding(req);
        if (!o.isLocked) {
            throw HttpError.badRequest("车辆未锁车");
        }
        if (!state.stock(o.stockId).online) {
            throw HttpError.badRequest("车辆离线，开锁失败，请重试");
        }
        o.isLocked = false;
        o.started = true;
        for (long[] l : o.locks) {
            if (l[1] == 0) {
                l[1] = state.now();
            }
        }
        return o.toJson(state.now());
    }

    /** Ends the ride on a bad bike: {stockNo, reason 1..4, description (needed for 4)}; nothing to pay. */
    static Object badOrder(Request req) {
        State state = req.state();
        User user = req.requireUser();
        Order o = riding(req);
        if (!o.id.equals(req.param("id"))) {
            throw HttpError.notFound("订单不存在");
        }
        JsonObject b = req.body();
        int reason = b.has("reason") ? b.get("reason").getAsInt() : 0;
        if (reason < 1 || reason > 4) {
            throw HttpError.badRequest("请选择原因");
        }
        if (reason == 4 && Json.string(b, "description").trim().isEmpty()) {
            throw HttpError.badRequest("请输入具体原因");
        }
        o.isBad = true;
        track(req, o);
        state.finishOrder(user, o, null);
        return new JsonObject();
    }

    // ---- ending the ride

    /** The parking state where the ride is now: [state, lot id or ""] and the region (may be null). */
    private static Object[] parking(State state, double[] at) {
        Region region = state.regionAt(at[0], at[1]);
        if (region == null) {
            return new Object[]{OUT_OF_SERVICE, "", null};
        }
        for (ParkingLot lot : state.parkingLots()) {
            if (lot.regionId.equals(region.id) && lot.contains(at[0], at[1])) {
                return new Object[]{IN_PARK, lot.id, region};
            }
        }
        switch (region.operationPattern) {
            case 0:
                return new Object[]{NO_PARKING, "", region};
            case 1:
                return new Object[]{OUT_OF_PARK, "", region};
            default:
                return new Object[]{IN_PARK, "", region};
        }
    }

    private static Region startRegion(State state, Order o) {
        Region r = state.region(o.regionId);
        return r != null ? r : state.regions().isEmpty() ? null : state.regions().get(0);
    }

    /** OrderAndReservation with the parking lot the ride is in ("" outside one). */
    static Object snapV5(Request req) {
        State state = req.state();
        Order o = riding(req);
        Object[] p = parking(state, track(req, o));
        return Json.obj("order", o.toJson(state.now()), "parkingLot", p[1]);
    }

    /** FinishOrderStatusBean: what ending the ride here means, and the buttons the app offers. */
    static Object snapV7(Request req) {
        State state = req.state();
        Order o = riding(req);
        Object[] p = parking(state, track(req, o));
        int where = (Integer) p[0];
        Region region = p[2] != null ? (Region) p[2] : startRegion(state, o);
        long fee = region == null ? 0 : region.dispatchCost;
        String bubble;
        String alert;
        JsonArray buttons = new JsonArray();
        long dispatch = 0;
        switch (where) {
            case OUT_OF_SERVICE:
                dispatch = fee * 2;
                bubble = "您已骑出服务区";
                alert = "服务区外还车将收取调度费" + yuan(dispatch) + "元";
                buttons.add(Json.obj("label", "继续骑行", "uri", ""));
                buttons.add(Json.obj("label", "仍要还车", "uri", "outofservice"));
                break;
            case NO_PARKING:
                bubble = "您不在停车区内";
                alert = "本区域只能在停车区内还车，请骑到附近的停车区";
                buttons.add(Json.obj("label", "返回停车区", "uri", ""));
                break;
            case OUT_OF_PARK:
                dispatch = fee;
                bubble = "您不在停车区内";
                alert = "停车区外还车需拍照，并收取调度费" + yuan(dispatch) + "元";
                buttons.add(Json.obj("label", "返回停车区", "uri", ""));
                buttons.add(Json.obj("label", "拍照还车", "uri", "photo"));
                break;
            default:
                bubble = "您已在停车区内";
                alert = "确认还车后结束计费";
                buttons.add(Json.obj("label", "确认还车", "uri", "finish"));
        }
        return Json.obj(
                "parkingLot", p[1],
                "expires", 0,
                "operationPattern", region == null ? 0 : region.operationPattern,
                "parkingInfo", Json.obj("state", where, "info", Json.obj("bubbleContent", bubble,
                        "alertContent", alert, "dispatch", dispatch, "downCount", 0, "buttons", buttons,
                        "options", new JsonArray())),
                "idleParkingLots", new JsonArray());
    }

    /**
     * FinishOrderBean. {parkingLot, type}: "outofservice" ends outside the service area with twice the
     * dispatch fee; otherwise the ride must end in a parking lot, or outside one after a photo
     * (takePhotoFinishOrder) with the region's dispatch fee where the region charges one.
     */
    static Object finish(Request req) {
        State state = req.state();
        User user = req.requireUser();
        Order o = riding(req);
        double[] at = track(req, o);
        Object[] p = parking(state, at);
        int where = (Integer) p[0];
        Region region = p[2] != null ? (Region) p[2] : startRegion(state, o);
        long fee = region == null ? 0 : region.dispatchCost;
        String type = Json.string(req.body(), "type");
        if (where == OUT_OF_SERVICE) {
            if (!"outofservice".equals(type)) {
                return notFinished("您不在服务区内，请骑回服务区还车");
            }
            o.outRegionDispatchCost = fee * 2;
        } else if (where == NO_PARKING) {
            return notFinished("请在停车区内还车");
        } else if (where == OUT_OF_PARK) {
            if (o.photos.isEmpty()) {
                return notFinished("停车区外还车需先拍照");
            }
            o.dispatchCost = fee;
        } else {
            o.inPark = !((String) p[1]).isEmpty();
            o.parkingLot = (String) p[1];
        }
        state.finishOrder(user, o, null);
        JsonObject jump = Json.obj("enable", false, "to", 5, "link", "", "title", "");
        return Json.obj("succeed", true, "orderFinished", true, "error", "",
                "order", o.toFinishJson(state.now()),
                "newAd", Json.obj("carouselTiming", 0, "ads", new JsonArray(),
                        "endTripJump", Json.obj("finishRidingJump", jump, "endReturnJump", jump.deepCopy())));
    }

    private static JsonObject notFinished(String error) {
        return Json.obj("succeed", false, "orderFinished", false, "error", error);
    }

    /** Where the bike was left (in a parking lot or outside one): the bike must be one of ours. */
    static Object checkParking(Request req) {
        req.requireUser();
        if (req.state().stockByNumber(Json.string(req.body(), "number")) == null) {
            throw HttpError.notFound("车辆不存在");
        }
        return new JsonObject();
    }

    /** {orderId, photos}: the riding order's parking photos, which must be ones uploaded here. */
    static Object takePhoto(Request req) {
        State state = req.state();
        Order o = riding(req);
        JsonObject b = req.body();
        if (!o.id.equals(Json.string(b, "orderId"))) {
            throw HttpError.notFound("订单不存在");
        }
        if (!b.has("photos") || !b.get("photos").isJsonArray() || b.getAsJsonArray("photos").size() == 0) {
            throw HttpError.badRequest("请先拍摄车辆停放照片");
        }
        for (JsonElement e : b.getAsJsonArray("photos")) {
            String url = e.getAsString();
            if (!state.isUploaded(url)) {
                throw HttpError.badRequest("照片未上传成功，请重新拍摄");
            }
            o.photos.add(url);
        }
        return new JsonObject();
    }

    static Object commentLabels(Request req) {
        return Json.obj("positive", Json.arr(req.state().commentLabels(true)),
                "negative", Json.arr(req.state().commentLabels(false)));
    }

    /** {orderId, point 1..5, commentLabel[]}: once per finished order, labels from the offered ones. */
    static Object comment(Request req) {
        State state = req.state();
        User user = req.requireUser();
        JsonObject b = req.body();
        Order o = finishedOrder(state, user, Json.string(b, "orderId"));
        int point = b.has("point") ? b.get("point").getAsInt() : 0;
        if (point < 1 || point > 5) {
            throw HttpError.badRequest("评分需在1到5星之间");
        }
        if (o.point != 0) {
            throw HttpError.badRequest("该行程已评价");
        }
        List<String> offered = state.commentLabels(point == 5);
        if (b.has("commentLabel") && b.get("commentLabel").isJsonArray()) {
            for (JsonElement e : b.getAsJsonArray("commentLabel")) {
                if (!offered.contains(e.getAsString())) {
                    throw HttpError.badRequest("评价标签有误");
                }
                o.commentLabels.add(e.getAsString());
            }
        }
        o.point = point;
        return new JsonObject();
    }

    private static Order finishedOrder(State state, User user, String id) {
        Order o = state.order(id);
        if (o == null || !o.userId.equals(user.id)) {
            throw HttpError.notFound("订单不存在");
        }
        if (!o.isFinished()) {
            throw HttpError.badRequest("行程尚未结束");
        }
        return o;
    }

    /** {reasonForOutsideParkingLot}: why a ride ended outside a parking lot (only such rides). */
    static Object outsideReason(Request req) {
        State state = req.state();
        User user = req.requireUser();
        Order o = finishedOrder(state, user, req.param("id"));
        if (o.inPark || o.isBad) {
            throw HttpError.badRequest("该行程在停车区内结束");
        }
        JsonObject b = req.body();
        int reason = b.has("reasonForOutsideParkingLot") ? b.get("reasonForOutsideParkingLot").getAsInt() : 0;
        if (reason < 1) {
            throw HttpError.badRequest("请选择原因");
        }
        o.reasonForOutsideParkingLot = reason;
        return new JsonObject();
    }

    /** Pays the user's unpaid ride from the balances; not enough is a 400. */
    static Object payUnpaid(Request req) {
        State state = req.state();
        User user = req.requireUser();
        Order o = state.unpaidOrder(user);
        if (o == null) {
            throw HttpError.badRequest("没有待支付的行程");
        }
        if (!state.pay(user, o)) {
            throw HttpError.badRequest("余额不足，请先充值" + yuan(o.totalAmount - user.balance - user.redPacketBalance) + "元");
        }
        return new JsonObject();
    }

    static String yuan(long fen) {
        String s = String.format("%.2f", fen / 100.0);
        return s.replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
