// Part of the stand-in for the app's backend: the user's trips as the help screens pick them.
package stubs.server;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

public final class OrderRoutes implements Routes {
    @Override
    public void register(Router router) {
        router.get("/client/v2/order/latest", OrderRoutes::latest);
        router.get("/client/v1/order", OrderRoutes::orders);
        router.get("/client/v1/order/{id}", OrderRoutes::detail);
    }

    /** The user's latest trip; {} when there is none. */
    static Object latest(Request req) {
        List<Order> all = req.state().ordersOf(req.requireUser());
        return all.isEmpty() ? null : all.get(0).toJson();
    }

    /** The user's finished trips, latest first, a page after lastId. */
    static Object orders(Request req) {
        List<Order> finished = new ArrayList<>();
        for (Order o : req.state().ordersOf(req.requireUser())) {
            if (o.isFinished()) {
                finished.add(o);
            }
        }
        List<String> ids = new ArrayList<>();
        for (Order o : finished) {
            ids.add(o.id);
        }
        JsonArray page = new JsonArray();
        for (int i = HelpRoutes.pageStart(ids, req.query("lastId", "")); i < finished.size()
                && page.size() < HelpRoutes.PAGE_LIMIT; i++) {
            page.add(finished.get(i).toJson());
        }
        return page;
    }

    /** OrderDetail of one of the user's trips. */
    static Object detail(Request req) {
        Order o = req.state().order(req.param("id"));
        if (o == null || !o.userId.equals(req.requireUser().id)) {
            throw HttpError.notFound("订单不存在");
        }
        return o.toDetail();
    }
}
