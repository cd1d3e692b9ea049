// Part of the stand-in for the app's backend: a study-centre video (client/v4/traffic.video).
package stubs.server;

import com.google.gson.JsonObject;

public final class Video {
    public final String id;
    public String name;
    public String image;
    /** The size as the app shows it, e.g. "12.5M". */
    public String size;
    public String src;
    /** Higher first in the list (sort {"queue":-1}). */
    public int queue;

    Video(String id, String name, String image, String size, String src, int queue) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.size = size;
        this.src = src;
        this.queue = queue;
    }

    /** The stored document; isWatched is added per user by the route. */
    public JsonObject toJson() {
        return Json.obj("_id", id, "name", name, "image", image, "size", size, "src", src, "queue", queue);
    }
}
