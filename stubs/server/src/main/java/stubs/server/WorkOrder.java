// Part of the stand-in for the app's backend: a work order (feedback, fault or report) and its reply.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Fields are public for handlers and tests; change them while holding the state's lock. */
public final class WorkOrder {
    public final String id;
    public final String userId;
    public final long createdAt;
    public int type;
    public int summarize = -1;
    /** Ids as the app sent them; "" when none. */
    public String orderId = "";
    public String stockId = "";
    public String description = "";
    public List<String> photos = new ArrayList<>();
    public List<Integer> damagePart = new ArrayList<>();
    public Integer randomStopType;
    public boolean isAffectRide;
    /** {city, area, address, lngLat} as sent, or null. */
    public JsonObject location;

    public boolean processed;
    public String reply = "";
    public long processedAt;
    public boolean commented;
    public int commentResult;

    WorkOrder(String id, String userId, long createdAt) {
        this.id = id;
        this.userId = userId;
        this.createdAt = createdAt;
    }

    /** The WorkOrder bean: stock and order are expanded from the state. */
    public JsonObject toJson(State state) {
        JsonObject stock = null;
        Stock s = state.stock(stockId);
        if (s != null) {
            stock = Json.obj("_id", s.id, "number", Json.obj("vin", s.vin, "custom", s.number));
        }
        Order o = state.order(orderId);
        JsonArray photoArr = new JsonArray();
        for (String p : photos) {
            photoArr.add(p);
        }
        JsonElement damage = Json.tree(damagePart);
        return Json.obj(
                "_id", id,
                "createdAt", State.isoTime(createdAt),
                "type", type,
                "summarize", summarize,
                "description", description,
                "photos", photoArr,
                "damagePart", damage,
                "randomStopType", randomStopType,
                "isAffectRide", isAffectRide,
                "location", location,
                "stock", stock,
                "order", o == null ? null : o.toJson(state.now()),
                "processed", processed,
                "reply", reply,
                "processedAt", processed ? State.isoTime(processedAt) : "",
                "commented", commented,
                "commentResult", commentResult);
    }
}
