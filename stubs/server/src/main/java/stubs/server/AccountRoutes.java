// Part of the stand-in for the app's backend: sign-in, registration, passwords, real name, the deposit.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class AccountRoutes implements Routes {
    @Override
    public void register(Router router) {
        router.get("/client/v5/account/user/password", AccountRoutes::passwordState);
        router.post("/client/v1/account/verify", AccountRoutes::sendCode);
        router.post("/client/v5/account/token", AccountRoutes::createToken);
        router.put("/client/v1/account/token", AccountRoutes::refreshToken);
        router.delete("/client/v1/account/token", AccountRoutes::deleteToken);
        router.post("/client/v7/account/push", AccountRoutes::registerPush);
        router.post("/client/v2/account/user/cert", AccountRoutes::submitCert);
        router.get("/client/v1/account/user", req -> req.requireUser().toAccount());
        router.post("/client/v2/finance/ticket/deposit", AccountRoutes::createDeposit);
        router.get("/client/v1/setting/refundReason", req -> Json.arr(req.state().refundReasons()));
        router.put("/client/v2/account/wallet/depositRefund", AccountRoutes::depositRefund);
        router.put("/client/v2/account/wallet/cancelDepositRefund", AccountRoutes::cancelDepositRefund);
    }

    /** SetPassWordBean: 0 registered with a password, 1 registered without, 2 not registered. */
    static Object passwordState(Request req) {
        String tel = requireTel(req.query("tel"));
        User u = req.state().userByTel(tel);
        // The nested choice gives 2 when no user has the phone, and otherwise 0 or 1 depending on
        // hasPassword().
        return Json.obj("state", u == null ? 2 : u.hasPassword() ? 0 : 1);
    }

    /** {tel, type 0 SMS / 1 voice}: a new code for the phone, shown in the server log. */
    static Object sendCode(Request req) {
        JsonObject body = req.body();
        String tel = requireTel(Json.string(body, "tel"));
        String type = Json.string(body, "type");
        // Only the exact strings "0" and "1" pass, and the code is issued the same way for both.
        if (!"0".equals(type) && !"1".equals(type)) {
            throw HttpError.badRequest("验证方式不正确");
        }
        req.state().issueCode(tel);
        return new JsonObject();
    }

    /**
     * BodyCreateToken. With wxOpenId/qqOpenId: the bound account (succeed false when none), or with
     * tel + code the phone is bound to it. Otherwise by type: "0" SMS code (a new phone is
     * registered), "1" password, or with a code register, "2" set the password with a code.
     */
    static Object createToken(Request req) {
        State state = req.state();
        JsonObject body = req.body();
        String tel = Json.string(body, "tel");
        String code = Json.string(body, "code");
        String password = Json.string(body, "password");
        String wx = Json.string(body, "wxOpenId");
        String qq = Json.string(body, "qqOpenId");
        // Either open id sends the request down the third-party path, whatever type says.
        if (!wx.isEmpty() || !qq.isEmpty()) {
            return thirdParty(req, tel, code, wx, qq);
        }
        String type = Json.string(body, "type");
        requireTel(tel);
        User u = state.userByTel(tel);
        // A missing type counts as "0", sign-in by SMS code.
        switch (type.isEmpty() ? "0" : type) {
            case "0":
                // The code is consumed before any user is created, so a phone is registered only
                // once useCode has returned.
                state.useCode(tel, requireCode(code));
                if (u == null) {
                    u = state.createUser(tel, null);
                }
                return token(state, u);
            case "1":
                requirePassword(password);
                // A password together with a code means registration, and a phone that already has
                // a user is refused.
                if (!code.isEmpty()) {
                    if (u != null) {
                        throw HttpError.badRequest("该手机号已注册，请直接登录");
                    }
                    state.useCode(tel, code);
                    u = state.createUser(tel, null);
                    // The MD5 is stored in lowercase, so one sent in upper- or mixed-case hex is
                    // kept in a single form.
                    u.passwordMd5 = password.toLowerCase();
                    return token(state, u);
                }
                if (u == null) {
                    throw HttpError.badRequest("该手机号未注册");
                }
                // Users created by SMS sign-in have no password until type "2" or registration
                // with a password sets one.
                if (!u.hasPassword()) {
                    throw HttpError.badRequest("您还未设置密码，请使用验证码登录");
                }
                if (!u.checkPasswordMd5(password)) {
                    throw HttpError.badRequest("手机号或密码错误");
                }
                return token(state, u);
            case "2":
                requirePassword(password);
                // The phone is checked before useCode runs, so no code is consumed for an
                // unregistered phone; the old password is not asked for.
                if (u == null) {
                    throw HttpError.badRequest("该手机号未注册");
                }
                state.useCode(tel, requireCode(code));
                u.passwordMd5 = password.toLowerCase();
                return token(state, u);
            default:
                throw HttpError.badRequest("不支持的登录方式");
        }
    }

    private static Object thirdParty(Request req, String tel, String code, String wx, String qq) {
        State state = req.state();
        User bound = null;
        // Matches on either id, and when several users match, the last one in users() order is
        // kept.
        for (User u : state.users()) {
            if ((!wx.isEmpty() && wx.equals(u.wxOpenId)) || (!qq.isEmpty() && qq.equals(u.qqOpenId))) {
                bound = u;
            }
        }
        // With neither phone nor code this is only a lookup: succeed false and an empty jwt tell
        // the app that the id is not bound yet.
        if (tel.isEmpty() && code.isEmpty()) {
            return bound == null ? Json.obj("succeed", false, "jwt", "") : token(state, bound);
        }
        requireTel(tel);
        state.useCode(tel, requireCode(code));
        User u = state.userByTel(tel);
        // An id already bound to another user cannot be moved; the message names QQ only when no
        // WeChat id was sent.
        if (bound != null && u != bound) {
            throw HttpError.badRequest(wx.isEmpty() ? "该QQ已绑定其他手机号" : "该微信已绑定其他手机号");
        }
        if (u == null) {
            u = state.createUser(tel, null);
        }
        // When both ids are sent, only the WeChat one is bound. Re-sending the id already bound is
        // accepted, while a different one is refused.
        if (!wx.isEmpty()) {
            if (!u.wxOpenId.isEmpty() && !u.wxOpenId.equals(wx)) {
                throw HttpError.badRequest("该手机号已绑定其他微信");
            }
            u.wxOpenId = wx;
        } else {
            if (!u.qqOpenId.isEmpty() && !u.qqOpenId.equals(qq)) {
                throw HttpError.badRequest("该手机号已绑定其他QQ");
            }
            u.qqOpenId = qq;
        }
        JsonElement profile = req.body().get("profile");
        // The profile only fills an empty avatar or gender and never overwrites one.
        if (profile != null && profile.isJsonObject()) {
            String avator = Json.string(profile.getAsJsonObject(), "avator");
            String gender = Json.string(profile.getAsJsonObject(), "gender");
            if (u.avator.isEmpty() && !avator.isEmpty()) {
                u.avator = avator;
            }
            if (u.gender.isEmpty() && !gender.isEmpty()) {
                u.gender = gender;
            }
        }
        return token(state, u);
    }

    /** A new token for the session's user in place of the one sent. */
    static Object refreshToken(Request req) {
        User u = req.requireUser();
        // requireUser runs first, so the user is resolved from the sent token before that token is
        // revoked.
        req.state().revokeToken(req.token());
        return token(req.state(), u);
    }

    static Object deleteToken(Request req) {
        User u = req.requireUser();
        req.state().revokeToken(req.token());
        MangoServer.log("token revoked for " + u.id);
        return new JsonObject();
    }

    static Object registerPush(Request req) {
        User u = req.requireUser();
        String id = Json.string(req.body(), "jPushRegistrationId");
        if (id.isEmpty()) {
            throw HttpError.badRequest("推送注册ID为空");
        }
        u.pushId = id;
        return new JsonObject();
    }

    /** {certNo, certType 0 (ID card), name}: an 18-character ID number with a right check digit. */
    static Object submitCert(Request req) {
        User u = req.requireUser();
        JsonObject body = req.body();
        // Uppercased so that a lowercase x as the check digit matches the X in idNumberValid.
        String certNo = Json.string(body, "certNo").toUpperCase();
        String name = Json.string(body, "name");
        if (u.hasVerified) {
            throw HttpError.badRequest("您已完成实名认证");
        }
        if (!"0".equals(Json.string(body, "certType"))) {
            throw HttpError.badRequest("不支持的证件类型");
        }
        // Two to twenty characters, each a CJK ideograph from U+4E00 to U+9FA5 or the middle dot.
        if (!name.matches("[\\u4e00-\\u9fa5·]{2,20}")) {
            throw HttpError.badRequest("姓名格式不正确");
        }
        if (!idNumberValid(certNo)) {
            throw HttpError.badRequest("身份证号格式不正确");
        }
        // An ID number may be verified on one account only, so another verified user with the same
        // number blocks this one.
        for (User other : req.state().users()) {
            if (other != u && other.hasVerified && certNo.equals(other.certNo)) {
                throw HttpError.badRequest("该身份证已被其他账号认证");
            }
        }
        u.hasVerified = true;
        u.certName = name;
        u.certNo = certNo;
        return Json.obj("isShowPopup", false);
    }

    /** GB 11643: 17 digits, then the check digit (0-9 or X) of their weighted sum. */
    static boolean idNumberValid(String id) {
        // The pattern makes the first 17 characters digits, so charAt minus '0' is 0 to 9, and it
        // allows X only in the last place.
        if (!id.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        // Example: seventeen 1s sum to the weights' total of 100; 100 % 11 is 1, which picks '0',
        // so 111111111111111110 is valid.
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    /** {channel alipay|wx, depositAmount}: an unpaid ticket for the deposit and its charge. */
    static Object createDeposit(Request req) {
        State state = req.state();
        User u = req.requireUser();
        JsonObject body = req.body();
        state.settleRefund(u);
        if (u.depositState != 0) {
            throw HttpError.badRequest("您已交纳押金");
        }
        long amount = Json.amount(body, "depositAmount");
        // The amount sent must equal the user's depositAmount, so an amount that no longer matches
        // on the app is refused.
        if (amount != u.depositAmount) {
            throw HttpError.badRequest("押金金额有误，请刷新后重试");
        }
        // The callback runs with the paid ticket. The depositState check means a second payment
        // leaves the first ticket's amount, id and channel in place.
        return WalletRoutes.charge(req, u, "deposit", Json.string(body, "channel"), amount, "押金", false, paid -> {
            if (u.depositState == 0) {
                u.depositState = 1;
                u.depositAmount = paid.amount;
                u.depositTicketId = paid.id;
                u.depositChannel = paid.channel;
                u.rejectReason = "";
            }
        });
    }

    /** {refundReason, refundReasonExtra}: the held deposit starts refunding; paid out in three days. */
    static Object depositRefund(Request req) {
        State state = req.state();
        User u = req.requireUser();
        state.settleRefund(u);
        // Only 0, 2 and 3 are refused; 1 and any other value go on to the checks below.
        switch (u.depositState) {
            case 0:
                throw HttpError.badRequest("您还未交纳押金");
            case 2:
                throw HttpError.badRequest("押金已冻结，请联系客服");
            case 3:
                throw HttpError.badRequest("退款申请处理中，请勿重复提交");
            default:
                break;
        }
        if (u.unPaidOrder) {
            throw HttpError.badRequest("您有未支付的订单，请支付后再申请退款");
        }
        if (u.balance < 0) {
            throw HttpError.badRequest("您有欠款未结清，请充值后再申请退款");
        }
        JsonObject body = req.body();
        String reasonId = Json.string(body, "refundReason");
        String extra = Json.string(body, "refundReasonExtra");
        JsonObject reason = null;
        // The reason is matched by _id against the configured list, keeping the last match; a
        // reason marked isExtra needs non-blank extra text.
        for (JsonObject r : state.refundReasons()) {
            if (r.get("_id").getAsString().equals(reasonId)) {
                reason = r;
            }
        }
        if (reason == null) {
            throw HttpError.badRequest("请选择退款原因");
        }
        if (reason.get("isExtra").getAsBoolean() && extra.trim().isEmpty()) {
            throw HttpError.badRequest("请填写退款原因");
        }
        u.depositState = 3;
        // refundAt marks when the refund falls due, REFUND_DAYS_MS after now.
        u.refundAt = state.now() + State.REFUND_DAYS_MS;
        return WalletRoutes.walletNew(state, u);
    }

    static Object cancelDepositRefund(Request req) {
        State state = req.state();
        User u = req.requireUser();
        state.settleRefund(u);
        if (u.depositState != 3) {
            throw HttpError.badRequest("没有进行中的退款申请");
        }
        // Back to held, with refundAt cleared to 0.
        u.depositState = 1;
        u.refundAt = 0;
        return WalletRoutes.walletNew(state, u);
    }

    private static JsonObject token(State state, User u) {
        // Settled before toUserInfo, so the returned info reflects any change settleRefund makes.
        state.settleRefund(u);
        return Json.obj("succeed", true, "jwt", state.issueToken(u), "userInfo", u.toUserInfo());
    }

    private static String requireTel(String tel) {
        // The format check is InviteRoutes.isTel, shared with the invite routes.
        if (!InviteRoutes.isTel(tel)) {
            throw HttpError.badRequest("手机号格式不正确");
        }
        return tel;
    }

    private static String requireCode(String code) {
        if (code.isEmpty()) {
            throw HttpError.badRequest("请输入验证码");
        }
        return code;
    }

    /** The app sends the password's MD5 (32 hex digits). */
    private static void requirePassword(String md5) {
        // Either letter case passes; a value of any other length or with non-hex characters is
        // refused.
        if (!md5.matches("[0-9a-fA-F]{32}")) {
            throw HttpError.badRequest("密码格式不正确");
        }
    }
}
