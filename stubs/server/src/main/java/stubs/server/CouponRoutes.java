// Part of the stand-in for the app's backend: coupons, exchange codes, free-ride card and its bond, commuting cards, dispatch coupons.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Money in fen; cards are bought through WalletRoutes.charge (Alipay, WeChat or the balance). */
public final class CouponRoutes implements Routes {
    static final long DAY = WalletRoutes.DAY;

    @Override
    public void register(Router router) {
        router.get("/client/v5/account/coupon", CouponRoutes::cardList);
        router.get("/client/v1/account/coupon/exchange", CouponRoutes::exchange);
        router.get("/client/v5/account/coupon/couponInfo", CouponRoutes::couponInfo);
        router.get("/client/v5/account/coupon/freeRideCard", CouponRoutes::freeRideCard);
        router.post("/client/v5/finance/freeRideCard", CouponRoutes::buyFreeRideCard);
        router.post("/client/v5/finance/ensurePrice", CouponRoutes::payEnsurePrice);
        router.get("/client/v5/account/coupon/ensurePriceInfo", CouponRoutes::ensurePriceInfo);
        router.put("/client/v5/account/coupon/ensurePriceRefund", CouponRoutes::refundEnsurePrice);
        router.get("/client/v7/operation/regionCommutingCard", CouponRoutes::regionCommutingCard);
        router.post("/client/v7/finance/ticket/commutingCard", req -> buyCommutingCard(req, false));
        router.post("/client/v7/finance/ticket/commutingCard/seasonCard", req -> buyCommutingCard(req, true));
        router.get("/client/v5/account/coupon/dispatchCoupon", req -> WalletRoutes.page(req, WalletRoutes.wallet(req).dispatchCoupons));
    }

    /** The card of the list whose expiresAt is latest and still ahead, or null. */
    static JsonObject activeCard(State state, List<JsonObject> cards) {
        JsonObject best = null;
        for (JsonObject c : cards) {
            long exp = c.get("expiresAt").getAsLong();
            if (exp > state.now() && (best == null || exp > best.get("expiresAt").getAsLong())) {
                best = c;
            }
        }
        return best;
    }

    static int couponState(State state, JsonObject c) {
        int st = c.get("state").getAsInt();
        return st == 0 && c.get("expiresAt").getAsLong() <= state.now() ? 2 : st;
    }

    /** CardListBean: the free-ride, commuting and free-deposit cards with their purchase states. */
    static Object cardList(Request req) {
        State state = req.state();
        User u = req.requireUser();
        Wallet w = state.wallet(u);
        JsonArray cards = new JsonArray();
        JsonObject ride = activeCard(state, w.freeRideCards);
        cards.add(Json.obj("name", "畅行卡", "type", 1, "state", ride == null ? 0 : 1,
                "validDuration", ride == null ? 0 : ride.get("validDuration").getAsLong(),
                "expiredAt", ride == null ? "" : State.isoTime(ride.get("expiresAt").getAsLong())));
        JsonObject commuting = activeCard(state, w.commutingCards);
        cards.add(Json.obj("name", "通勤卡", "type", 1, "state", commuting == null ? 0 : 1,
                "regionName", commuting == null ? city(req) : commuting.get("regionName").getAsString(),
                "expiredAt", commuting == null ? "" : State.isoTime(commuting.get("expiresAt").getAsLong())));
        boolean freeDeposit = w.freeDepositUntil > state.now();
        cards.add(Json.obj("name", "免押金卡", "type", 0, "state", freeDeposit ? 1 : 0,
                "expiredAt", freeDeposit ? State.isoTime(w.freeDepositUntil) : ""));
        int couponNum = 0;
        for (JsonObject c : w.coupons) {
            if (couponState(state, c) == 0) {
                couponNum++;
            }
        }
        return Json.obj("freeRideCardEntrance", true, "cards", cards, "couponNum", couponNum);
    }

    /** Coupon: a code from the catalogue, once per user, gives a ride coupon or a recharge coupon. */
    static Object exchange(Request req) {
        State state = req.state();
        User u = req.requireUser();
        Wallet w = state.wallet(u);
        String code = req.query("code", "").trim().toUpperCase();
        JsonObject template = state.walletCatalog().exchangeCodes.get(code);
        if (code.isEmpty() || template == null) {
            throw HttpError.badRequest("兑换码无效");
        }
        if (w.redeemedCodes.contains(code)) {
            throw HttpError.badRequest("该兑换码已兑换");
        }
        w.redeemedCodes.add(code);
        String name = template.get("name").getAsString();
        long amount = template.get("amount").getAsLong();
        long validAmount = template.get("validAmount").getAsLong();
        int days = template.get("days").getAsInt();
        JsonObject given = "rechargeCoupon".equals(template.get("kind").getAsString())
                ? state.addRechargeCoupon(u, name, amount, validAmount, days)
                : state.addCoupon(u, name, amount, validAmount, days);
        return Json.obj("name", name, "amount", amount, "expires", given.get("expires"));
    }

    /** CouponCardListBean: each list newest first, from skip, at most limit. */
    static Object couponInfo(Request req) {
        State state = req.state();
        Wallet w = WalletRoutes.wallet(req);
        List<JsonObject> coupons = new ArrayList<>();
        for (JsonObject c : w.coupons) {
            JsonObject o = Json.obj("_id", c.get("_id"), "name", c.get("name"), "amount", c.get("amount"),
                    "validAmount", c.get("validAmount"), "expires", c.get("expires"), "state", couponState(state, c));
            coupons.add(o);
        }
        for (JsonObject c : w.rechargeCoupons) {
            int st = c.get("used").getAsBoolean() ? 1 : c.get("expiresAt").getAsLong() <= state.now() ? 2 : 0;
            coupons.add(Json.obj("_id", c.get("_id"), "name", c.get("name"), "amount", c.get("originalAmount"),
                    "validAmount", c.get("validAmount"), "expires", c.get("expires"), "state", st));
        }
        List<JsonObject> rides = new ArrayList<>();
        for (JsonObject c : w.freeRideCards) {
            rides.add(Json.obj("_id", c.get("_id"), "name", c.get("name"),
                    "freeRideCardInfo", Json.obj("validDuration", c.get("validDuration")),
                    "state", c.get("expiresAt").getAsLong() > state.now() ? 1 : 2));
        }
        List<JsonObject> commuting = new ArrayList<>();
        for (JsonObject c : w.commutingCards) {
            commuting.add(Json.obj("_id", c.get("_id"), "name", c.get("name"), "regionName", c.get("regionName"),
                    "expiredAt", State.isoTime(c.get("expiresAt").getAsLong()),
                    "state", c.get("expiresAt").getAsLong() > state.now() ? 1 : 3));
        }
        List<JsonObject> freeDeposit = new ArrayList<>();
        if (w.freeDepositUntil > 0) {
            freeDeposit.add(Json.obj("_id", "free-deposit", "name", "免押金卡", "expiredAt", State.isoTime(w.freeDepositUntil),
                    "state", w.freeDepositUntil > state.now() ? 1 : 3));
        }
        return Json.obj("coupon", WalletRoutes.page(req, coupons), "freeRideCard", WalletRoutes.page(req, rides),
                "commutingCards", WalletRoutes.page(req, commuting), "freeDeposit", WalletRoutes.page(req, freeDeposit));
    }

    /** The user's bond for the card offer that is paid and not being refunded, or null. */
    static JsonObject paidBond(Wallet w, String optionId) {
        for (JsonObject b : w.ensurePrices) {
            if (b.get("optionId").getAsString().equals(optionId) && b.get("state").getAsInt() == 0) {
                return b;
            }
        }
        return null;
    }

    /** Ms until the server's next midnight (GMT+8): the daily sale the card page counts down to. */
    static long saleCountDown(State state) {
        long local = state.now() + 8 * 3600 * 1000L;
        return DAY - local % DAY;
    }

    /** CardBean: the offers with whether the user's bond and card are paid. */
    static Object freeRideCard(Request req) {
        State state = req.state();
        User u = req.requireUser();
        Wallet w = state.wallet(u);
        JsonObject active = activeCard(state, w.freeRideCards);
        JsonArray options = new JsonArray();
        for (JsonObject o : state.walletCatalog().freeRideCardOptions) {
            JsonObject c = o.deepCopy();
            c.addProperty("ensurePriceIsPaid", paidBond(w, o.get("_id").getAsString()) != null);
            c.addProperty("freeRideCardIsPaid", active != null
                    && active.get("optionId").getAsString().equals(o.get("_id").getAsString()));
            options.add(c);
        }
        return Json.obj("balance", u.balance, "countDown", saleCountDown(state),
                "description", "畅行卡限时抢购中", "isPayFreeRideCard", active != null,
                "freeRideCard", options);
    }

    /** {id, channel}: the card needs its bond paid first; one card at a time. */
    static Object buyFreeRideCard(Request req) {
        State state = req.state();
        User u = req.requireUser();
        Wallet w = state.wallet(u);
        JsonObject body = req.body();
        JsonObject option = state.walletCatalog().freeRideCardOption(Json.string(body, "id"));
        if (option == null) {
            throw HttpError.badRequest("畅行卡不存在");
        }
        String optionId = option.get("_id").getAsString();
        if (paidBond(w, optionId) == null) {
            throw HttpError.badRequest("请先交纳畅行保证金");
        }
        if (activeCard(state, w.freeRideCards) != null) {
            throw HttpError.badRequest("畅行卡生效中，无需重复购买");
        }
        long days = option.get("validDuration").getAsLong();
        return WalletRoutes.charge(req, u, "freeRideCard", Json.string(body, "channel"),
                option.get("freeRideCardPrice").getAsLong(), "畅行卡", true, t -> {
                    w.freeRideCards.add(Json.obj("_id", state.nextId("ridecard"), "optionId", optionId, "name", "畅行卡",
                            "validDuration", days, "expiresAt", state.now() + days * DAY, "ticket", t.id));
                    u.isFreeRideCard = true;
                });
    }

    /** {channel, freeRideCardId}: the bond of a card offer, once. */
    static Object payEnsurePrice(Request req) {
        State state = req.state();
        User u = req.requireUser();
        Wallet w = state.wallet(u);
        JsonObject body = req.body();
        JsonObject option = state.walletCatalog().freeRideCardOption(Json.string(body, "freeRideCardId"));
        if (option == null) {
            throw HttpError.badRequest("畅行卡不存在");
        }
        String optionId = option.get("_id").getAsString();
        if (paidBond(w, optionId) != null) {
            throw HttpError.badRequest("已交纳畅行保证金");
        }
        long price = option.get("ensurePrice").getAsLong();
        return WalletRoutes.charge(req, u, "ensurePrice", Json.string(body, "channel"), price, "畅行保证金", true,
                t -> w.ensurePrices.add(Json.obj("ticket", t.id, "optionId", optionId, "ensurePrice", price,
                        "validDuration", option.get("validDuration"), "paidAt", state.now(), "state", 0)));
    }

    /**
     * MarginListBean[]: a paid bond is 已交纳 (0) while a free-ride card runs, with the days left as
     * deadline, else 可退款 (1); 退款中 (3) once refunding.
     */
    static Object ensurePriceInfo(Request req) {
        State state = req.state();
        Wallet w = WalletRoutes.wallet(req);
        JsonObject active = activeCard(state, w.freeRideCards);
        JsonArray out = new JsonArray();
        for (JsonObject b : w.ensurePrices) {
            int st = b.get("state").getAsInt();
            long deadline = 0;
            if (st == 0 && active != null) {
                deadline = (active.get("expiresAt").getAsLong() - state.now() + DAY - 1) / DAY;
            } else if (st == 0) {
                st = 1;
            }
            out.add(Json.obj("ticket", b.get("ticket"), "ensurePrice", b.get("ensurePrice"),
                    "validDuration", b.get("validDuration"), "deadline", deadline, "state", st));
        }
        return out;
    }

    /** {ticket}: a refundable bond starts refunding. */
    static Object refundEnsurePrice(Request req) {
        State state = req.state();
        Wallet w = WalletRoutes.wallet(req);
        String ticket = Json.string(req.body(), "ticket");
        for (JsonObject b : w.ensurePrices) {
            if (b.get("ticket").getAsString().equals(ticket)) {
                if (b.get("state").getAsInt() != 0 || activeCard(state, w.freeRideCards) != null) {
                    throw HttpError.badRequest("保证金暂不可退");
                }
                b.addProperty("state", 3);
                return Json.obj();
            }
        }
        throw HttpError.notFound("保证金不存在");
    }

    /** The city of the region at the user's (or the device's) position, else of the first region. */
    static String city(Request req) {
        State state = req.state();
        User u = req.user();
        double[] where = u != null && u.location != null ? u.location : state.deviceLocation();
        Region r = where == null ? null : state.regionAt(where[0], where[1]);
        if (r == null && !state.regions().isEmpty()) {
            r = state.regions().get(0);
        }
        return r == null ? state.city() : r.city;
    }

    /** CardCommutesBean: the offers of the user's city and whether a commuting card runs. */
    static Object regionCommutingCard(Request req) {
        State state = req.state();
        Wallet w = WalletRoutes.wallet(req);
        return Json.obj("hasValidCommutingCard", activeCard(state, w.commutingCards) != null,
                "commutingCard", Json.obj("region", Json.obj("city", city(req)),
                        "freeInRegularTime", Json.arr(state.walletCatalog().commutingCardOptions)));
    }

    /**
     * {amount, channel}: a commuting card must cost one of the offers' actualAmount; a season card
     * (from the web page) lasts 90 days at the amount it names.
     */
    static Object buyCommutingCard(Request req, boolean season) {
        State state = req.state();
        User u = req.requireUser();
        Wallet w = state.wallet(u);
        JsonObject body = req.body();
        long amount = Json.amount(body, "amount");
        long days = 90;
        if (!season) {
            JsonObject option = null;
            for (JsonObject o : state.walletCatalog().commutingCardOptions) {
                if (o.get("actualAmount").getAsLong() == amount) {
                    option = o;
                }
            }
            if (option == null) {
                throw HttpError.badRequest("通勤卡金额有误");
            }
            days = option.get("validDuration").getAsLong();
        }
        String regionName = city(req);
        final long validDays = days;
        return WalletRoutes.charge(req, u, season ? "seasonCard" : "commutingCard", Json.string(body, "channel"),
                amount, season ? "季卡" : "通勤卡", true, t -> {
                    JsonObject running = activeCard(state, w.commutingCards);
                    long from = running == null ? state.now() : running.get("expiresAt").getAsLong();
                    w.commutingCards.add(Json.obj("_id", state.nextId("commute"), "name", season ? "季卡" : "通勤卡",
                            "regionName", regionName, "expiresAt", from + validDays * DAY, "ticket", t.id));
                    u.isCommutingCard = true;
                });
    }
}
