// Part of the stand-in for the app's backend: the activity centre and the touring-car payments H5 pages ask the app for.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class ActivityCentreRoutes implements Routes {
    @Override
    public void register(Router router) {
        router.get("/client/v7/operation/activityCenter", ActivityCentreRoutes::activities);
        router.get("/touringCar/v1/order/{id}", ActivityCentreRoutes::touringOrder);
        router.post("/touringCar/v1/finance/balance", ActivityCentreRoutes::payTouringOrder);
        router.get("/touringCar/v1/finance/ticket/{id}/check", WalletRoutes::pollTicket);
    }

    /** BorrowBean[]: the activities still running, latest first. */
    static Object activities(Request req) {
        JsonArray list = new JsonArray();
        for (State.Activity a : req.state().runningActivities()) {
            list.add(Json.obj("updatedAt", State.isoTime(a.updatedAt), "title", a.title, "image", a.image,
                    "link", a.link, "linkType", a.linkType));
        }
        return list;
    }

    static State.TouringOrder order(Request req, String id) {
        User u = req.requireUser();
        State.TouringOrder o = req.state().touringOrder(id);
        if (o == null || !o.userId.equals(u.id)) {
            throw HttpError.notFound("订单不存在");
        }
        return o;
    }

    /** AdPayDetailBean of one of the user's touring-car orders. */
    static Object touringOrder(Request req) {
        State.TouringOrder o = order(req, req.param("id"));
        return Json.obj("_id", o.id, "bill", Json.obj("total", o.total));
    }

    /** {order, amount, channel}: AdPay, an unpaid ticket for the order's whole bill. */
    static Object payTouringOrder(Request req) {
        State state = req.state();
        JsonObject body = req.body();
        State.TouringOrder o = order(req, Json.string(body, "order"));
        Ticket paid = state.ticket(o.ticketId);
        if (paid != null && paid.paid) {
            throw HttpError.badRequest("订单已支付");
        }
        if (Json.amount(body, "amount") != o.total) {
            throw HttpError.badRequest("支付金额有误");
        }
        JsonObject charge = WalletRoutes.charge(req, req.requireUser(), "touringCar", Json.string(body, "channel"), o.total,
                "承租", false, ticket -> { });
        o.ticketId = charge.getAsJsonObject("ticket").get("_id").getAsString();
        return charge;
    }
}
