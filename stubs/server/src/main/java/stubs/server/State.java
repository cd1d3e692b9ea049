// Part of the stand-in for the app's backend: the in-memory state every route reads and changes.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * All methods lock this object, and the router runs each handler holding the same lock.
 * Lists returned are copies; the records in them (User, Region, Stock, ParkingLot) are live.
 */
public final class State {
    public static final double DEFAULT_LAT = 39.909;
    public static final double DEFAULT_LNG = 116.397;
    public static final String DEFAULT_CITY = "北京市";

    /** How long an SMS/voice code stays good. */
    public static final long CODE_TTL_MS = 5 * 60_000L;
    /** How long a deposit refund takes to be paid out. */
    public static final long REFUND_DAYS_MS = 3 * 24 * 3600_000L;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> codes = new LinkedHashMap<>();
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private final List<JsonObject> refundReasons = new ArrayList<>();
    private final List<JsonObject> selfHelpEntries = new ArrayList<>();
    private final List<ParkingLot> prohibitedAreas = new ArrayList<>();
    private int ticketCount;

    /** An activity-centre entry (BorrowBean); shown until endAt. */
    public static final class Activity {
        public final String title;
        public final String image;
        public final String link;
        public final int linkType;
        public final long updatedAt;
        public final long endAt;

        Activity(String title, String image, String link, int linkType, long updatedAt, long endAt) {
            this.title = title;
            this.image = image;
            this.link = link;
            this.linkType = linkType;
            this.updatedAt = updatedAt;
            this.endAt = endAt;
        }
    }

    /** A touring-car rental an H5 page asks the app to pay (AdPayDetailBean). */
    public static final class TouringOrder {
        public final String id;
        public final String userId;
        public final long total;
        public String ticketId = "";

        TouringOrder(String id, String userId, long total) {
            this.id = id;
            this.userId = userId;
            this.total = total;
        }
    }

    private final List<Activity> activities = new ArrayList<>();
    private final Map<String, TouringOrder> touringOrders = new LinkedHashMap<>();
    private final Invites invites = new Invites(this);
    private final JoinBikes joinBikes = new JoinBikes(this);
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, Region> regions = new LinkedHashMap<>();
    private final Map<String, Stock> stocks = new LinkedHashMap<>();
    private final Map<String, ParkingLot> parkingLots = new LinkedHashMap<>();
    private final Map<String, JsonElement> settings = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Invoice> invoices = new LinkedHashMap<>();
    private final Map<String, Wallet> wallets = new LinkedHashMap<>();
    private final WalletCatalog walletCatalog = new WalletCatalog();
    private boolean providerPays;
    private int recordCount;
    private final Map<String, Reservation> reservations = new LinkedHashMap<>();
    private final List<String> positiveLabels = new ArrayList<>();
    private final List<String> negativeLabels = new ArrayList<>();
    private int reservationCount;
    private int userCount;
    private int adCount;
    private int orderCount;
    private int invoiceCount;
    private final Map<String, WorkOrder> workOrders = new LinkedHashMap<>();
    private final Map<String, Credit> credits = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private int workOrderCount;
    private int creditCount;
    private int uploadCount;
    private final Map<String, Video> videos = new LinkedHashMap<>();
    private final Map<String, TrainingBase> trainingBases = new LinkedHashMap<>();
    /** user id → ids of the videos the user watched to the end */
    private final Map<String, Set<String>> studied = new LinkedHashMap<>();
    private int videoCount;
    private int trainingBaseCount;

    private String city;
    private double[] deviceLocation;

    private Ad ad;
    private boolean rebateEnable;
    private boolean failAdConfig;
    private long clockOffset;

    public State() {
        seed(DEFAULT_LAT, DEFAULT_LNG, DEFAULT_CITY);
        defaultSettings();
        String[] reasons = {"不再使用", "押金太高", "附近车辆太少", "其他"};
        for (int i = 0; i < reasons.length; i++) {
            refundReasons.add(Json.obj("_id", "reason-" + (i + 1), "reason", reasons[i],
                    "isExtra", reasons[i].equals("其他"), "check", false));
        }
        // url: the page HelpCenterActivity opens; type: its label (Constants.SelfHelpServiceType)
        String[] urls = {"feedbackOther", "violation", "share", "randomStop", "orderDoubt", "stockAccumulation"};
        int[] types = {12, 15, 2, 15, 9, 14};
        for (int i = 0; i < urls.length; i++) {
            selfHelpEntries.add(Json.obj("url", urls[i], "type", types[i]));
        }
    }

    // ---- clock

    /** The server's clock in epoch ms (the ad config's ts). */
    public synchronized long now() {
        return System.currentTimeMillis() + clockOffset;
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

    // ---- SMS and voice codes

    /** A new 4-digit code for the phone (replacing any earlier one), shown in the server log. */
    public synchronized String issueCode(String tel) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(tel, new String[]{code, String.valueOf(now())});
        MangoServer.log("code for " + tel + ": " + code);
        return code;
    }

    /** The phone's code still waiting to be used, or null. */
    public synchronized String code(String tel) {
        String[] c = codes.get(tel);
        return c == null || now() - Long.parseLong(c[1]) > CODE_TTL_MS ? null : c[0];
    }

    /** Uses up the phone's code when it matches; a wrong, missing or stale code is a 400. */
    public synchronized void useCode(String tel, String code) {
        String expected = code(tel);
        if (expected == null) {
            throw HttpError.badRequest("验证码已失效，请重新获取");
        }
        if (!expected.equals(code)) {
            throw HttpError.badRequest("验证码错误");
        }
        codes.remove(tel);
    }

    /** RefundReason[] of client/v1/setting/refundReason. */
    public synchronized List<JsonObject> refundReasons() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject o : refundReasons) {
            copy.add(o.deepCopy());
        }
        return copy;
    }

    /** DamageBean.feedback of client/v1/operation/stockProblemFeedBack: the help centre's self-help entries. */
    public synchronized List<JsonObject> selfHelpEntries() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject o : selfHelpEntries) {
            copy.add(o.deepCopy());
        }
        return copy;
    }

    /** With none, the help centre lists its own fixed questions instead. */
    public synchronized void clearSelfHelpEntries() {
        selfHelpEntries.clear();
    }

    /** NearRegions.prohibitedAreas: the no-parking areas; none until a run adds one. */
    public synchronized List<ParkingLot> prohibitedAreas() {
        return new ArrayList<>(prohibitedAreas);
    }

    /** A no-parking area, a square of 2 × halfSide metres around [lng, lat]. */
    public synchronized ParkingLot addProhibitedArea(double lng, double lat, double halfSide) {
        ParkingLot p = new ParkingLot(nextId("prohibited"), "", "", Geo.rectangle(lng, lat, halfSide, halfSide),
                new double[]{lng, lat}, 0);
        prohibitedAreas.add(p);
        return p;
    }

    /** A refund whose day has come is paid out: the deposit goes back to unpaid. */
    public synchronized void settleRefund(User u) {
        if (u.depositState == 3 && now() >= u.refundAt) {
            u.depositState = 0;
            u.depositTicketId = "";
            u.depositChannel = "";
            MangoServer.log("deposit refunded to " + u.id);
        }
    }

    /** Server time in the backend's format, yyyy-MM-dd'T'HH:mm:ss.SSS'Z' (UTC). */
    public static String isoTime(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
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

    // ---- invites, join-bike shares, activity centre, touring cars

    public Invites invites() {
        return invites;
    }

    public JoinBikes joinBikes() {
        return joinBikes;
    }

    /** Adds an activity-centre entry, updated now and shown for the given days. */
    public synchronized Activity addActivity(String title, String image, String link, int linkType, int days) {
        Activity a = new Activity(title, image, link, linkType, now(), now() + days * 24 * 3600_000L);
        activities.add(a);
        return a;
    }

    /** The activities not yet over, latest update first. */
    public synchronized List<Activity> runningActivities() {
        List<Activity> running = new ArrayList<>();
        for (Activity a : activities) {
            if (a.endAt > now()) {
                running.add(0, a);
            }
        }
        return running;
    }

    public synchronized TouringOrder addTouringOrder(User user, long total) {
        TouringOrder o = new TouringOrder("touring-" + (touringOrders.size() + 1), user.id, total);
        touringOrders.put(o.id, o);
        return o;
    }

    public synchronized TouringOrder touringOrder(String id) {
        return touringOrders.get(id);
    }

    // ---- orders and invoices

    /**
     * A ride the user has finished: on the stock from where it stands, straight to the point north and
     * east metres away (a track point every 50 m or less), ending now after the given minutes. It is
     * priced as Order.finish does and paid from the red-packet balance first, then the balance; the
     * bike is left at the end point.
     */
    public synchronized Order addFinishedOrder(User user, Stock stock, double north, double east, int minutes) {
        Order o = new Order("order-" + (++orderCount), user.id, stock);
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(north, east) / 50));
        for (int i = 0; i <= steps; i++) {
            o.path.add(Geo.offset(stock.lng, stock.lat, north * i / steps, east * i / steps));
        }
        long end = now();
        o.startedAt = end - minutes * 60_000L;
        o.finish(end);
        if (!pay(user, o)) {
            throw new IllegalStateException("balance too low for " + o.totalAmount + " fen: " + user.id);
        }
        double[] last = o.path.get(o.path.size() - 1);
        stock.lng = last[0];
        stock.lat = last[1];
        orders.put(o.id, o);
        MangoServer.log("order " + o.id + " finished: " + o.distance + " m, " + o.minutes + " min, " + o.totalAmount + " fen");
        return o;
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

    /** A new invoice over the orders, which are marked as invoiced. */
    public synchronized Invoice createInvoice(User user, List<Order> over) {
        Invoice inv = new Invoice("invoice-" + (++invoiceCount), user.id);
        inv.createdAt = now();
        for (Order o : over) {
            inv.orders.add(o);
            inv.amount += o.totalAmount;
            o.invoiceId = inv.id;
        }
        invoices.put(inv.id, inv);
        return inv;
    }

    /** The user's invoices, newest first. */
    public synchronized List<Invoice> invoices(User user) {
        List<Invoice> list = new ArrayList<>();
        for (Invoice i : invoices.values()) {
            if (i.userId.equals(user.id)) {
                list.add(0, i);
            }
        }
        return list;
    }

    /** Invoice.MONTHLY_LIMIT less the user's invoices of the current month (Beijing time). */
    public synchronized int invoicesLeftThisMonth(User user) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        c.setTimeInMillis(now());
        int month = c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
        int used = 0;
        for (Invoice i : invoices(user)) {
            c.setTimeInMillis(i.createdAt);
            if (c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH) == month) {
                used++;
            }
        }
        return Math.max(0, Invoice.MONTHLY_LIMIT - used);
    }

    // ---- account removal

    /** Deletes the account and ends its sessions. */
    public synchronized void removeUser(User user) {
        revokeTokens(user);
        users.remove(user.id);
        MangoServer.log("user deleted " + user.id + " tel " + user.tel);
    }

    /**
     * The operator's review of the user's student/teacher identification: passed (state 2) or
     * turned down with a reason (state 3).
     */
    public synchronized void reviewSchoolCert(User user, boolean pass, String rejectReason) {
        if (user.schoolCert == null) {
            throw new IllegalStateException("no identification submitted by " + user.id);
        }
        user.isTeacherOrStudentPassed = pass ? "2" : "3";
        user.schoolRejectReason = pass ? "" : rejectReason;
        user.schoolAuditedAt = isoTime(now());
    }

    // ---- wallet, payment tickets

    /** The user's money records, cards and coupons (created empty on first use). */
    public synchronized Wallet wallet(User user) {
        Wallet w = wallets.get(user.id);
        if (w == null) {
            w = new Wallet();
            wallets.put(user.id, w);
        }
        return w;
    }

    public synchronized WalletCatalog walletCatalog() {
        return walletCatalog;
    }

    /** Gives the user a recharge coupon ("充返券"): amount back to the gift balance for recharges of validAmount or more. */
    public synchronized JsonObject addRechargeCoupon(User user, String name, long amount, long validAmount, int days) {
        long expiresAt = now() + days * 24L * 3600 * 1000;
        JsonObject c = Json.obj("_id", nextId("rcoupon"), "name", name, "originalAmount", amount,
                "validAmount", validAmount, "startTime", isoTime(now()), "expires", isoTime(expiresAt),
                "expiresAt", expiresAt, "used", false);
        wallet(user).rechargeCoupons.add(c);
        return c;
    }

    /** Gives the user a ride coupon worth amount off a fare of validAmount or more. */
    public synchronized JsonObject addCoupon(User user, String name, long amount, long validAmount, int days) {
        long expiresAt = now() + days * 24L * 3600 * 1000;
        JsonObject c = Json.obj("_id", nextId("coupon"), "name", name, "amount", amount, "validAmount", validAmount,
                "expires", isoTime(expiresAt), "expiresAt", expiresAt, "state", 0);
        wallet(user).coupons.add(c);
        user.couponCount++;
        return c;
    }

    /** A new id for a wallet record, e.g. "bill-7". */
    public synchronized String nextId(String prefix) {
        return prefix + "-" + (++recordCount);
    }

    /** A new unpaid ticket; onPaid runs once when it is settled. */
    public synchronized Ticket createTicket(User user, String kind, String channel, long amount,
                                            java.util.function.Consumer<Ticket> onPaid) {
        Ticket t = new Ticket("ticket-" + (++ticketCount), user.id, channel, amount, now(), onPaid);
        tickets.put(t.id, t);
        MangoServer.log("ticket " + t.id + " " + kind + " " + amount + " via " + channel + " for " + user.id);
        return t;
    }

    public synchronized Ticket ticket(String id) {
        return tickets.get(id);
    }

    public synchronized List<Ticket> tickets() {
        return new ArrayList<>(tickets.values());
    }

    /** Marks the ticket paid and runs what paying it does; a second call does nothing. */
    public synchronized void settle(Ticket t) {
        if (!t.paid) {
            t.paid = true;
            t.onPaid.accept(t);
            MangoServer.log("ticket " + t.id + " paid");
        }
    }

    /**
     * For tests: the payment provider reports the ticket paid (what its notify call would tell a
     * real server); the app's next poll of the ticket then finds it paid.
     */
    public synchronized void confirmPayment(String ticketId) {
        Ticket t = tickets.get(ticketId);
        if (t == null) {
            throw new IllegalArgumentException("no ticket " + ticketId);
        }
        t.confirmed = true;
    }

    /**
     * For tests: while set, the payment provider reports every Alipay and WeChat ticket paid, so the
     * app's next poll settles it (as if the user had paid in the payment app).
     */
    public synchronized void setProviderPays(boolean pays) {
        providerPays = pays;
    }

    public synchronized boolean providerPays() {
        return providerPays;
    }

    // ---- study centre

    public synchronized Video addVideo(String name, String image, String size, String src, int queue) {
        Video v = new Video("video-" + (++videoCount), name, image, size, src, queue);
        videos.put(v.id, v);
        return v;
    }

    public synchronized List<Video> videos() {
        return new ArrayList<>(videos.values());
    }

    public synchronized Video video(String id) {
        return videos.get(id);
    }

    /** A training station of the city at [lng, lat]. */
    public synchronized TrainingBase addTrainingBase(String city, String name, String address, double lng, double lat,
                                                     String image) {
        TrainingBase t = new TrainingBase(String.format("tb-%04d", ++trainingBaseCount), city, name, address, lng, lat, image);
        trainingBases.put(t.id, t);
        return t;
    }

    public synchronized List<TrainingBase> trainingBases() {
        return new ArrayList<>(trainingBases.values());
    }

    public synchronized void markStudied(User user, String videoId) {
        Set<String> ids = studied.get(user.id);
        if (ids == null) {
            ids = new HashSet<>();
            studied.put(user.id, ids);
        }
        ids.add(videoId);
    }

    public synchronized boolean hasStudied(User user, String videoId) {
        Set<String> ids = studied.get(user.id);
        return ids != null && ids.contains(videoId);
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

    /** The labels a rating may carry (client/v7/setting/userComment). */
    public synchronized List<String> commentLabels(boolean positive) {
        return new ArrayList<>(positive ? positiveLabels : negativeLabels);
    }

    // ---- work orders, self-help entries

    synchronized WorkOrder newWorkOrder(User user) {
        WorkOrder w = new WorkOrder("workorder-" + (++workOrderCount), user.id, now());
        workOrders.put(w.id, w);
        MangoServer.log("work order " + w.id + " from " + user.id);
        return w;
    }

    public synchronized WorkOrder workOrder(String id) {
        return workOrders.get(id);
    }

    /** The user's work orders, newest first. */
    public synchronized List<WorkOrder> workOrdersOf(User user) {
        List<WorkOrder> list = new ArrayList<>();
        for (WorkOrder w : workOrders.values()) {
            if (w.userId.equals(user.id)) {
                list.add(0, w);
            }
        }
        return list;
    }

    /** Customer service answers a work order. */
    public synchronized void replyWorkOrder(String id, String reply) {
        WorkOrder w = workOrders.get(id);
        w.processed = true;
        w.reply = reply;
        w.processedAt = now();
    }

    // ---- credit score

    /** A credit record; type 0 adds point to the user's score, any other type deducts it. */
    public synchronized Credit addCredit(User user, String name, int point, int type) {
        Credit c = new Credit("credit-" + (++creditCount), user.id, name, point, type, now());
        credits.put(c.id, c);
        user.credit += type == 0 ? point : -point;
        return c;
    }

    public synchronized Credit credit(String id) {
        return credits.get(id);
    }

    /** The user's credit records, newest first. */
    public synchronized List<Credit> creditsOf(User user) {
        List<Credit> list = new ArrayList<>();
        for (Credit c : credits.values()) {
            if (c.userId.equals(user.id)) {
                list.add(0, c);
            }
        }
        return list;
    }

    /** Decides a pending appeal; an agreed one gives the deducted points back. */
    public synchronized void decideAppeal(String creditId, boolean agreed, String rejectReason) {
        Credit c = credits.get(creditId);
        c.appealState = Credit.APPEAL_DECIDED;
        c.appealResult = agreed ? Credit.RESULT_AGREED : Credit.RESULT_REJECTED;
        c.rejectReason = agreed ? "" : rejectReason;
        c.decidedAt = now();
        if (agreed) {
            users.get(c.userId).credit += c.point;
        }
    }

    // ---- uploaded files (oss/*)

    /** A file the app uploaded, kept in memory and served back at oss/files/{name}. */
    public static final class Upload {
        public final String name;
        public final String contentType;
        public final byte[] data;

        Upload(String name, String contentType, byte[] data) {
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** Stores the bytes; the name keeps the extension of fileName. */
    public synchronized Upload addUpload(String fileName, String contentType, byte[] data) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        String ext = dot < 0 ? "" : fileName.substring(dot).toLowerCase(Locale.ROOT);
        Upload u = new Upload("file-" + (++uploadCount) + ext, contentType, data);
        uploads.put(u.name, u);
        return u;
    }

    public synchronized Upload upload(String name) {
        return uploads.get(name);
    }

    /** Whether the URL is one this server gave for an upload it still holds. */
    public synchronized boolean isUploaded(String url) {
        return url.contains("/oss/files/") && uploads.containsKey(url.substring(url.lastIndexOf('/') + 1));
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads.values());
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
