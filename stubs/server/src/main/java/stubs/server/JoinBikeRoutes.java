// Part of the stand-in for the app's backend: buying a joint-bike share, its lease-back income, buy-back and withdrawal.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public final class JoinBikeRoutes implements Routes {
    @Override
    public void register(Router router) {
        router.get("/client/v7/account/user/joinBike/order", JoinBikeRoutes::joinOrder);
        router.post("/client/v7/finance/ticket/joinBike", JoinBikeRoutes::createTicket);
        router.get("/client/v7/account/user/joinBike", JoinBikeRoutes::dashboard);
        router.get("/client/v7/finance/ticket/joinBike/order", JoinBikeRoutes::orders);
        router.put("/client/v7/account/wallet/joinBikeAmount/refund", JoinBikeRoutes::buyBack);
        router.get("/client/v7/record/joinBikeIncome", JoinBikeRoutes::incomes);
        router.get("/client/v7/record/joinBikeInviteIncome", JoinBikeRoutes::inviteIncomes);
        router.get("/client/v7/finance/withdrawBill/joinBikeIncome", JoinBikeRoutes::withdrawals);
        router.get("/client/v7/account/wallet/joinBikeIncome", req ->
                Json.obj("joinBikeIncome", req.state().joinBikes().balance(req.requireUser())));
        router.put("/client/v7/account/wallet/joinBikeIncome", JoinBikeRoutes::withdraw);
    }

    /** JoinOrder: the name, ID number and tel the share is bought under; real name first. */
    static Object joinOrder(Request req) {
        User u = req.requireUser();
        if (!u.hasVerified) {
            throw HttpError.badRequest("请先完成实名认证");
        }
        return Json.obj("cert", Json.obj("name", u.certName, "certNo", maskCertNo(u.certNo)), "auth", Json.obj("tel", u.tel));
    }

    static String maskCertNo(String no) {
        return no.length() < 8 ? no : no.substring(0, 4) + "**********" + no.substring(no.length() - 4);
    }

    /** {amount, channel, validDuration}: an unpaid ticket for a share of whole bikes over a term of months. */
    static Object createTicket(Request req) {
        State state = req.state();
        User u = req.requireUser();
        JsonObject body = req.body();
        if (!u.hasVerified) {
            throw HttpError.badRequest("请先完成实名认证");
        }
        long amount = Json.amount(body, "amount");
        if (amount < JoinBikes.BIKE_PRICE || amount % JoinBikes.BIKE_PRICE != 0) {
            throw HttpError.badRequest("加盟金额有误");
        }
        int months;
        try {
            months = Integer.parseInt(Json.string(body, "validDuration"));
        } catch (NumberFormatException e) {
            months = 0;
        }
        if (months <= 0) {
            throw HttpError.badRequest("加盟期限有误");
        }
        int term = months;
        return WalletRoutes.charge(req, u, "joinBike", Json.string(body, "channel"), amount, "加盟购车", false,
                paid -> state.joinBikes().addOrder(u, paid.amount, term));
    }

    /** JoinBikeOrder: yesterday's and all income of the user's bikes, friends' commission, withdrawn. */
    static Object dashboard(Request req) {
        State state = req.state();
        User u = req.requireUser();
        JoinBikes jb = state.joinBikes();
        long today = dayStart(state.now());
        long yesterday = 0;
        long total = 0;
        for (JoinBikes.Income i : jb.incomes(u, false)) {
            total += i.amount;
            if (i.at >= today - 24 * 3600_000L && i.at < today) {
                yesterday += i.amount;
            }
        }
        long inviteIncome = 0;
        Set<String> friends = new HashSet<>();
        for (JoinBikes.Income i : jb.incomes(u, true)) {
            inviteIncome += i.amount;
            friends.add(i.fromUserId);
        }
        return Json.obj(
                "income", Json.obj("yesterday", yesterday, "total", total),
                "invite", Json.obj("userCount", friends.size(), "income", inviteIncome),
                "withdrawTotal", jb.withdrawn(u));
    }

    static long dayStart(long now) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** JoinBikeBean[]: the user's shares, newest first. */
    static Object orders(Request req) {
        JsonArray list = new JsonArray();
        for (JoinBikes.Order o : req.state().joinBikes().orders(req.requireUser())) {
            list.add(Json.obj("amount", o.amount, "stockNumber", o.stockNumber(), "state", o.state,
                    "createdAt", State.isoTime(o.createdAt), "rcJoinBikeId", o.id));
        }
        return list;
    }

    /** {rcJoinBikeId}: the user asks the company to buy a paid share back. */
    static Object buyBack(Request req) {
        User u = req.requireUser();
        JoinBikes jb = req.state().joinBikes();
        jb.orders(u);
        JoinBikes.Order o = jb.order(Json.string(req.body(), "rcJoinBikeId"));
        if (o == null || !o.userId.equals(u.id)) {
            throw HttpError.notFound("订单不存在");
        }
        if (o.state != JoinBikes.PAID) {
            throw HttpError.badRequest("该订单当前不能申请回购");
        }
        o.state = JoinBikes.BUYING_BACK;
        return new JsonObject();
    }

    /** InComeBean: the income of the user's bikes, newest first, and its sum. */
    static Object incomes(Request req) {
        JsonArray list = new JsonArray();
        long total = 0;
        for (JoinBikes.Income i : req.state().joinBikes().incomes(req.requireUser(), false)) {
            list.add(Json.obj("income", i.amount, "createdAt", State.isoTime(i.at)));
            total += i.amount;
        }
        return Json.obj("joinBikeIncomes", list, "totalIncome", total);
    }

    /** MyInvitationBean[]: commission on shares bought by friends the user invited (income as text). */
    static Object inviteIncomes(Request req) {
        State state = req.state();
        JsonArray list = new JsonArray();
        for (JoinBikes.Income i : state.joinBikes().incomes(req.requireUser(), true)) {
            list.add(Json.obj("invitedUser", Json.obj("auth", Json.obj("tel", state.user(i.fromUserId).tel)),
                    "income", String.valueOf(i.amount), "createdAt", State.isoTime(i.at)));
        }
        return list;
    }

    /** BWithDrawBean[]: the user's withdrawals of join-bike income, newest first. */
    static Object withdrawals(Request req) {
        JsonArray list = new JsonArray();
        for (JoinBikes.Withdrawal w : req.state().joinBikes().withdrawals(req.requireUser())) {
            list.add(Json.obj("amount", w.amount, "state", w.state, "channel", w.channel, "createdAt", State.isoTime(w.at)));
        }
        return list;
    }

    /** {amount, channel, authCode}: a withdrawal of join-bike income, pending until paid out. */
    static Object withdraw(Request req) {
        User u = req.requireUser();
        JoinBikes jb = req.state().joinBikes();
        JsonObject body = req.body();
        long amount = Json.amount(body, "amount");
        String channel = Json.string(body, "channel");
        if (amount <= 0) {
            throw HttpError.badRequest("提现金额有误");
        }
        if (amount > jb.balance(u)) {
            throw HttpError.badRequest("可提现金额不足");
        }
        if (!"alipay".equals(channel) && !"wx".equals(channel)) {
            throw HttpError.badRequest("不支持的提现渠道");
        }
        if ("alipay".equals(channel) && Json.string(body, "authCode").isEmpty()) {
            throw HttpError.badRequest("请先授权支付宝");
        }
        jb.withdraw(u, amount, channel);
        return new JsonObject();
    }
}
