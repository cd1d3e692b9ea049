// Part of the stand-in for the app's backend: the study centre's videos, training stations and study records.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StudyRoutes implements Routes {
    @Override
    public void register(Router router) {
        router.get("/client/v4/traffic.video", StudyRoutes::videos);
        router.get("/client/v4/traffic.trainingBase", StudyRoutes::trainingBases);
        router.post("/client/v4/record.study", StudyRoutes::recordStudy);
    }

    /** VideoList[]; isWatched tells whether the signed-in user has watched the video to the end. */
    static Object videos(Request req) {
        User user = req.user();
        List<JsonObject> docs = new ArrayList<>();
        for (Video v : req.state().videos()) {
            docs.add(v.toJson());
        }
        JsonArray answer = find(docs, req);
        for (JsonElement e : answer) {
            JsonObject o = e.getAsJsonObject();
            o.addProperty("isWatched", user != null && req.state().hasStudied(user, o.get("_id").getAsString()));
        }
        return answer;
    }

    /** StudyCenterList[] of the city in query {"city": …}. */
    static Object trainingBases(Request req) {
        List<JsonObject> docs = new ArrayList<>();
        for (TrainingBase t : req.state().trainingBases()) {
            docs.add(t.toJson());
        }
        return find(docs, req);
    }

    /** {video}: the signed-in user watched the video. */
    static Object recordStudy(Request req) {
        User user = req.requireUser();
        JsonElement video = req.body().get("video");
        if (video == null || !video.isJsonPrimitive() || video.getAsString().trim().isEmpty()) {
            throw HttpError.badRequest("参数错误: video");
        }
        if (req.state().video(video.getAsString()) == null) {
            throw HttpError.notFound("视频不存在");
        }
        req.state().markStudied(user, video.getAsString());
        return new JsonObject();
    }

    /**
     * The v4 collection query: query (fields that must match; a city matches with or without 市),
     * sort ({field: 1|-1}, in order), skip, limit (0 = all) and selector (space-separated fields;
     * _id always comes).
     */
    static JsonArray find(List<JsonObject> docs, Request req) {
        JsonElement query = req.queryJson("query");
        JsonElement sort = req.queryJson("sort");
        if ((query != null && !query.isJsonObject()) || (sort != null && !sort.isJsonObject())) {
            throw HttpError.badRequest("参数错误: " + (query != null && !query.isJsonObject() ? "query" : "sort"));
        }
        int skip = req.queryInt("skip", 0);
        int limit = req.queryInt("limit", 0);
        if (skip < 0 || limit < 0) {
            throw HttpError.badRequest("参数错误: " + (skip < 0 ? "skip" : "limit"));
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject doc : docs) {
            if (query == null || matches(doc, query.getAsJsonObject())) {
                found.add(doc);
            }
        }
        if (sort != null) {
            List<Map.Entry<String, JsonElement>> keys = new ArrayList<>(sort.getAsJsonObject().entrySet());
            found.sort((a, b) -> {
                for (Map.Entry<String, JsonElement> k : keys) {
                    int c = compare(a.get(k.getKey()), b.get(k.getKey()));
                    if (c != 0) {
                        return k.getValue().getAsInt() < 0 ? -c : c;
                    }
                }
                return 0;
            });
        }
        String selector = req.query("selector", "").trim();
        Set<String> fields = selector.isEmpty() ? null : new HashSet<>(Arrays.asList(selector.split("\\s+")));
        JsonArray answer = new JsonArray();
        for (int i = skip; i < found.size() && (limit == 0 || i < skip + limit); i++) {
            JsonObject doc = found.get(i).deepCopy();
            if (fields != null) {
                doc.keySet().removeIf(key -> !key.equals("_id") && !fields.contains(key));
            }
            answer.add(doc);
        }
        return answer;
    }

    private static boolean matches(JsonObject doc, JsonObject query) {
        for (Map.Entry<String, JsonElement> e : query.entrySet()) {
            JsonElement v = doc.get(e.getKey());
            if (v == null) {
                return false;
            }
            if (e.getKey().equals("city")) {
                if (!StartRoutes.sameCity(v.getAsString(), e.getValue().getAsString())) {
                    return false;
                }
            } else if (!v.equals(e.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static int compare(JsonElement a, JsonElement b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a.isJsonPrimitive() && b.isJsonPrimitive()
                && ((JsonPrimitive) a).isNumber() && ((JsonPrimitive) b).isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        return a.toString().compareTo(b.toString());
    }
}
