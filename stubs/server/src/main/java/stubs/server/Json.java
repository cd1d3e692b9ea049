// Part of the stand-in for the app's backend: Gson and small JSON builders.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

public final class Json {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Json() {
    }

    /** Any value as a JsonElement (null gives JsonNull). */
    public static JsonElement tree(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof JsonElement) {
            return (JsonElement) value;
        }
        return GSON.toJsonTree(value);
    }

    /** obj("k1", v1, "k2", v2, …); null values are left out, as Gson leaves out nulls. */
    public static JsonObject obj(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("keys and values must pair up");
        }
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            if (v != null) {
                o.add((String) keysAndValues[i], tree(v));
            }
        }
        return o;
    }

    public static JsonArray arr(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            a.add(tree(v));
        }
        return a;
    }

    public static JsonArray arr(List<?> values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            a.add(tree(v));
        }
        return a;
    }

    /** [lng, lat] */
    public static JsonArray lngLat(double lng, double lat) {
        JsonArray a = new JsonArray();
        a.add(Geo.round(lng));
        a.add(Geo.round(lat));
        return a;
    }

    /** A ring of [lng, lat] points as [[lng,lat],…]. */
    public static JsonArray ring(List<double[]> points) {
        JsonArray a = new JsonArray();
        for (double[] p : points) {
            a.add(lngLat(p[0], p[1]));
        }
        return a;
    }

    /** A string field ("" when absent or null); numbers come back as their text, other values as JSON. */
    public static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    /** A money field in fen, rounded; absent or null gives 0, anything not a number is a 400. */
    public static long amount(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : Math.round(e.getAsDouble());
        } catch (RuntimeException ex) {
            throw HttpError.badRequest("参数错误: " + key);
        }
    }

    public static JsonElement parse(String text) {
        return JsonParser.parseString(text);
    }

    public static String toJson(Object value) {
        return GSON.toJson(tree(value));
    }
}
