// Part of the stand-in for the app's backend: a bike held for a user for a while before the ride.
package stubs.server;

import com.google.gson.JsonObject;

/** Fields are public for handlers and tests; change them while holding the state's lock. */
public final class Reservation {
    public static final int ACTIVE = 0;
    public static final int CANCELLED = 1;
    /** The bike was unlocked while held. */
    public static final int DONE = 2;
    /** How long a bike is held. */
    public static final long HOLD_MS = 15 * 60_000L;

    public final String id;
    public final String userId;
    public final String stockId;
    public final long createdAt;
    public final long expiresAt;
    public int state = ACTIVE;
    /** The reason the app gave when cancelling (DELETE ?type=), or -1 when it expired. */
    public int cancelType;

    Reservation(String id, String userId, String stockId, long createdAt) {
        this.id = id;
        this.userId = userId;
        this.stockId = stockId;
        this.createdAt = createdAt;
        this.expiresAt = createdAt + HOLD_MS;
    }

    /** The Reservation bean. */
    public JsonObject toJson() {
        return Json.obj("_id", id, "state", state, "expires", State.isoTime(expiresAt));
    }
}
