// Part of the stand-in for the app's backend: invite friends, their rewards, the rebate ranking and SMS invites.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public final class InviteRoutes implements Routes {
    static final String SHARE_PAGE = "https://rideapp.example/shareRebateApp/home/index.html";
    static final String RULE_PAGE = "https://rideapp.example/shareRebateRule/index.html";

    @Override
    public void register(Router router) {
        router.get("/client/v5/account/user/share", InviteRoutes::shareInfo);
        router.post("/client/v5/account/user/share", req -> {
            req.requireUser();
            return new JsonObject();
        });
        router.get("/client/v7/record/rebate/rankList", InviteRoutes::rankList);
        router.get("/client/v7/record/rebate/invitedBy", InviteRoutes::invitedBy);
        router.put("/client/v7/record/rebate/unInvited", InviteRoutes::unInvited);
        router.put("/client/v7/account/user/sendSMS", InviteRoutes::sendSms);
    }

    /** ShareInfoBean: the user's invited friends, the coupons each earned the user and the share card. */
    static Object shareInfo(Request req) {
        User u = req.requireUser();
        Invites invites = req.state().invites();
        List<User> friends = invites.friendsOf(u);
        int granted = 0;
        long grantedAmount = 0;
        long predicted = 0;
        JsonArray friendList = new JsonArray();
        for (User f : friends) {
            boolean rode = f.mileage > 0;
            friendList.add(Json.obj("avator", f.avator, "nickname", f.nickname, "userAward", Json.arr(
                    Json.obj("granted", f.hasVerified, "discountType", 3, "couponAmount", Invites.CERT_AWARD),
                    Json.obj("granted", rode, "discountType", 2, "couponAmount", Invites.RIDE_AWARD))));
            granted += (f.hasVerified ? 1 : 0) + (rode ? 1 : 0);
            grantedAmount += (f.hasVerified ? Invites.CERT_AWARD : 0) + (rode ? Invites.RIDE_AWARD : 0);
            predicted += (f.hasVerified ? 0 : Invites.CERT_AWARD) + (rode ? 0 : Invites.RIDE_AWARD);
        }
        String region = u.location == null ? "" : regionId(req.state(), u.location);
        return Json.obj(
                "shareUsers", friends.size(),
                "couponCount", granted,
                "couponAmount", grantedAmount,
                "couponPredictAmount", predicted,
                "friendList", friendList,
                "title", "邀请好友骑电单车",
                "content", "好友注册并完成实名认证、首次骑行，你可获得骑行券",
                "image", "",
                "link", SHARE_PAGE + "?region=" + region + "&user=" + u.id,
                "shareQRCode", "",
                "src", "",
                "bgSrc", "",
                "activityRule", RULE_PAGE);
    }

    static String regionId(State state, double[] lngLat) {
        Region r = state.regionAt(lngLat[0], lngLat[1]);
        return r == null ? "" : r.id;
    }

    /**
     * InvestShareBean: inviters ranked by the rebate their friends earned them, this month's time
     * left, and the latest rebates.
     */
    static Object rankList(Request req) {
        State state = req.state();
        User u = req.requireUser();
        Invites invites = state.invites();
        List<User> ranked = new ArrayList<>();
        for (User x : state.users()) {
            if (!invites.friendsOf(x).isEmpty()) {
                ranked.add(x);
            }
        }
        ranked.sort((a, b) -> {
            int c = Long.compare(invites.rebateTotal(b.id, null), invites.rebateTotal(a.id, null));
            return c != 0 ? c : Integer.compare(invites.friendsOf(b).size(), invites.friendsOf(a).size());
        });
        JsonArray rankList = new JsonArray();
        for (User x : ranked.subList(0, Math.min(10, ranked.size()))) {
            rankList.add(Json.obj(
                    "user", Json.obj("profile", Json.obj("nickname", x.nickname), "auth", Json.obj("tel", User.maskTel(x.tel))),
                    "rebateAmount", invites.rebateTotal(x.id, null),
                    "invitedCount", invites.friendsOf(x).size()));
        }
        List<Invites.Rebate> rebates = invites.rebates();
        JsonArray latest = new JsonArray();
        for (int i = rebates.size() - 1; i >= 0 && latest.size() < 10; i--) {
            User earner = state.user(rebates.get(i).userId);
            latest.add(Json.obj("tel", User.maskTel(earner.tel), "amount", rebates.get(i).amount));
        }
        return Json.obj(
                "ranking", ranked.indexOf(u),
                "invitedCount", invites.friendsOf(u).size(),
                "invitedRebate", invites.rebateTotal(u.id, null),
                "rankList", rankList,
                "residueTime", monthEnd(state.now()) - state.now(),
                "latestRecords", latest);
    }

    static long monthEnd(long now) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        c.setTimeInMillis(now);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MONTH, 1);
        return c.getTimeInMillis();
    }

    /** InvestFriendBean[]: the friends the user invited and the rebate each has earned the user. */
    static Object invitedBy(Request req) {
        User u = req.requireUser();
        Invites invites = req.state().invites();
        JsonArray list = new JsonArray();
        for (User f : invites.friendsOf(u)) {
            list.add(Json.obj("_id", f.id, "nickname", f.nickname, "avator", f.avator, "tel", User.maskTel(f.tel),
                    "rebateAmount", invites.rebateTotal(u.id, f.id), "level", 1));
        }
        return list;
    }

    /** {tels:[{name, tel}]} from the address book: those not signed up and not yet sent an invite. */
    static Object unInvited(Request req) {
        State state = req.state();
        User u = req.requireUser();
        JsonElement tels = req.body().get("tels");
        if (tels == null || !tels.isJsonArray()) {
            throw HttpError.badRequest("通讯录数据有误");
        }
        Set<String> sent = state.invites().smsSent(u);
        JsonArray list = new JsonArray();
        for (JsonElement e : tels.getAsJsonArray()) {
            JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            String tel = o.has("tel") ? o.get("tel").getAsString() : "";
            if (isTel(tel) && state.userByTel(tel) == null && !sent.contains(tel)) {
                list.add(Json.obj("name", o.has("name") ? o.get("name").getAsString() : "", "tel", tel));
            }
        }
        return list;
    }

    /** {type, tels:[..]}: an invite SMS to each tel. */
    static Object sendSms(Request req) {
        State state = req.state();
        User u = req.requireUser();
        JsonElement tels = req.body().get("tels");
        List<String> list = new ArrayList<>();
        if (tels != null && tels.isJsonArray()) {
            for (JsonElement e : tels.getAsJsonArray()) {
                list.add(e.getAsString());
            }
        }
        if (list.isEmpty()) {
            throw HttpError.badRequest("请选择要邀请的好友");
        }
        for (String tel : list) {
            if (!isTel(tel)) {
                throw HttpError.badRequest("手机号格式有误: " + tel);
            }
            if (state.userByTel(tel) != null) {
                throw HttpError.badRequest("该好友已注册，无需邀请");
            }
        }
        state.invites().recordSms(u, list);
        MangoServer.log("invite SMS from " + u.id + " to " + list);
        return new JsonObject();
    }

    static boolean isTel(String tel) {
        return tel != null && tel.matches("1\\d{10}");
    }
}
