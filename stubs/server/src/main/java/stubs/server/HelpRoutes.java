// Part of the stand-in for the app's backend: customer service, work orders, reports and credit score.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class HelpRoutes implements Routes {
    /** Work order types the rules below look at (Constants.OP_WORK_ORDER_TYPE_MAP). */
    static final int ORDER_PROBLEM = 1;
    static final int STOCK_PROBLEM = 2;
    static final int STOCK_DAMAGE = 8;
    static final int STOCK_PILE_UP = 14;
    static final int VIOLATION = 19;
    static final int MAX_TYPE = 19;
    /** summarize of a violation report: 10 parked anywhere, 11 piled up. */
    static final int SUMMARIZE_PARKING = 10;
    static final int SUMMARIZE_PILE_UP = 11;
    static final int MAX_TEXT = 200;
    static final int MAX_PHOTOS = 4;

    @Override
    public void register(Router router) {
        router.get("/client/v1/operation/stockProblemFeedBack", HelpRoutes::problemFeedback);
        router.post("/client/v1/operation/workOrder", HelpRoutes::createWorkOrder);
        router.post("/client/v7/operation/workOrder", HelpRoutes::createWorkOrder);
        router.get("/client/v1/operation/workOrder", HelpRoutes::workOrders);
        router.get("/client/v1/operation/workOrder/{id}", req -> ownWorkOrder(req).toJson(req.state()));
        router.put("/client/v1/operation/workOrder/{id}/comment", HelpRoutes::comment);
        router.get("/client/v1/ebike/stock/check", HelpRoutes::checkStock);
        router.get("/client/v1/account/credit", HelpRoutes::credits);
        router.get("/client/v1/account/credit/{id}", req -> ownCredit(req, req.param("id")).toDetail());
        router.post("/client/v1/operation/creditAppeal", HelpRoutes::appeal);
    }

    /** DamageBean: the self-help entries and feedback options the state holds, for the user's region. */
    static Object problemFeedback(Request req) {
        User user = req.requireUser();
        State state = req.state();
        double[] where = user.location != null ? user.location : state.deviceLocation();
        Region region = where == null ? null : state.regionAt(where[0], where[1]);
        if (region == null && !state.regions().isEmpty()) {
            region = state.regions().get(0);
        }
        return Json.obj(
                "region", region == null ? "" : region.id,
                "feedback", Json.arr(state.selfHelpEntries()),
                "journeyFeedback", new JsonArray(),
                "illegalParkingFeedback", Json.obj("randomStop", new JsonArray(), "stockAccumulation", Json.obj("url", "")),
                "stockFeedback", new JsonArray());
    }

    /**
     * BodyCreateWorkOrder (v1), BodyCreateWorkOrderNew (v7) or the pile-up report's raw JSON. Each
     * kind needs what it is about: an own trip, a bike, photos and a place, or a description.
     */
    static Object createWorkOrder(Request req) {
        User user = req.requireUser();
        State state = req.state();
        JsonObject body = req.body();
        if (!has(body, "type")) {
            throw HttpError.badRequest("未指定工单类型");
        }
        int type = body.get("type").getAsInt();
        // A report sends its place and keeps the type of the link that opened it (-1 for none,
        // REPORT_INTENT's 0 and 1), so it is not held to the work-order types' range, nor asked
        // for an order as a trip problem is.
        boolean report = has(body, "location");
        if (!report && (type < 0 || type > MAX_TYPE)) {
            throw HttpError.badRequest("工单类型有误");
        }
        int summarize = has(body, "summarize") ? body.get("summarize").getAsInt() : -1;
        String description = Json.string(body, "description").trim();
        if (description.length() > MAX_TEXT) {
            throw HttpError.badRequest("描述不能超过" + MAX_TEXT + "字");
        }
        List<String> photos = strings(body, "photos");
        if (photos.size() > MAX_PHOTOS) {
            throw HttpError.badRequest("最多可提供" + MAX_PHOTOS + "张照片");
        }
        String stockId = Json.string(body, "stock");
        if (!stockId.isEmpty() && state.stock(stockId) == null) {
            throw HttpError.badRequest("车辆不存在");
        }
        String orderId = Json.string(body, "order");
        if (!orderId.isEmpty()) {
            Order o = state.order(orderId);
            if (o == null || !o.userId.equals(user.id)) {
                throw HttpError.badRequest("订单不存在");
            }
        }
        JsonObject location = has(body, "location") && body.get("location").isJsonObject()
                ? body.getAsJsonObject("location") : null;
        boolean pileUp = type == STOCK_PILE_UP || (type == VIOLATION && summarize == SUMMARIZE_PILE_UP);
        if (type == ORDER_PROBLEM && !report && orderId.isEmpty()) {
            throw HttpError.badRequest("未选择订单");
        }
        if ((type == STOCK_PROBLEM || type == STOCK_DAMAGE || (type == VIOLATION && summarize == SUMMARIZE_PARKING))
                && stockId.isEmpty()) {
            throw HttpError.badRequest("未填写车辆编号");
        }
        if (pileUp && photos.isEmpty()) {
            throw HttpError.badRequest("请拍摄堆积车辆照片");
        }
        if ((pileUp || type == VIOLATION) && !hasPlace(location)) {
            throw HttpError.badRequest("未获取到位置");
        }
        if (!pileUp && type != VIOLATION && stockId.isEmpty() && orderId.isEmpty()
                && description.isEmpty() && photos.isEmpty()) {
            throw HttpError.badRequest("请描述您遇到的问题");
        }
        WorkOrder w = state.newWorkOrder(user);
        w.type = type;
        w.summarize = summarize;
        w.stockId = stockId;
        w.orderId = orderId;
        w.description = description;
        w.photos = photos;
        w.location = location;
        w.isAffectRide = has(body, "isAffectRide") && body.get("isAffectRide").getAsBoolean();
        w.randomStopType = has(body, "randomStopType") ? body.get("randomStopType").getAsInt() : null;
        if (has(body, "damagePart")) {
            for (JsonElement e : body.getAsJsonArray("damagePart")) {
                w.damagePart.add(e.getAsInt());
            }
        }
        return w.toJson(state);
    }

    /** The user's work orders, newest first, a page after lastId. */
    static Object workOrders(Request req) {
        User user = req.requireUser();
        JsonArray page = new JsonArray();
        for (WorkOrder w : OrderRoutes.page(req.state().workOrdersOf(user), w -> w.id, req.query("lastId"))) {
            page.add(w.toJson(req.state()));
        }
        return page;
    }

    /** Rates the answer once it is there: result 1 solved, 0 not solved. */
    static Object comment(Request req) {
        WorkOrder w = ownWorkOrder(req);
        JsonObject body = req.body();
        if (!has(body, "result") || (body.get("result").getAsInt() != 0 && body.get("result").getAsInt() != 1)) {
            throw HttpError.badRequest("评价结果有误");
        }
        if (!w.processed) {
            throw HttpError.badRequest("工单尚未处理，暂不能评价");
        }
        if (w.commented) {
            throw HttpError.badRequest("已评价过该工单");
        }
        w.commented = true;
        w.commentResult = body.get("result").getAsInt();
        return w.toJson(req.state());
    }

    /** NumberResult: whether the bike number is one of ours, and its id. */
    static Object checkStock(Request req) {
        req.requireUser();
        String number = req.query("number", "").trim();
        if (number.isEmpty()) {
            throw HttpError.badRequest("参数错误: number");
        }
        Stock s = req.state().stockByNumber(number);
        return Json.obj("success", s != null, "id", s == null ? "" : s.id);
    }

    /** The user's credit records, newest first, a page after lastId. */
    static Object credits(Request req) {
        User user = req.requireUser();
        JsonArray page = new JsonArray();
        for (Credit c : OrderRoutes.page(req.state().creditsOf(user), c -> c.id, req.query("lastId"))) {
            page.add(c.toJson());
        }
        return page;
    }

    /** BodyAppealCredit: one appeal per deduction, with a reason and at least one uploaded photo. */
    static Object appeal(Request req) {
        JsonObject body = req.body();
        Credit c = ownCredit(req, Json.string(body, "creditId"));
        if (c.type == 0) {
            throw HttpError.badRequest("加分记录无需申诉");
        }
        if (c.appealed) {
            throw HttpError.badRequest("该记录已申诉，请耐心等待结果");
        }
        String reason = Json.string(body, "reason").trim();
        if (reason.isEmpty()) {
            throw HttpError.badRequest("请陈述申诉理由");
        }
        if (reason.length() > MAX_TEXT) {
            throw HttpError.badRequest("申诉理由不能超过" + MAX_TEXT + "字");
        }
        List<String> photos = strings(body, "photos");
        photos.removeIf(String::isEmpty);
        if (photos.isEmpty()) {
            throw HttpError.badRequest("请提供相关截图或照片");
        }
        c.appealed = true;
        c.appealState = Credit.APPEAL_PENDING;
        c.appealReason = reason;
        c.appealPhotos = photos;
        c.appealedAt = req.state().now();
        return new JsonObject();
    }

    private static WorkOrder ownWorkOrder(Request req) {
        User user = req.requireUser();
        WorkOrder w = req.state().workOrder(req.param("id"));
        if (w == null || !w.userId.equals(user.id)) {
            throw HttpError.notFound("工单不存在");
        }
        return w;
    }

    private static Credit ownCredit(Request req, String id) {
        User user = req.requireUser();
        Credit c = req.state().credit(id);
        if (c == null || !c.userId.equals(user.id)) {
            throw HttpError.notFound("信用记录不存在");
        }
        return c;
    }

    private static boolean hasPlace(JsonObject location) {
        if (location == null || !location.has("lngLat") || !location.get("lngLat").isJsonArray()) {
            return false;
        }
        JsonArray p = location.getAsJsonArray("lngLat");
        return p.size() == 2 && (p.get(0).getAsDouble() != 0 || p.get(1).getAsDouble() != 0);
    }

    static boolean has(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        if (has(o, key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                list.add(e.getAsString());
            }
        }
        return list;
    }
}
