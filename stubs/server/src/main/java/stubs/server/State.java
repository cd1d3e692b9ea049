// Part of the stand-in for the app's backend: the in-memory state every route reads and changes.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All methods lock this object, and the router runs each handler holding the same lock.
 * Lists returned are copies; the records in them (User, Region, Stock, ParkingLot) are live.
 */
public final class State {
    public static final double DEFAULT_LAT = 39.909;
    public static final double DEFAULT_LNG = 116.397;
    public static final String DEFAULT_CITY = "北京市";

    /** A record path's call as the app sent it. */
    public static final class Record {
        public final String method;
        public final String path;
        public final String body;

        Record(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, Region> regions = new LinkedHashMap<>();
    private final Map<String, Stock> stocks = new LinkedHashMap<>();
    private final Map<String, ParkingLot> parkingLots = new LinkedHashMap<>();
    private final Map<String, JsonElement> settings = new LinkedHashMap<>();
    private final List<JsonObject> polygonIntro = new ArrayList<>();
    private final List<Record> records = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Reservation> reservations = new LinkedHashMap<>();
    private final Map<String, byte[]> parkingPhotos = new LinkedHashMap<>();
    private final List<String> scanCancels = new ArrayList<>();
    private final List<JsonObject> charteredTickets = new ArrayList<>();
    private final List<String> positiveLabels = new ArrayList<>();
    private final List<String> negativeLabels = new ArrayList<>();
    private int orderCount;
    private int reservationCount;
    private int userCount;
    private int adCount;

    private double centreLat;
    private double centreLng;
    private String city;
    private double[] deviceLocation;

    private Ad ad;
    private boolean rebateEnable;
    private boolean failAdConfig;
    private long clockOffset;

    public State() {
        seed(DEFAULT_LAT, DEFAULT_LNG, DEFAULT_CITY);
        defaultSettings();
    }

    // ---- clock

    /** The server's clock in epoch ms (the ad config's ts). */
    public synchronized long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Puts the server's clock offsetMs ahead of (or behind, if negative) the real one. */
    public synchronized void setClockOffset(long offsetMs) {
        clockOffset = offsetMs;
    }

    public synchronized void advanceClock(long ms) {
        clockOffset += ms;
    }

    // ---- seeding

    /**
     * Replaces the regions, bikes and parking lots with ones laid around the centre: region-1, a
     * 2 km square named after the city that sells a one-day chartered-bike card (9.9 元); stock-1…6 (numbers 100000001…) between 70 m and 520 m
     * away; park-1 and park-2, 40 m × 20 m lots. Users, tokens and settings stay.
     */
    public synchronized void seed(double lat, double lng, String city) {
        centreLat = lat;
        centreLng = lng;
        this.city = city;
        regions.clear();
        stocks.clear();
        parkingLots.clear();

        Region region = new Region("region-1", city, city, Geo.rectangle(lng, lat, 1000, 1000));
        region.charteredCards.add(new long[]{990, 1});
        regions.put(region.id, region);

        double[][] stockOffsets = {
                {60, 40}, {-80, 120}, {150, -90}, {-200, -150}, {300, 250}, {-450, 240},
        };
        for (int i = 0; i < stockOffsets.length; i++) {
            double[] p = Geo.offset(lng, lat, stockOffsets[i][0], stockOffsets[i][1]);
            Stock s = new Stock("stock-" + (i + 1), String.valueOf(100000001 + i), region.id, p[0], p[1]);
            stocks.put(s.id, s);
        }

        double[][] lotCentres = {{120, -60}, {-250, 200}};
        String[] lotNames = {"停车点A", "停车点B"};
        for (int i = 0; i < lotCentres.length; i++) {
            double[] c = Geo.offset(lng, lat, lotCentres[i][0], lotCentres[i][1]);
            ParkingLot p = new ParkingLot("park-" + (i + 1), lotNames[i], region.id,
                    Geo.rectangle(c[0], c[1], 10, 20), c, 20);
            parkingLots.put(p.id, p);
        }
        MangoServer.log("seeded " + city + " around [" + lng + "," + lat + "]: "
                + regions.size() + " region, " + stocks.size() + " stocks, " + parkingLots.size() + " parking lots");
    }

    public synchronized double centreLat() {
        return centreLat;
    }

    public synchronized double centreLng() {
        return centreLng;
    }

    public synchronized String city() {
        return city;
    }

    // ---- users and tokens

    /** A new account: no deposit, not verified, balance 0. password is plain text (null = none). */
    public synchronized User createUser(String tel, String password) {
        if (userByTel(tel) != null) {
            throw new IllegalStateException("user exists: " + tel);
        }
        User u = new User("user-" + (++userCount), tel);
        u.passwordMd5 = password == null ? null : md5(password);
        users.put(u.id, u);
        MangoServer.log("user created " + u.id + " tel " + tel);
        return u;
    }

    /** A user who can ride at once: deposit paid, real name verified, balance 50 元. */
    public synchronized User createReadyUser(String tel) {
        User u = createUser(tel, null);
        u.depositState = 1;
        u.hasVerified = true;
        u.certName = "测试用户";
        u.balance = 5000;
        return u;
    }

    public synchronized User user(String id) {
        return users.get(id);
    }

    public synchronized User userByTel(String tel) {
        for (User u : users.values()) {
            if (u.tel.equals(tel)) {
                return u;
            }
        }
        return null;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    /** A new random jwt-shaped token for the user (older tokens stay valid). */
    public synchronized String issueToken(User user) {
        String token = base64(Json.obj("alg", "HS256", "typ", "JWT").toString().getBytes(StandardCharsets.UTF_8))
                + "." + base64(Json.obj("_id", user.id, "iat", now() / 1000).toString().getBytes(StandardCharsets.UTF_8))
                + "." + base64(randomBytes(24));
        tokens.put(token, user.id);
        MangoServer.log("token issued for " + user.id);
        return token;
    }

    public synchronized void revokeToken(String token) {
        tokens.remove(token);
    }

    /** Ends every session of the user (the app then gets 401). */
    public synchronized void revokeTokens(User user) {
        tokens.values().removeIf(id -> id.equals(user.id));
    }

    public synchronized User userByToken(String token) {
        if (token == null) {
            return null;
        }
        String id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    // ---- regions, bikes, parking lots

    public synchronized List<Region> regions() {
        return new ArrayList<>(regions.values());
    }

    public synchronized Region region(String id) {
        return regions.get(id);
    }

    /** The first region containing the point, or null. */
    public synchronized Region regionAt(double lng, double lat) {
        for (Region r : regions.values()) {
            if (r.contains(lng, lat)) {
                return r;
            }
        }
        return null;
    }

    public synchronized List<Stock> stocks() {
        return new ArrayList<>(stocks.values());
    }

    public synchronized Stock stock(String id) {
        return stocks.get(id);
    }

    public synchronized Stock stockByNumber(String number) {
        for (Stock s : stocks.values()) {
            if (s.number.equals(number)) {
                return s;
            }
        }
        return null;
    }

    public synchronized List<ParkingLot> parkingLots() {
        return new ArrayList<>(parkingLots.values());
    }

    public synchronized ParkingLot parkingLot(String id) {
        return parkingLots.get(id);
    }

    /** ratedCapacity less the bikes standing inside the lot. */
    public synchronized int restCapacity(ParkingLot lot) {
        int inside = 0;
        for (Stock s : stocks.values()) {
            if (lot.contains(s.lng, s.lat)) {
                inside++;
            }
        }
        return Math.max(0, lot.ratedCapacity - inside);
    }

    /** [lng, lat] the device last reported (from the splash-ad request), or null. */
    public synchronized double[] deviceLocation() {
        return deviceLocation == null ? null : deviceLocation.clone();
    }

    public synchronized void setDeviceLocation(double lng, double lat) {
        deviceLocation = new double[]{lng, lat};
    }

    // ---- splash ad

    /** Configures the splash ad; returns it with its _id. */
    public synchronized Ad setAd(int adType, String image, String link, int linkType, String name,
                                 String description, long showTime) {
        ad = new Ad("ad-" + (++adCount), adType, image, link, linkType, name, description, showTime);
        return ad;
    }

    public synchronized void clearAd() {
        ad = null;
    }

    public synchronized Ad ad() {
        return ad;
    }

    public synchronized boolean rebateEnable() {
        return rebateEnable;
    }

    public synchronized void setRebateEnable(boolean enable) {
        rebateEnable = enable;
    }

    /** While set, guide/firstScreenAdV2 answers 500, so the app shows its retry dialog. */
    public synchronized void setFailAdConfig(boolean fail) {
        failAdConfig = fail;
    }

    public synchronized boolean failAdConfig() {
        return failAdConfig;
    }

    // ---- settings (client/v4/setting.config) and tips

    public synchronized JsonElement setting(String key) {
        return settings.get(key);
    }

    /** Sets a setting.config key to any JSON value (a JsonElement or an object Gson serialises). */
    public synchronized void setSetting(String key, Object value) {
        settings.put(key, Json.tree(value));
    }

    public synchronized void removeSetting(String key) {
        settings.remove(key);
    }

    /** The st_android_cl_version setting: what the server says the current and mandatory versions are. */
    public synchronized void setVersion(long currentCode, String currentName, long mandatoryCode,
                                        int updateStrategy, String description) {
        setSetting("st_android_cl_version", Json.obj(
                "description", description,
                "updateStrategy", updateStrategy,
                "current", version(currentCode, currentName),
                "mandatory", version(mandatoryCode, mandatoryCode == 0 ? "" : currentName)));
    }

    private static JsonObject version(long code, String name) {
        return Json.obj("version", name, "versionName", name, "versionCode", code,
                "updateMessage", "", "packageSize", "");
    }

    private void defaultSettings() {
        setVersion(2890, "2.8.9", 0, 0, "");
        setSetting("customerSupport", Json.obj("tel", "400-000-0000", "workTime", "9:00-18:00"));
        setSetting("unlock_tips", new JsonArray());
        setSetting("unlock_instructions", new JsonArray());
        setSetting("parkFeedback", new JsonArray());
        setSetting("creditLimits", Json.obj("deadLine", 7));
        Collections.addAll(positiveLabels, "车况良好", "骑行顺畅", "停车方便");
        Collections.addAll(negativeLabels, "车辆故障", "电量不足", "停车区太远");
    }

    /** The tips of client/v5/setting/polygonIntro (MainTipBean). */
    public synchronized void addPolygonIntro(String title, String subTitle, String image) {
        polygonIntro.add(Json.obj("title", title, "subTitle", subTitle, "image", image));
    }

    public synchronized void clearPolygonIntro() {
        polygonIntro.clear();
    }

    public synchronized List<JsonObject> polygonIntro() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject o : polygonIntro) {
            copy.add(o.deepCopy());
        }
        return copy;
    }

    // ---- reservations and rides

    /** The user's reservation still holding a bike, or null; one past its time is cancelled first. */
    public synchronized Reservation activeReservation(User user) {
        for (Reservation r : reservations.values()) {
            if (r.userId.equals(user.id) && r.state == Reservation.ACTIVE) {
                if (now() >= r.expiresAt) {
                    r.state = Reservation.CANCELLED;
                    r.cancelType = -1;
                    releaseStock(r.stockId);
                    continue;
                }
                return r;
            }
        }
        return null;
    }

    /** Holds the stock for the user for Reservation.HOLD_MS. */
    public synchronized Reservation reserve(User user, Stock stock) {
        Reservation r = new Reservation("reservation-" + (++reservationCount), user.id, stock.id, now());
        stock.state = Stock.RESERVED;
        reservations.put(r.id, r);
        MangoServer.log("reservation " + r.id + " of " + stock.id + " for " + user.id);
        return r;
    }

    private void releaseStock(String stockId) {
        Stock stock = stocks.get(stockId);
        if (stock != null) {
            stock.state = Stock.FREE;
        }
    }

    public synchronized void cancelReservation(Reservation r, int type) {
        r.state = Reservation.CANCELLED;
        r.cancelType = type;
        releaseStock(r.stockId);
    }

    public synchronized List<Reservation> reservations() {
        return new ArrayList<>(reservations.values());
    }

    /**
     * A ride on the stock from `at` ([lng, lat]; the bike's place when null), priced by the rule of
     * the region it starts in; the user's reservation of this bike is done.
     */
    public synchronized Order startOrder(User user, Stock stock, double[] at) {
        Order o = new Order("order-" + (++orderCount), user.id, stock);
        o.startedAt = now();
        o.path.add(at != null ? at : new double[]{stock.lng, stock.lat});
        Region region = regionAt(stock.lng, stock.lat);
        if (region == null) {
            region = regions.get(stock.regionId);
        }
        if (region != null) {
            o.priceBy(region);
        }
        o.started = stock.online;
        o.isLocked = !stock.online;
        Reservation r = activeReservation(user);
        if (r != null && r.stockId.equals(stock.id)) {
            r.state = Reservation.DONE;
        }
        stock.state = Stock.RIDING;
        orders.put(o.id, o);
        MangoServer.log("order " + o.id + " started on " + stock.id + " by " + user.id + (o.started ? "" : " (bike did not start)"));
        return o;
    }

    public synchronized Order order(String id) {
        return orders.get(id);
    }

    /** The user's orders, newest first. */
    public synchronized List<Order> orders(User user) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.userId.equals(user.id)) {
                list.add(0, o);
            }
        }
        return list;
    }

    public synchronized Order ridingOrder(User user) {
        for (Order o : orders.values()) {
            if (o.userId.equals(user.id) && o.state == Order.RIDING) {
                return o;
            }
        }
        return null;
    }

    /** The user's newest finished order that is not paid yet, or null. */
    public synchronized Order unpaidOrder(User user) {
        for (Order o : orders(user)) {
            if (o.isFinished() && !o.paid && o.totalAmount > 0) {
                return o;
            }
        }
        return null;
    }

    /**
     * Ends the ride at `at` (added to the track) and pays it from the red-packet balance first, then
     * the balance, when the two cover it; otherwise it stays unpaid. The bike stays at the end point.
     */
    public synchronized void finishOrder(User user, Order o, double[] at) {
        if (at != null) {
            o.path.add(at);
        }
        o.finish(now());
        Stock stock = stocks.get(o.stockId);
        if (stock != null) {
            double[] end = o.path.get(o.path.size() - 1);
            stock.lng = end[0];
            stock.lat = end[1];
            stock.state = Stock.FREE;
        }
        pay(user, o);
        MangoServer.log("order " + o.id + " finished: " + o.distance + " m, " + o.minutes + " min, "
                + o.totalAmount + " fen, " + (o.paid ? "paid" : "unpaid"));
    }

    /** Pays the order from the user's balances when they cover it; true when it is paid. */
    public synchronized boolean pay(User user, Order o) {
        if (o.paid) {
            return true;
        }
        if (o.totalAmount == 0) {
            o.paid = true;
        } else if (user.redPacketBalance + user.balance >= o.totalAmount) {
            o.redPacketPaid = Math.min(user.redPacketBalance, o.totalAmount);
            o.balancePaid = o.totalAmount - o.redPacketPaid;
            user.redPacketBalance -= o.redPacketPaid;
            user.balance -= o.balancePaid;
            o.paid = true;
        }
        user.unPaidOrder = unpaidOrder(user) != null;
        return o.paid;
    }

    /** Keeps an uploaded parking photo; returns the name it is kept under. */
    public synchronized String addParkingPhoto(byte[] data) {
        String name = "parking-" + (parkingPhotos.size() + 1) + ".jpg";
        parkingPhotos.put(name, data);
        return name;
    }

    public synchronized boolean hasParkingPhoto(String name) {
        return parkingPhotos.containsKey(name);
    }

    /** Why users gave up a bike after scanning it: "number reason description". */
    public synchronized void addScanCancel(String text) {
        scanCancels.add(text);
    }

    public synchronized List<String> scanCancels() {
        return new ArrayList<>(scanCancels);
    }

    /** A chartered-bike card charge (TicketCharge.ticket), kept unpaid until the channel pays it. */
    public synchronized JsonObject addCharteredTicket(User user, String channel, String regionId, long amount) {
        JsonObject t = Json.obj("_id", "ticket-chartered-" + (charteredTickets.size() + 1), "user", user.id,
                "channel", channel, "region", regionId, "amount", amount, "paid", false);
        charteredTickets.add(t);
        return t.deepCopy();
    }

    public synchronized List<JsonObject> charteredTickets() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject t : charteredTickets) {
            copy.add(t.deepCopy());
        }
        return copy;
    }

    /** The labels a rating may carry (client/v7/setting/userComment). */
    public synchronized List<String> commentLabels(boolean positive) {
        return new ArrayList<>(positive ? positiveLabels : negativeLabels);
    }

    // ---- record paths

    synchronized void addRecord(String method, String path, String body) {
        records.add(new Record(method, path, body));
    }

    /** Every call to a record/analytics path so far, oldest first. */
    public synchronized List<Record> records() {
        return Collections.unmodifiableList(new ArrayList<>(records));
    }

    // ---- helpers

    /** Lower-case hex MD5, the form the app sends passwords in. */
    public static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String base64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
