// Part of the stand-in for the app's backend: the splash ad a test configures.
package stubs.server;

import com.google.gson.JsonObject;

public final class Ad {
    public final String id;
    /** 0 opens the ad SDK splash at once; other types show `image` (cached first, shown from the next launch). */
    public int adType;
    public String image;
    public String link;
    public int linkType;
    public String name;
    public String description;
    /** ms */
    public long showTime;

    Ad(String id, int adType, String image, String link, int linkType, String name, String description, long showTime) {
        this.id = id;
        this.adType = adType;
        this.image = image;
        this.link = link;
        this.linkType = linkType;
        this.name = name;
        this.description = description;
        this.showTime = showTime;
    }

    /** The AdConfigBean fields of this ad (ts and rebateEnable are added by the route). */
    public JsonObject toJson() {
        return Json.obj(
                "_id", id,
                "adType", adType,
                "image", image,
                "link", link,
                "linkType", linkType,
                "name", name,
                "description", description,
                "showTime", showTime);
    }
}
