// Part of the stand-in for the app's backend: an invoice a user asked for over some finished orders.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Money in fen. Fields are public for handlers and tests. */
public final class Invoice {
    /** How many invoices a user may ask for in one calendar month. */
    public static final int MONTHLY_LIMIT = 2;

    public final String id;
    public final String userId;
    public final List<Order> orders = new ArrayList<>();
    /** 0 company, 1 person. */
    public int titleType;
    public String title = "";
    public String taxNumber = "";
    public String invoiceContent = "";
    public String email = "";
    public long amount;
    public long createdAt;
    /** 0 asked for (nothing issues invoices here). */
    public int state;

    Invoice(String id, String userId) {
        this.id = id;
        this.userId = userId;
    }

    /** The ReceiptHistoryBean of the invoice records. */
    public JsonObject toHistoryJson() {
        JsonArray list = new JsonArray();
        for (Order o : orders) {
            list.add(Json.obj("finishedAt", State.isoTime(o.finishedAt),
                    "payInfo", o.toJson(o.finishedAt).get("payInfo")));
        }
        return Json.obj("_id", id, "orders", list, "amount", amount, "createdAt", State.isoTime(createdAt));
    }

    /** The RecepitInformationPreBean: what was filled in last time. */
    public JsonObject toPrevJson() {
        JsonArray ids = new JsonArray();
        for (Order o : orders) {
            ids.add(o.id);
        }
        return Json.obj("orders", ids, "state", state, "titleType", titleType, "user", userId, "amount", amount,
                "title", title, "taxNumber", taxNumber, "invoiceContent", invoiceContent, "email", email);
    }
}
