// Part of the stand-in for the app's backend: what the app asks at start and on the home map.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StartRoutes implements Routes {
    @Override
    public void register(Router router) {
        router.get("/guide/firstScreenAdV2", StartRoutes::firstScreenAd);
        router.get("/client/v8/homePage/regionData", StartRoutes::regionData);
        router.get("/client/v6/homePage/stockData", StartRoutes::stockData);
        router.get("/client/v7/account/user", req -> req.requireUser().toUserInfo());
        router.get("/client/v5/userInfo", req -> req.requireUser().toUserInfo());
        router.get("/client/v5/setting/polygonIntro", req -> new JsonArray());
        router.get("/client/v4/setting.config", StartRoutes::settingConfig);
    }

    /** AdConfigBean. lngLat comes as "[<lng>,<lat>]". */
    static Object firstScreenAd(Request req) {
        State state = req.state();
        if (state.failAdConfig()) {
            throw new HttpError(500, "服务器忙，请稍后再试");
        }
        double[] p = parseLngLat(req.query("lngLat"));
        if (p != null) {
            state.setDeviceLocation(p[0], p[1]);
        }
        Ad ad = state.ad();
        JsonObject answer = ad == null ? Json.obj("_id", "") : ad.toJson();
        answer.addProperty("ts", state.now());
        answer.addProperty("rebateEnable", state.rebateEnable());
        return answer;
    }

    /**
     * NearRegions: the regions of the city (all when none matches); nearestRegion the one holding
     * or closest to the user's stored location, else the device's last reported one, else the first.
     */
    static Object regionData(Request req) {
        State state = req.state();
        String city = req.query("city", "");
        List<Region> all = state.regions();
        List<Region> matched = new ArrayList<>();
        for (Region r : all) {
            if (sameCity(r.city, city)) {
                matched.add(r);
            }
        }
        if (matched.isEmpty()) {
            matched = all;
        }
        User user = req.user();
        double[] where = user != null && user.location != null ? user.location : state.deviceLocation();
        Region nearest = null;
        if (!matched.isEmpty()) {
            nearest = matched.get(0);
            if (where != null) {
                for (Region r : matched) {
                    if (r.distanceTo(where[0], where[1]) < nearest.distanceTo(where[0], where[1])) {
                        nearest = r;
                    }
                }
            }
        }
        JsonArray regions = new JsonArray();
        for (Region r : matched) {
            regions.add(r.toJson());
        }
        JsonArray prohibited = new JsonArray();
        for (ParkingLot p : state.prohibitedAreas()) {
            prohibited.add(p.toPark());
        }
        return Json.obj(
                "regions", regions,
                "nearestRegion", nearest == null ? null : nearest.toJson(),
                "prohibitedAreas", prohibited,
                "link", Json.obj("link", "", "picture", ""));
    }

    /**
     * StockAndPark: the free bikes of the given regions within stockSearchRadius metres of center,
     * nearest first, and the regions' parking lots (parkingPattern 0 old lots, 1 new lots, else both).
     */
    static Object stockData(Request req) {
        State state = req.state();
        double[] center = parseLngLat(req.query("center"));
        if (center == null) {
            throw HttpError.badRequest("参数错误: center");
        }
        Set<String> regionIds = new HashSet<>();
        JsonElement ids = req.queryJson("regionIds");
        if (ids != null) {
            if (!ids.isJsonArray()) {
                throw HttpError.badRequest("参数错误: regionIds");
            }
            for (JsonElement e : ids.getAsJsonArray()) {
                regionIds.add(e.getAsString());
            }
        }
        Region first = null;
        for (Region r : state.regions()) {
            if (regionIds.isEmpty() || regionIds.contains(r.id)) {
                first = r;
                break;
            }
        }
        double radius = req.queryDouble("stockSearchRadius", 0);
        if (radius <= 0) {
            radius = first != null ? first.stockSearchRadius : 1000;
        }
        int pattern = req.queryInt("parkingPattern", first != null ? first.parkingPattern : 2);

        final double lng = center[0];
        final double lat = center[1];
        List<Stock> found = new ArrayList<>();
        for (Stock s : state.stocks()) {
            if (s.isAvailable() && (regionIds.isEmpty() || regionIds.contains(s.regionId))
                    && Geo.distance(lng, lat, s.lng, s.lat) <= radius) {
                found.add(s);
            }
        }
        found.sort(Comparator.comparingDouble(s -> Geo.distance(lng, lat, s.lng, s.lat)));
        JsonArray stocks = new JsonArray();
        for (Stock s : found) {
            stocks.add(s.toJson());
        }

        JsonArray oldLots = new JsonArray();
        JsonArray newLots = new JsonArray();
        for (ParkingLot p : state.parkingLots()) {
            if (!regionIds.isEmpty() && !regionIds.contains(p.regionId)) {
                continue;
            }
            if (pattern != 1) {
                oldLots.add(p.toPark());
            }
            if (pattern != 0) {
                newLots.add(p.toJson(state.restCapacity(p)));
            }
        }
        return Json.obj("stocks", stocks, "oldParkingLots", oldLots, "parkingLots", newLots);
    }

    /** ConfigObject holding only the asked keys (keys=a or keys=a,b) that the state has. */
    static Object settingConfig(Request req) {
        String keys = req.query("keys", "").trim();
        if (keys.isEmpty()) {
            throw HttpError.badRequest("参数错误: keys");
        }
        JsonObject answer = new JsonObject();
        for (String key : keys.split(",")) {
            JsonElement value = req.state().setting(key.trim());
            if (value != null) {
                answer.add(key.trim(), value.deepCopy());
            }
        }
        return answer;
    }

    /** "lng,lat", "[lng,lat]" or "lng,lat]" → [lng, lat]; null when absent or not two numbers. */
    static double[] parseLngLat(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.replace("[", "").replace("]", "").split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 北京市 and 北京 name the same city. */
    static boolean sameCity(String a, String b) {
        return strip(a).equals(strip(b)) && !strip(a).isEmpty();
    }

    private static String strip(String city) {
        String c = city == null ? "" : city.trim();
        return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
    }
}
