// Part of the stand-in for the app's backend: trip history, sharing a trip, invoices over trips.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class OrderRoutes implements Routes {
    /** The app's AppConfig.pageLimit. */
    static final int PAGE = 20;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    @Override
    public void register(Router router) {
        router.get("/client/v2/order/latest", OrderRoutes::latest);
        router.get("/client/v1/order", OrderRoutes::history);
        router.put("/client/v1/order/{id}/share", OrderRoutes::share);
        router.get("/client/v7/order/order/invoice", OrderRoutes::invoiceable);
        router.post("/client/v7/order/order/invoice", OrderRoutes::createInvoice);
        router.get("/client/v7/record/invoice", OrderRoutes::invoiceHistory);
        router.get("/client/v7/record/invoice/prev", OrderRoutes::previousInvoice);
    }

    /** The user's latest trip; {} when there is none. */
    static Object latest(Request req) {
        List<Order> all = req.state().orders(req.requireUser());
        return all.isEmpty() ? null : all.get(0).toJson(req.state().now());
    }

    /** The signed-in user's order; another user's is as unknown as a missing one. */
    static Order ownOrder(Request req, String id) {
        User user = req.requireUser();
        Order o = req.state().order(id);
        if (o == null || !o.userId.equals(user.id)) {
            throw HttpError.notFound("订单不存在");
        }
        return o;
    }

    /** One page of the list, after the item whose id is lastId (from the start when lastId is empty). */
    static <T> List<T> page(List<T> all, Function<T, String> idOf, String lastId) {
        int from = 0;
        if (lastId != null && !lastId.isEmpty()) {
            List<String> ids = new ArrayList<>();
            for (T item : all) {
                ids.add(idOf.apply(item));
            }
            from = ids.indexOf(lastId) + 1;
            if (from == 0) {
                throw HttpError.badRequest("参数错误: lastId");
            }
        }
        return all.subList(Math.min(from, all.size()), Math.min(from + PAGE, all.size()));
    }

    /** Order[]: the user's finished orders, newest first. */
    static Object history(Request req) {
        List<Order> finished = new ArrayList<>();
        for (Order o : req.state().orders(req.requireUser())) {
            if (o.isFinished()) {
                finished.add(o);
            }
        }
        JsonArray list = new JsonArray();
        for (Order o : page(finished, o -> o.id, req.query("lastId"))) {
            list.add(o.toJson(req.state().now()));
        }
        return list;
    }

    /** {channel}: 0 WeChat, 1 moments, 2 QQ, 3 QZone, 4 QR code. */
    static Object share(Request req) {
        Order o = ownOrder(req, req.param("id"));
        JsonElement channel = req.body().get("channel");
        int c = channel == null || !channel.isJsonPrimitive() ? -1 : channel.getAsInt();
        if (c < 0 || c > 4) {
            throw HttpError.badRequest("分享渠道有误");
        }
        o.shares.add(c);
        return new JsonObject();
    }

    /** Paid, finished orders not yet invoiced. */
    private static List<Order> invoiceableOrders(Request req, User user) {
        List<Order> list = new ArrayList<>();
        for (Order o : req.state().orders(user)) {
            if (o.isFinished() && o.invoiceId == null && o.totalAmount > 0) {
                list.add(o);
            }
        }
        return list;
    }

    /** ReceiptBean: a page of orders that can go into an invoice, and the invoices left this month. */
    static Object invoiceable(Request req) {
        User user = req.requireUser();
        JsonArray list = new JsonArray();
        for (Order o : page(invoiceableOrders(req, user), o -> o.id, req.query("lastId"))) {
            JsonObject j = o.toJson(req.state().now());
            list.add(Json.obj("_id", o.id, "finishedAt", j.get("finishedAt"), "route", j.get("route"),
                    "lease", j.get("lease"), "payInfo", j.get("payInfo")));
        }
        return Json.obj("orders", list, "thisMonthInvoiceResidueDegree", req.state().invoicesLeftThisMonth(user));
    }

    /** {orderIds[], titleType 0 company / 1 person, title, taxNumber (company), invoiceContent, email}. */
    static Object createInvoice(Request req) {
        User user = req.requireUser();
        JsonObject body = req.body();
        if (req.state().invoicesLeftThisMonth(user) <= 0) {
            throw HttpError.badRequest("本月开票次数已用完");
        }
        List<Order> over = new ArrayList<>();
        List<Order> open = invoiceableOrders(req, user);
        if (body.has("orderIds") && body.get("orderIds").isJsonArray()) {
            for (JsonElement id : body.getAsJsonArray("orderIds")) {
                Order o = req.state().order(id.getAsString());
                if (!open.contains(o)) {
                    throw HttpError.badRequest("行程不可开票");
                }
                if (!over.contains(o)) {
                    over.add(o);
                }
            }
        }
        if (over.isEmpty()) {
            throw HttpError.badRequest("请选择开票行程");
        }
        int titleType = body.has("titleType") ? body.get("titleType").getAsInt() : 0;
        String title = Json.string(body, "title");
        String taxNumber = Json.string(body, "taxNumber");
        String email = Json.string(body, "email");
        if (title.isEmpty()) {
            throw HttpError.badRequest("请填写发票抬头");
        }
        if (titleType == 0 && taxNumber.isEmpty()) {
            throw HttpError.badRequest("请填写税号");
        }
        if (!EMAIL.matcher(email).matches()) {
            throw HttpError.badRequest("请填写正确的邮箱");
        }
        Invoice inv = req.state().createInvoice(user, over);
        inv.titleType = titleType;
        inv.title = title;
        inv.taxNumber = titleType == 0 ? taxNumber : "";
        inv.invoiceContent = Json.string(body, "invoiceContent");
        inv.email = email;
        return new JsonObject();
    }

    /** ReceiptHistoryBean[]: the user's invoices, newest first. */
    static Object invoiceHistory(Request req) {
        JsonArray list = new JsonArray();
        for (Invoice i : page(req.state().invoices(req.requireUser()), i -> i.id, req.query("lastId"))) {
            list.add(i.toHistoryJson());
        }
        return list;
    }

    /** RecepitInformationPreBean of the latest invoice; {} before the first. */
    static Object previousInvoice(Request req) {
        List<Invoice> all = req.state().invoices(req.requireUser());
        return all.isEmpty() ? new JsonObject() : all.get(0).toPrevJson();
    }
}
