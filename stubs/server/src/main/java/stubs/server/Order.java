// Part of the stand-in for the app's backend: a trip (order) as the help and trip screens list it.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Times in epoch ms, distance in metres, money in fen. state 0 riding, 1–7 finished. */
public final class Order {
    public final String id;
    public final String userId;
    public final String stockId;
    public final String stockNo;
    public int state;
    public long startTime;
    public long endTime;
    public long distance;
    public long totalAmount;

    Order(String id, String userId, String stockId, String stockNo) {
        this.id = id;
        this.userId = userId;
        this.stockId = stockId;
        this.stockNo = stockNo;
    }

    public boolean isFinished() {
        return state > 0;
    }

    /** The Order bean; a riding order has no end time yet. */
    public JsonObject toJson() {
        long end = isFinished() ? endTime : 0;
        long minutes = Math.max(0, ((isFinished() ? endTime : startTime) - startTime) / 60000);
        return Json.obj(
                "_id", id,
                "stock", stockId,
                "stockNo", stockNo,
                "state", state,
                "finishedAt", end == 0 ? "" : State.iso(end),
                "lease", Json.obj("startTime", State.iso(startTime), "endTime", end == 0 ? "" : State.iso(end),
                        "totalDuration", minutes),
                "route", Json.obj("distance", distance),
                "payInfo", Json.obj("totalAmount", totalAmount));
    }

    /** OrderDetail: the order and its track (none is recorded here). */
    public JsonObject toDetail() {
        return Json.obj("order", toJson(), "path", new JsonArray());
    }
}
