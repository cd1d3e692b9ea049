// Part of the stand-in for the app's backend: one request as a handler sees it.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Request {
    private final String method;
    private final String path;
    private final Map<String, List<String>> query;
    private final Map<String, List<String>> headers;
    private final byte[] body;
    private final State state;
    private Map<String, String> params = Collections.emptyMap();
    private JsonObject json;

    Request(String method, String path, Map<String, List<String>> query,
            Map<String, List<String>> headers, byte[] body, State state) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.headers = headers;
        this.body = body;
        this.state = state;
    }

    void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String method() {
        return method;
    }

    /** The decoded path, e.g. /client/v3/ebike/stock/s1 */
    public String path() {
        return path;
    }

    public State state() {
        return state;
    }

    /** A path parameter: {id} in the route's pattern. */
    public String param(String name) {
        String v = params.get(name);
        if (v == null) {
            throw new IllegalArgumentException("no path parameter " + name);
        }
        return v;
    }

    /** The first value of a query parameter, URL-decoded; null when absent. */
    public String query(String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public String query(String name, String fallback) {
        String v = query(name);
        return v == null ? fallback : v;
    }

    /** A numeric query parameter; absent or empty gives fallback, anything else unparsable is a 400. */
    public double queryDouble(String name, double fallback) {
        String v = query(name);
        if (v == null || v.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw HttpError.badRequest("参数错误: " + name);
        }
    }

    public int queryInt(String name, int fallback) {
        return (int) queryDouble(name, fallback);
    }

    /** A query parameter holding JSON text (regionIds=["a"], sort={"_id":-1}); null when absent or empty. */
    public JsonElement queryJson(String name) {
        String v = query(name);
        if (v == null || v.trim().isEmpty()) {
            return null;
        }
        try {
            return Json.parse(v);
        } catch (JsonParseException e) {
            throw HttpError.badRequest("参数错误: " + name);
        }
    }

    public String header(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    public String contentType() {
        return header("Content-Type");
    }

    public byte[] rawBody() {
        return body;
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The JSON body as an object; an empty body gives {}, a body that is not a JSON object is a 400. */
    public JsonObject body() {
        if (json == null) {
            String text = bodyText().trim();
            if (text.isEmpty()) {
                json = new JsonObject();
            } else {
                try {
                    JsonElement e = Json.parse(text);
                    if (!e.isJsonObject()) {
                        throw HttpError.badRequest("请求数据有误");
                    }
                    json = e.getAsJsonObject();
                } catch (JsonParseException e) {
                    throw HttpError.badRequest("请求数据有误");
                }
            }
        }
        return json;
    }

    /** The token from "Authorization: Bearer <jwt>", or null. */
    public String token() {
        String auth = header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String t = auth.substring(7).trim();
        return t.isEmpty() ? null : t;
    }

    /** The user holding the bearer token, or null. */
    public User user() {
        return state.userByToken(token());
    }

    /** The user holding the bearer token; none is a 401. */
    public User requireUser() {
        User u = user();
        if (u == null) {
            throw HttpError.unauthorized();
        }
        return u;
    }
}
