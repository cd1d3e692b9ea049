// Part of the stand-in for the app's backend: a user account with profile, cert and wallet.
package stubs.server;

import com.google.gson.JsonObject;

/** Money in fen. Fields are public for handlers and tests; change them while holding the state's lock. */
public final class User {
    public final String id;
    /** Changed only by a verified phone change (client/v1/account/verify/verifyWhenUpdateTel). */
    public String tel;
    /** MD5 hex (lower case) of the password, as the app sends it; null when none is set. */
    public String passwordMd5;

    public String nickname;
    public String avator = "";
    public String gender = "";

    public boolean hasVerified;
    public String certName = "";
    public String certNo = "";
    public String isTeacherOrStudent = "";
    public String isTeacherOrStudentPassed = "";

    public String wxOpenId = "";
    public String qqOpenId = "";

    /** A phone change under way: the new number its code was sent to. */
    public String newTel = "";

    /**
     * The last student/teacher identification submitted (certNo, certPic, graduationDate, type,
     * school, name), or null; its review state is isTeacherOrStudentPassed.
     */
    public JsonObject schoolCert;
    public String schoolRejectReason = "";
    public String schoolAuditedAt = "";

    public long balance;
    public long redPacketBalance;
    public long mangoBalance;
    /** 0 unpaid, 1 paid (refundable), 2 frozen, 3 refunding. */
    public int depositState;
    public long depositAmount = 29900;

    /** The ticket that paid the deposit, its channel (alipay/wx); "" when none. */
    public String depositTicketId = "";
    public String depositChannel = "";
    /** While refunding (depositState 3): when the refund is paid out (server ms). */
    public long refundAt;
    /** Why a refund was turned down (shown with a frozen deposit). */
    public String rejectReason = "";
    /** The JPush registration id the app last reported. */
    public String pushId = "";

    public int couponCount;
    public long credit = 100;
    public int state = 0;
    /** [lng, lat] last known, or null. */
    public double[] location;

    public boolean unPaidOrder;
    public boolean isJoinBikeH5 = true;
    public boolean isFreeRideCard;
    /** Until when (server ms) the chartered-bike card the user bought runs; 0 when none was bought. */
    public long charteredCardUntil;
    public boolean isCommutingCard;
    public boolean isNewUserFree;
    public long mileage;
    public int vipGrade;
    public String vipDiscountRate = "";

    User(String id, String tel) {
        this.id = id;
        this.tel = tel;
        this.nickname = maskTel(tel);
    }

    public boolean hasPassword() {
        return passwordMd5 != null && !passwordMd5.isEmpty();
    }

    public boolean checkPasswordMd5(String md5) {
        return hasPassword() && md5 != null && passwordMd5.equalsIgnoreCase(md5);
    }

    /** The UserInfo bean (client/v7/account/user, client/v5/userInfo, Token.userInfo). */
    public JsonObject toUserInfo() {
        return Json.obj(
                "wallet", Json.obj(
                        "balance", balance,
                        "redPacketBalance", redPacketBalance,
                        "mangoBalance", mangoBalance,
                        "deposit", Json.obj("state", depositState)),
                "user", Json.obj(
                        "_id", id,
                        "profile", Json.obj("nickname", nickname, "avator", avator),
                        "cert", Json.obj(
                                "isTeacherOrStudent", isTeacherOrStudent,
                                "isTeacherOrStudentPassed", isTeacherOrStudentPassed,
                                "hasVerified", hasVerified)),
                "unPaidOrder", unPaidOrder,
                "isJoinBikeH5", isJoinBikeH5,
                "mileage", mileage,
                "isFreeRideCard", isFreeRideCard,
                "vipGrade", vipGrade,
                "vipDiscountRate", vipDiscountRate,
                "isCommutingCard", isCommutingCard,
                "isNewUserFree", isNewUserFree,
                "couponCount", couponCount,
                "freeDeposit", Json.obj("isFreeDepositWarning", false, "remainDays", 0),
                "depositUpgrade", Json.obj("enablePopup", false, "popupCountDown", ""));
    }

    /** The Account bean (client/v1/account/user). */
    public JsonObject toAccount() {
        return Json.obj(
                "_id", id,
                "credit", credit,
                "profile", Json.obj("gender", gender, "avator", avator, "nickname", nickname),
                "location", location == null ? null : Json.obj("lngLat", Json.lngLat(location[0], location[1])),
                "auth", Json.obj("tel", tel, "qqOpenId", qqOpenId, "wxOpenId", wxOpenId),
                "cert", Json.obj(
                        "hasVerified", hasVerified,
                        "name", certName,
                        "isTeacherOrStudent", isTeacherOrStudent,
                        "isTeacherOrStudentPassed", isTeacherOrStudentPassed),
                "state", state);
    }

    static String maskTel(String tel) {
        if (tel != null && tel.length() == 11) {
            return tel.substring(0, 3) + "****" + tel.substring(7);
        }
        return tel == null ? "" : tel;
    }
}
