// Part of the stand-in for the app's backend: a credit-score record and the user's appeal against it.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** type 0 adds points, any other type deducts them (and may be appealed). */
public final class Credit {
    public static final int APPEAL_PENDING = 0;
    public static final int APPEAL_DECIDED = 1;
    /** Appeal result: 0 agreed (points given back), 1 rejected. */
    public static final int RESULT_AGREED = 0;
    public static final int RESULT_REJECTED = 1;

    public final String id;
    public final String userId;
    public final String name;
    public final int point;
    public final int type;
    public final long createdAt;
    public List<String> photos = new ArrayList<>();

    public boolean appealed;
    public int appealState;
    public int appealResult;
    public String appealReason = "";
    public List<String> appealPhotos = new ArrayList<>();
    public long appealedAt;
    public long decidedAt;
    public String rejectReason = "";

    Credit(String id, String userId, String name, int point, int type, long createdAt) {
        this.id = id;
        this.userId = userId;
        this.name = name;
        this.point = point;
        this.type = type;
        this.createdAt = createdAt;
    }

    private JsonObject appealJson() {
        return Json.obj(
                "appealed", appealed,
                "state", appealState,
                "result", appealResult,
                "reason", appealReason,
                "photos", Json.arr(appealPhotos),
                "createdAt", appealed ? State.isoTime(appealedAt) : "",
                "agreedAt", appealState == APPEAL_DECIDED && appealResult == RESULT_AGREED ? State.isoTime(decidedAt) : "",
                "rejectedAt", appealState == APPEAL_DECIDED && appealResult == RESULT_REJECTED ? State.isoTime(decidedAt) : "",
                "reJectReason", rejectReason);
    }

    /** The Credit bean of the list. */
    public JsonObject toJson() {
        JsonArray photoArr = Json.arr(photos);
        return Json.obj("_id", id, "createdAt", State.isoTime(createdAt), "name", name, "point", point,
                "type", type, "photos", photoArr, "appeal", appealJson());
    }

    /** CreditDetail: the record and its appeal. */
    public JsonObject toDetail() {
        return Json.obj("credit", toJson(), "appeal", appealJson());
    }
}
