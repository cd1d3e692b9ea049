// Part of the stand-in for the app's backend: matches method + path to a handler and writes the answer.
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * router.on("GET", "/client/v3/ebike/stock/{id}", req -> …). Paths are compared segment by
 * segment after collapsing repeated slashes and dropping a trailing one. Each handler runs while
 * holding the state's lock, so handlers and tests see the state one request at a time.
 */
public final class Router implements HttpHandler {
    private static final class Route {
        final String method;
        final String pattern;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.segments = split(pattern);
            this.handler = handler;
        }

        Map<String, String> match(String[] path) {
            if (path.length != segments.length) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < path.length; i++) {
                String s = segments[i];
                if (s.startsWith("{") && s.endsWith("}")) {
                    params.put(s.substring(1, s.length() - 1), path[i]);
                } else if (!s.equals(path[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final State state;

    Router(State state) {
        this.state = state;
    }

    /** Registers a route; the same method and pattern twice is a mistake and throws. */
    public Router on(String method, String pattern, Handler handler) {
        String m = method.toUpperCase();
        String key = String.join("/", split(pattern));
        for (Route r : routes) {
            if (r.method.equals(m) && String.join("/", r.segments).equals(key)) {
                throw new IllegalStateException("route registered twice: " + m + " " + pattern);
            }
        }
        routes.add(new Route(m, pattern, handler));
        return this;
    }

    public Router get(String pattern, Handler handler) {
        return on("GET", pattern, handler);
    }

    public Router post(String pattern, Handler handler) {
        return on("POST", pattern, handler);
    }

    public Router put(String pattern, Handler handler) {
        return on("PUT", pattern, handler);
    }

    public Router delete(String pattern, Handler handler) {
        return on("DELETE", pattern, handler);
    }

    /** A fire-and-forget record path: answered {}. */
    public Router sink(String method, String pattern) {
        return on(method, pattern, req -> new JsonObject());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase();
        URI uri = ex.getRequestURI();
        String rawPath = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getScheme() == null && uri.getRawAuthority() != null) {
            // "//client/v5/…" parses as authority "client"; it is a path all the same.
            rawPath = "/" + uri.getRawAuthority() + rawPath;
        }
        String[] segments = split(rawPath);
        for (int i = 0; i < segments.length; i++) {
            segments[i] = decode(segments[i], false);
        }
        String path = "/" + String.join("/", segments);
        int status;
        Object answer;
        try {
            byte[] body = readAll(ex.getRequestBody());
            Request req = new Request(method, path, parseQuery(ex.getRequestURI().getRawQuery()),
                    ex.getRequestHeaders(), body, state);
            Route route = null;
            Map<String, String> params = null;
            boolean pathKnown = false;
            for (Route r : routes) {
                Map<String, String> p = r.match(segments);
                if (p != null) {
                    pathKnown = true;
                    if (r.method.equals(method)) {
                        route = r;
                        params = p;
                        break;
                    }
                }
            }
            if (route == null) {
                throw pathKnown ? new HttpError(405, "请求方法不支持: " + method + " " + path)
                        : HttpError.notFound("接口不存在: " + method + " " + path);
            }
            req.setParams(params);
            synchronized (state) {
                answer = route.handler.handle(req);
            }
            status = 200;
        } catch (HttpError e) {
            status = e.status;
            answer = Json.obj("error", e.getMessage());
        } catch (Exception e) {
            MangoServer.log("error in " + method + " " + path + ": " + e);
            e.printStackTrace(System.out);
            status = 500;
            answer = Json.obj("error", "服务器忙，请稍后再试");
        }
        if (answer == null) {
            answer = new JsonObject();
        }
        boolean raw = answer instanceof Raw;
        byte[] out = raw ? ((Raw) answer).data : Json.toJson(answer).getBytes(StandardCharsets.UTF_8);
        MangoServer.log(method + " " + path + " " + status);
        ex.getResponseHeaders().set("Content-Type", raw ? ((Raw) answer).contentType : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        ex.close();
    }

    static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                parts.add(s);
            }
        }
        return parts.toArray(new String[0]);
    }

    static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq), true);
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
            List<String> values = query.get(name);
            if (values == null) {
                values = new ArrayList<>();
                query.put(name, values);
            }
            values.add(value);
        }
        return query;
    }

    private static String decode(String s, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }
}
