// Part of the stand-in for the app's backend: wallet, bills, recharge, payment tickets and red packets.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Money is in fen. Charges for "alipay" answer an order string, for "wx" a WeChat pay map; those
 * tickets stay unpaid (nothing is paid without the payment apps) until a test calls
 * State.confirmPayment or setProviderPays, and the app's next poll of GET client/v1/finance/ticket/{id} settles them.
 * A charge from the balance ("balance") is paid at once. Other jobs create tickets with
 * charge(...) below so the one poll route serves them.
 */
public final class WalletRoutes implements Routes {
    static final long DAY = 24L * 3600 * 1000;

    @Override
    public void register(Router router) {
        router.get("/client/v7/account/wallet", WalletRoutes::myWallet);
        router.get("/client/v5/account/wallet", req -> walletNew(req.state(), req.requireUser()));
        router.get("/client/v7/account/wallet/mangoBalance/recharge", WalletRoutes::gbRecharge);
        router.put("/client/v7/account/wallet/balance/transformMangoBalance", WalletRoutes::transformMangoBalance);

        router.get("/client/v7/finance/balanceBill/consume", req -> bills(req, "consume"));
        router.get("/client/v4/finance.balanceBill/consume", req -> bills(req, "consume"));
        router.get("/client/v4/finance.balanceBill/recharge", req -> bills(req, "recharge"));
        router.get("/client/v7/finance/balanceBill/balanceRecharge", req -> bills(req, "recharge"));
        router.get("/client/v7/finance/balanceBill/mangobalanceRecharge", req -> bills(req, "mangoRecharge"));
        router.get("/client/v4/finance.depositBill", req -> bills(req, "deposit"));
        router.get("/client/v7/record/redPacketBalance", req -> page(req, wallet(req).giftBills));
        router.get("/client/v7/finance/mangoCoinBill", req -> page(req, wallet(req).mangoCoinBills));
        router.get("/client/v7/finance/balanceWithdraw", WalletRoutes::withdrawBills);

        router.post("/client/v5/finance/ticket/balance", req -> rechargeBalance(req, true));
        router.post("/client/v7/finance/ticket/balance", req -> rechargeBalance(req, false));
        router.post("/client/v7/finance/ticket/mangoBalance", WalletRoutes::rechargeMangoBalance);
        router.post("/client/v7/finance/ticket/balance/rechargeFreeDeposit", req -> rechargeFreeDeposit(req, false));
        router.post("/client/v7/finance/ticket/mangoBalance/rechargeFreeDeposit", req -> rechargeFreeDeposit(req, true));
        router.get("/client/v1/finance/ticket/{id}", WalletRoutes::pollTicket);
        router.get("/client/v7/account/rechargeCoupon/available", WalletRoutes::rechargeCoupons);

        router.get("/client/v7/record/rebate", WalletRoutes::rebate);
        router.put("/client/v7/account/wallet/balance", WalletRoutes::transferRedPacket);
        router.get("/client/v7/account/user/alipayAuth", WalletRoutes::alipayAuth);
        router.put("/client/v7/account/wallet/withdraw", WalletRoutes::withdraw);
    }

    // ---- wallet pages

    static Wallet wallet(Request req) {
        return req.state().wallet(req.requireUser());
    }

    /** Client show state: 0 no deposit, 1 paid, 3 refunding, 6 frozen, 9 recharge-free-deposit. */
    static int clientShowState(State state, User u, Wallet w) {
        if (u.depositState == 0) {
            return w.freeDepositUntil > state.now() ? 9 : 0;
        }
        return u.depositState == 2 ? 6 : u.depositState == 3 ? 3 : 1;
    }

    static JsonObject vipInfo(User u) {
        return Json.obj("currentQuarterGrade", u.vipGrade, "currentDiscount",
                u.vipGrade == 0 ? 10 : 10 - u.vipGrade);
    }

    static boolean hasRechargeCoupon(State state, Wallet w) {
        for (JsonObject c : w.rechargeCoupons) {
            if (!c.get("used").getAsBoolean() && c.get("expiresAt").getAsLong() > state.now()) {
                return true;
            }
        }
        return false;
    }

    static Object myWallet(Request req) {
        User u = req.requireUser();
        Wallet w = req.state().wallet(u);
        return Json.obj("clientShowState", clientShowState(req.state(), u, w), "vipInfo", vipInfo(u),
                "balance", u.balance, "mangoBalance", u.mangoBalance, "withInfoAmount", w.withInfoAmount,
                "redPacketBalance", u.redPacketBalance);
    }

    /** WalletNew (client/v5/account/wallet and the deposit-refund answers); a refund whose day has come is paid out first. */
    static JsonObject walletNew(State state, User u) {
        state.settleRefund(u);
        Wallet w = state.wallet(u);
        WalletCatalog c = state.walletCatalog();
        int couponCount = 0;
        long couponAmount = 0;
        for (JsonObject coupon : w.coupons) {
            if (coupon.get("state").getAsInt() == 0) {
                couponCount++;
                couponAmount += coupon.get("amount").getAsLong();
            }
        }
        return Json.obj(
                "balance", u.balance,
                "regionDepositAmount", u.depositAmount,
                "redPacketBalance", u.redPacketBalance,
                "clientShowState", clientShowState(state, u, w),
                "hasRechargeCoupon", hasRechargeCoupon(state, w),
                "deposit", Json.obj("state", u.depositState, "amount", u.depositAmount, "ticket", depositTicket(u)),
                "withInfo", Json.obj("amount", w.withInfoAmount),
                "couponInfo", Json.obj("couponCount", couponCount, "couponAmount", couponAmount),
                "vipInfo", vipInfo(u),
                "rechargeFreeDeposit", Json.arr(c.rechargeFreeDeposits),
                "rechargeDiscount", Json.obj("enableOtherAmount", true,
                        "rechargeAmount", Json.arr(c.rechargeAmounts), "rechargeBanner", Json.obj()),
                "mangoCoinInfo", Json.obj("count", u.mangoBalance));
    }

    static JsonObject depositTicket(User u) {
        return u.depositTicketId.isEmpty() ? null : Json.obj("_id", u.depositTicketId, "amount", u.depositAmount,
                "channel", u.depositChannel, "rejectReason", u.rejectReason,
                "refund", u.depositState == 3 ? Json.obj("willProcessAt", State.isoTime(u.refundAt)) : null);
    }

    static Object gbRecharge(Request req) {
        State state = req.state();
        User u = req.requireUser();
        WalletCatalog c = state.walletCatalog();
        return Json.obj("balance", u.balance, "rechargeBanner", Json.obj(),
                "rechargeAmount", Json.arr(c.rechargeAmounts),
                "rechargeFreeDeposit", Json.arr(c.rechargeFreeDeposits),
                "transformMangoBalanceLimit", c.transformMangoBalanceLimit,
                "hasRechargeCoupon", hasRechargeCoupon(state, state.wallet(u)));
    }

    /** {amount}: balance → mango coins, at most transformMangoBalanceLimit times in 7 days. */
    static Object transformMangoBalance(Request req) {
        State state = req.state();
        User u = req.requireUser();
        Wallet w = state.wallet(u);
        long amount = Json.amount(req.body(), "amount");
        if (amount <= 0) {
            throw HttpError.badRequest("转换金额有误");
        }
        if (amount > u.balance) {
            throw HttpError.badRequest("余额不足");
        }
        int recent = 0;
        for (JsonObject bill : w.balanceBills) {
            if (bill.get("signal").getAsInt() == 18 && bill.get("at").getAsLong() > state.now() - 7 * DAY) {
                recent++;
            }
        }
        if (recent >= state.walletCatalog().transformMangoBalanceLimit) {
            throw HttpError.badRequest("本周转换次数已用完");
        }
        u.balance -= amount;
        u.mangoBalance += amount;
        addBill(state, w, "recharge", 18, amount, "");
        addMangoCoinBill(state, w, "余额转果币", amount);
        return Json.obj();
    }

    // ---- bills

    static void addBill(State state, Wallet w, String category, int signal, long amount, String channel) {
        long now = state.now();
        w.balanceBills.add(Json.obj("_id", state.nextId("bill"), "category", category,
                "type", "deposit".equals(category) ? signal : 0, "signal", signal, "amount", amount,
                "createdAt", State.isoTime(now), "at", now, "ticket", Json.obj("channel", channel)));
    }

    static void addGiftBill(State state, Wallet w, User u, String name, int type, long amount) {
        w.giftBills.add(Json.obj("_id", state.nextId("gift"), "name", name, "user", u.id,
                "createdAt", State.isoTime(state.now()), "order", "", "stock", "", "type", type, "amount", amount));
    }

    static void addMangoCoinBill(State state, Wallet w, String signal, long amount) {
        w.mangoCoinBills.add(Json.obj("_id", state.nextId("coin"), "signal", signal, "amount", amount,
                "createdAt", State.isoTime(state.now())));
    }

    /** Bills of a category; "mangoRecharge" is the recharge bills that went to mango coins (果币充值, 余额转果币). */
    static Object bills(Request req, String category) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject b : wallet(req).balanceBills) {
            int signal = b.get("signal").getAsInt();
            boolean mango = signal == 11 || signal == 18;
            String c = b.get("category").getAsString();
            if ("mangoRecharge".equals(category) ? "recharge".equals(c) && mango : c.equals(category)) {
                found.add(b);
            }
        }
        return page(req, found);
    }

    /**
     * Newest first unless sort is {"_id":1}; then skip and limit (limit 0 or absent = all).
     */
    static JsonArray page(Request req, List<JsonObject> items) {
        List<JsonObject> list = new ArrayList<>(items);
        JsonElement sort = req.queryJson("sort");
        boolean ascending = sort != null && sort.isJsonObject() && sort.getAsJsonObject().has("_id")
                && sort.getAsJsonObject().get("_id").getAsInt() > 0;
        if (!ascending) {
            Collections.reverse(list);
        }
        int from = Math.max(0, req.queryInt("skip", 0));
        int limit = req.queryInt("limit", 0);
        int to = limit > 0 ? Math.min(list.size(), from + limit) : list.size();
        JsonArray out = new JsonArray();
        for (int i = from; i < to; i++) {
            out.add(list.get(i).deepCopy());
        }
        return out;
    }

    /** YetxBean / WithdrawRecordBean, the state as text. */
    static Object withdrawBills(Request req) {
        JsonArray out = new JsonArray();
        for (JsonElement e : page(req, wallet(req).withdraws)) {
            JsonObject o = e.getAsJsonObject();
            int st = o.get("state").getAsInt();
            o.addProperty("state", st == 1 ? "提现成功" : st == 2 ? "提现失败" : "提现中");
            out.add(o);
        }
        return out;
    }

    // ---- charges

    /**
     * A ticket for the request's channel: paid at once from the balance when allowBalance and the
     * channel is "balance" (refused when the balance is short), else an Alipay order string or a
     * WeChat pay map for the app to hand to the SDK. Answers TicketCharge.
     */
    public static JsonObject charge(Request req, User u, String kind, String channel, long amount, String subject,
                                    boolean allowBalance, Consumer<Ticket> onPaid) {
        State state = req.state();
        if (amount <= 0) {
            throw HttpError.badRequest("支付金额有误");
        }
        if ("balance".equals(channel) && allowBalance) {
            if (u.balance < amount) {
                throw HttpError.badRequest("余额不足，请先充值");
            }
            Ticket t = state.createTicket(u, kind, channel, amount, ticket -> {
                u.balance -= ticket.amount;
                addBill(state, state.wallet(u), "consume", 10, ticket.amount, "balance");
                onPaid.accept(ticket);
            });
            state.settle(t);
            return t.toCharge("");
        }
        if (!"alipay".equals(channel) && !"wx".equals(channel)) {
            throw HttpError.badRequest("不支持的支付方式");
        }
        Ticket t = state.createTicket(u, kind, channel, amount, onPaid);
        String yuan = String.format("%.2f", amount / 100.0);
        if ("alipay".equals(channel)) {
            // The order string ends in a fixed sign, where Alipay expects a signature over all the
            // parameters made with the merchant's private key, so the Alipay SDK cannot complete
            // payment with it and the ticket settles only through the test hooks.
            return t.toCharge("app_id=YOUR_ALIPAY_APP_ID&method=alipay.trade.app.pay&charset=utf-8"
                    + "&biz_content={\"out_trade_no\":\"" + t.id + "\",\"total_amount\":\"" + yuan
                    + "\",\"subject\":\"" + subject + "\"}&sign=YOUR_SIGN");
        }
        String nonce = State.md5(t.id + t.createdAt).substring(0, 16);
        // The sign here is an MD5 of just the ticket id and nonce, where WeChat Pay expects a
        // signature over the sorted pay fields keyed with the merchant's API key, so the WeChat
        // SDK will not accept this map.
        return t.toCharge(Json.obj("appid", "YOUR_WX_APP_ID", "partnerid", "YOUR_WX_PARTNER_ID",
                "prepayid", "prepay-" + t.id, "noncestr", nonce, "timestamp", String.valueOf(t.createdAt / 1000),
                "package", "Sign=WXPay", "sign", State.md5(t.id + nonce).toUpperCase()));
    }

    static JsonObject preset(State state, String id) {
        for (JsonObject p : state.walletCatalog().rechargeAmounts) {
            if (p.get("_id").getAsString().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * {amount, channel, rechargeCouponId?, rechargePresentId?}: a cash-balance recharge. A preset id
     * must name an enabled preset of that amount, which adds its present to the gift balance; a
     * recharge coupon must be the user's, unused, unexpired and within the amount, and adds its value
     * to the gift balance.
     */
    static Object rechargeBalance(Request req, boolean withExtras) {
        State state = req.state();
        User u = req.requireUser();
        Wallet w = state.wallet(u);
        JsonObject body = req.body();
        long amount = Json.amount(body, "amount");
        long present = 0;
        JsonObject coupon = null;
        if (withExtras) {
            String presetId = Json.string(body, "rechargePresentId");
            if (!presetId.isEmpty()) {
                JsonObject p = preset(state, presetId);
                if (p == null || !p.get("enable").getAsBoolean() || p.get("amount").getAsLong() != amount) {
                    throw HttpError.badRequest("充值档位不存在");
                }
                present = p.get("rechargePresent").getAsLong();
            }
            coupon = usableRechargeCoupon(state, w, Json.string(body, "rechargeCouponId"), amount);
        }
        final long gift = present;
        final JsonObject usedCoupon = coupon;
        String channel = Json.string(body, "channel");
        return charge(req, u, "balance", channel, amount, "余额充值", false, t -> {
            u.balance += t.amount;
            addBill(state, w, "recharge", 17, t.amount, t.channel);
            if (gift > 0) {
                u.redPacketBalance += gift;
                addGiftBill(state, w, u, "充值赠送", 0, gift);
            }
            if (usedCoupon != null) {
                usedCoupon.addProperty("used", true);
                long value = usedCoupon.get("originalAmount").getAsLong();
                u.redPacketBalance += value;
                addGiftBill(state, w, u, usedCoupon.get("name").getAsString(), 0, value);
            }
        });
    }

    static JsonObject usableRechargeCoupon(State state, Wallet w, String id, long amount) {
        if (id.isEmpty()) {
            return null;
        }
        for (JsonObject c : w.rechargeCoupons) {
            if (c.get("_id").getAsString().equals(id)) {
                if (c.get("used").getAsBoolean() || c.get("expiresAt").getAsLong() <= state.now()
                        || amount < c.get("validAmount").getAsLong()) {
                    throw HttpError.badRequest("充返券不可用");
                }
                return c;
            }
        }
        throw HttpError.badRequest("充返券不存在");
    }

    /** {amount, channel, rechargeCouponId, rechargePresentId}: mango coins; a preset adds its present in coins. */
    static Object rechargeMangoBalance(Request req) {
        State state = req.state();
        User u = req.requireUser();
        Wallet w = state.wallet(u);
        JsonObject body = req.body();
        long amount = Json.amount(body, "amount");
        long present = 0;
        String presetId = Json.string(body, "rechargePresentId");
        if (!presetId.isEmpty()) {
            JsonObject p = preset(state, presetId);
            if (p == null || !p.get("enable").getAsBoolean() || p.get("amount").getAsLong() != amount) {
                throw HttpError.badRequest("充值档位不存在");
            }
            present = p.get("rechargePresent").getAsLong();
        }
        JsonObject coupon = usableRechargeCoupon(state, w, Json.string(body, "rechargeCouponId"), amount);
        final long gift = present;
        return charge(req, u, "mangoBalance", Json.string(body, "channel"), amount, "果币充值", false, t -> {
            u.mangoBalance += t.amount + gift;
            addBill(state, w, "recharge", 11, t.amount, t.channel);
            addMangoCoinBill(state, w, "果币充值", t.amount + gift);
            if (coupon != null) {
                coupon.addProperty("used", true);
                long value = coupon.get("originalAmount").getAsLong();
                u.redPacketBalance += value;
                addGiftBill(state, w, u, coupon.get("name").getAsString(), 0, value);
            }
        });
    }

    /** {amount, channel}: the amount must be one of the free-deposit recharges; paying also waives the deposit. */
    static Object rechargeFreeDeposit(Request req, boolean mango) {
        State state = req.state();
        User u = req.requireUser();
        Wallet w = state.wallet(u);
        JsonObject body = req.body();
        long amount = Json.amount(body, "amount");
        JsonObject option = null;
        for (JsonObject o : state.walletCatalog().rechargeFreeDeposits) {
            if (o.get("amount").getAsLong() == amount) {
                option = o;
            }
        }
        if (option == null) {
            throw HttpError.badRequest("免押充值金额有误");
        }
        final long days = option.get("validDuration").getAsLong();
        return charge(req, u, mango ? "mangoBalance" : "balance", Json.string(body, "channel"), amount, "充值免押", false, t -> {
            if (mango) {
                u.mangoBalance += t.amount;
                addMangoCoinBill(state, w, "充值免押", t.amount);
            } else {
                u.balance += t.amount;
            }
            addBill(state, w, "recharge", mango ? 11 : 17, t.amount, t.channel);
            w.freeDepositUntil = Math.max(w.freeDepositUntil, state.now()) + days * DAY;
        });
    }

    /** TicketCharge; an unpaid ticket the provider confirmed is settled now. */
    static Object pollTicket(Request req) {
        State state = req.state();
        User u = req.requireUser();
        Ticket t = state.ticket(req.param("id"));
        if (t == null || !t.userId.equals(u.id)) {
            throw HttpError.notFound("订单不存在");
        }
        if (!t.paid && (t.confirmed || state.providerPays())) {
            state.settle(t);
        }
        return t.toCharge(null);
    }

    /** CouponBean[]: the user's unused, unexpired recharge coupons; available when the amount reaches validAmount. */
    static Object rechargeCoupons(Request req) {
        State state = req.state();
        Wallet w = wallet(req);
        double amount = req.queryDouble("rechargeAmount", 0);
        JsonArray out = new JsonArray();
        for (JsonObject c : w.rechargeCoupons) {
            if (c.get("used").getAsBoolean() || c.get("expiresAt").getAsLong() <= state.now()) {
                continue;
            }
            JsonObject o = c.deepCopy();
            o.remove("used");
            o.remove("expiresAt");
            o.addProperty("available", amount >= c.get("validAmount").getAsDouble());
            out.add(o);
        }
        return out;
    }

    // ---- red packets

    /** RedpacketRecordBean; type 1 rebates, 2 withdrawals, 3 transfers (all lists are sent). */
    static Object rebate(Request req) {
        User u = req.requireUser();
        Wallet w = req.state().wallet(u);
        List<JsonObject> rebates = new ArrayList<>(w.rebates);
        List<JsonObject> withdraws = new ArrayList<>(w.withdraws);
        List<JsonObject> transforms = new ArrayList<>(w.transforms);
        Collections.reverse(rebates);
        Collections.reverse(withdraws);
        Collections.reverse(transforms);
        boolean alipay = false;
        for (JsonObject d : w.withdraws) {
            alipay |= "alipay".equals(d.get("channel").getAsString());
        }
        return Json.obj("wx", false, "alipay", alipay, "withInfoAmount", w.withInfoAmount,
                "rebateLimit", 0, "balance", u.balance, "rebateRecords", Json.arr(rebates),
                "withdrawRecords", Json.arr(withdraws), "transformRecords", Json.arr(transforms));
    }

    /** {amount}: red-packet cash → the cash balance. */
    static Object transferRedPacket(Request req) {
        State state = req.state();
        User u = req.requireUser();
        Wallet w = state.wallet(u);
        long amount = Json.amount(req.body(), "amount");
        if (amount <= 0) {
            throw HttpError.badRequest("转账金额有误");
        }
        if (amount > w.withInfoAmount) {
            throw HttpError.badRequest("红包余额不足");
        }
        w.withInfoAmount -= amount;
        u.balance += amount;
        w.transforms.add(Json.obj("_id", state.nextId("transform"), "amount", amount,
                "createdAt", State.isoTime(state.now())));
        addBill(state, w, "recharge", 1, amount, "");
        return Json.obj();
    }

    /** AliAuthBean: the authInfo string the app hands to Alipay's AuthTask. */
    static Object alipayAuth(Request req) {
        User u = req.requireUser();
        // The authInfo carries a fixed sign instead of one made over the parameters with the
        // merchant's private key, so Alipay's AuthTask cannot finish with it.
        return Json.obj("url", "apiname=com.alipay.account.auth&app_id=YOUR_ALIPAY_APP_ID&auth_type=AUTHACCOUNT"
                + "&biz_type=openservice&method=alipay.open.auth.sdk.code.get&product_id=APP_FAST_LOGIN"
                + "&scope=kuaijie&target_id=" + u.id + "-" + req.state().now() + "&sign=YOUR_SIGN");
    }

    /** {amount, channel, authCode}: red-packet cash out to Alipay; the record stays 提现中. */
    static Object withdraw(Request req) {
        State state = req.state();
        User u = req.requireUser();
        Wallet w = state.wallet(u);
        JsonObject body = req.body();
        long amount = Json.amount(body, "amount");
        if (!"alipay".equals(Json.string(body, "channel"))) {
            throw HttpError.badRequest("仅支持提现到支付宝");
        }
        if (Json.string(body, "authCode").isEmpty()) {
            throw HttpError.badRequest("请先完成支付宝授权");
        }
        if (amount <= 0) {
            throw HttpError.badRequest("提现金额有误");
        }
        if (amount > w.withInfoAmount) {
            throw HttpError.badRequest("可提现金额不足");
        }
        w.withInfoAmount -= amount;
        w.withdraws.add(Json.obj("_id", state.nextId("withdraw"), "amount", amount,
                "createdAt", State.isoTime(state.now()), "state", 0, "channel", "alipay"));
        return Json.obj();
    }
}
