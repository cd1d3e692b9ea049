// Part of the stand-in for the app's backend: the profile, WeChat/QQ binding, phone change,
// student/teacher identification, the uploads they use, and deleting the account.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class ProfileRoutes implements Routes {
    public static final int NICKNAME_MAX = 12;

    @Override
    public void register(Router router) {
        router.put("/client/v1/account/user/profile", ProfileRoutes::updateProfile);
        router.delete("/client/v1/account/user", ProfileRoutes::deleteAccount);
        router.post("/oss/avator", ProfileRoutes::upload);
        router.post("/oss/teacherStudent", ProfileRoutes::upload);
        router.post("/client/v5/account/user/wxOpenId", req -> bind(req, "wxOpenId"));
        router.delete("/client/v5/account/user/wxOpenId", req -> unbind(req, "wxOpenId"));
        router.post("/client/v5/account/user/qqOpenId", req -> bind(req, "qqOpenId"));
        router.delete("/client/v5/account/user/qqOpenId", req -> unbind(req, "qqOpenId"));
        router.post("/client/v1/account/verify/verifyCodeWhenUpdateTel", ProfileRoutes::sendTelCode);
        router.post("/client/v1/account/verify/verifyWhenUpdateTel", ProfileRoutes::changeTel);
        router.post("/client/v5/account/user/teacherOrStudentCert", req -> submitSchoolCert(req, false));
        router.put("/client/v5/account/user/teacherOrStudentCert/reSubmit", req -> submitSchoolCert(req, true));
        router.get("/client/v5/account/user/teacherOrStudentCert/reSubmit", ProfileRoutes::schoolCheckInfo);
    }

    /** {avator?, nickname?, gender?}: the given fields change; the Account comes back. */
    static Object updateProfile(Request req) {
        User u = req.requireUser();
        JsonObject body = req.body();
        String avator = Json.string(body, "avator");
        String nickname = Json.string(body, "nickname");
        String gender = Json.string(body, "gender");
        if (avator.isEmpty() && nickname.isEmpty() && gender.isEmpty()) {
            throw HttpError.badRequest("未指定修改项目");
        }
        if (!nickname.isEmpty() && nickname.codePointCount(0, nickname.length()) > NICKNAME_MAX) {
            throw HttpError.badRequest("昵称不能超过" + NICKNAME_MAX + "个字");
        }
        if (!gender.isEmpty() && !gender.equals("男") && !gender.equals("女")) {
            throw HttpError.badRequest("性别有误");
        }
        if (!avator.isEmpty() && !avator.startsWith("https://") && !avator.startsWith("http://")) {
            throw HttpError.badRequest("头像地址有误");
        }
        if (!avator.isEmpty()) {
            u.avator = avator;
        }
        if (!nickname.isEmpty()) {
            u.nickname = nickname;
        }
        if (!gender.isEmpty()) {
            u.gender = gender;
        }
        return u.toAccount();
    }

    /** Multipart "file": a JPEG or PNG, stored as the other uploads are; ImgUpLoad{cdnUrl}. */
    static Object upload(Request req) {
        Multipart file = Multipart.part(req, "file");
        if (file == null || !isImage(file.data)) {
            throw HttpError.badRequest("请上传JPG或PNG图片");
        }
        return OssRoutes.store(req);
    }

    private static boolean isImage(byte[] data) {
        boolean jpeg = data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
        boolean png = data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        return jpeg || png;
    }

    /** {wxOpenId} or {qqOpenId}: binds the sign-in to the account; one account per open id. */
    static Object bind(Request req, String key) {
        User u = req.requireUser();
        String openId = Json.string(req.body(), key);
        String platform = key.startsWith("wx") ? "微信" : "QQ";
        if (openId.isEmpty()) {
            throw HttpError.badRequest(platform + "授权信息有误");
        }
        if (!openIdOf(u, key).isEmpty()) {
            throw HttpError.badRequest("您已绑定" + platform);
        }
        for (User other : req.state().users()) {
            if (other != u && openId.equals(openIdOf(other, key))) {
                throw HttpError.badRequest("该" + platform + "已绑定其他账号");
            }
        }
        setOpenId(u, key, openId);
        return new JsonObject();
    }

    static Object unbind(Request req, String key) {
        User u = req.requireUser();
        if (openIdOf(u, key).isEmpty()) {
            throw HttpError.badRequest("您还未绑定" + (key.startsWith("wx") ? "微信" : "QQ"));
        }
        setOpenId(u, key, "");
        return new JsonObject();
    }

    /** {tel (new), type 0 SMS / 1 voice}: a code for the new number, shown in the server log. */
    static Object sendTelCode(Request req) {
        State state = req.state();
        User u = req.requireUser();
        JsonObject body = req.body();
        String tel = checkNewTel(state, u, Json.string(body, "tel"));
        String type = Json.string(body, "type");
        if (!"0".equals(type) && !"1".equals(type)) {
            throw HttpError.badRequest("验证方式不正确");
        }
        u.newTel = tel;
        state.issueCode(tel);
        return new JsonObject();
    }

    /** {tel, code}: with the code sent to that number, the account's phone becomes it. */
    static Object changeTel(Request req) {
        State state = req.state();
        User u = req.requireUser();
        JsonObject body = req.body();
        String tel = checkNewTel(state, u, Json.string(body, "tel"));
        String code = Json.string(body, "code");
        if (code.isEmpty()) {
            throw HttpError.badRequest("请输入验证码");
        }
        if (!tel.equals(u.newTel)) {
            throw HttpError.badRequest("验证码已失效，请重新获取");
        }
        state.useCode(tel, code);
        MangoServer.log("phone of " + u.id + " changed from " + u.tel + " to " + tel);
        u.tel = tel;
        u.newTel = "";
        return new JsonObject();
    }

    private static String checkNewTel(State state, User u, String tel) {
        if (!InviteRoutes.isTel(tel)) {
            throw HttpError.badRequest("手机号格式不正确");
        }
        if (!u.hasVerified) {
            throw HttpError.badRequest("请先完成实名认证");
        }
        if (tel.equals(u.tel)) {
            throw HttpError.badRequest("新手机号不能与当前手机号相同");
        }
        if (state.userByTel(tel) != null) {
            throw HttpError.badRequest("该手机号已注册");
        }
        return tel;
    }

    /**
     * {certNo, certPic[], graduationDate (ms, students), type 0 teacher / 1 student, school, name}:
     * recorded for review (state 1). A first submission needs no earlier one under review or
     * passed; a resubmission needs one that failed or expired.
     */
    static Object submitSchoolCert(Request req, boolean resubmit) {
        State state = req.state();
        User u = req.requireUser();
        JsonObject body = req.body();
        if (!u.hasVerified) {
            throw HttpError.badRequest("请先完成实名认证");
        }
        String current = u.schoolCert == null ? "0" : u.isTeacherOrStudentPassed;
        if (resubmit && !current.equals("3") && !current.equals("4")) {
            throw HttpError.badRequest("当前认证状态不能重新提交");
        }
        if (!resubmit && current.equals("1")) {
            throw HttpError.badRequest("认证审核中，请勿重复提交");
        }
        if (!resubmit && current.equals("2")) {
            throw HttpError.badRequest("您已通过认证");
        }
        String type = Json.string(body, "type");
        if (!"0".equals(type) && !"1".equals(type)) {
            throw HttpError.badRequest("认证类型有误");
        }
        if (!Json.string(body, "name").equals(u.certName)) {
            throw HttpError.badRequest("姓名与实名认证信息不一致");
        }
        if (Json.string(body, "school").isEmpty()) {
            throw HttpError.badRequest("请填写学校名称");
        }
        if (Json.string(body, "certNo").isEmpty()) {
            throw HttpError.badRequest("请填写证件号码");
        }
        JsonElement pics = body.get("certPic");
        int uploaded = 0;
        if (pics != null && pics.isJsonArray()) {
            for (JsonElement p : pics.getAsJsonArray()) {
                if (!p.isJsonPrimitive() || !state.isUploaded(p.getAsString())) {
                    throw HttpError.badRequest("证件照片未上传成功，请重新上传");
                }
                uploaded++;
            }
        }
        if (uploaded < 2) {
            throw HttpError.badRequest("请上传两张证件照片");
        }
        if ("1".equals(type)) {
            long graduation;
            try {
                graduation = Long.parseLong(Json.string(body, "graduationDate"));
            } catch (NumberFormatException e) {
                throw HttpError.badRequest("请选择毕业时间");
            }
            if (graduation <= state.now()) {
                throw HttpError.badRequest("毕业时间须晚于今天");
            }
        }
        JsonObject cert = new JsonObject();
        for (String key : new String[]{"certNo", "graduationDate", "school", "name"}) {
            cert.addProperty(key, Json.string(body, key));
        }
        cert.add("certPic", pics.deepCopy());
        u.schoolCert = cert;
        u.isTeacherOrStudent = type;
        u.isTeacherOrStudentPassed = "1";
        u.schoolRejectReason = "";
        u.schoolAuditedAt = "";
        return new JsonObject();
    }

    /** SchoolCheckInfo of the last submission (state 0 and empty fields when none). */
    static Object schoolCheckInfo(Request req) {
        User u = req.requireUser();
        JsonObject cert = u.schoolCert == null ? new JsonObject() : u.schoolCert;
        return Json.obj(
                "enable", true,
                "isRemoved", false,
                "user", u.id,
                "userTel", u.tel,
                "userName", u.certName,
                "type", u.schoolCert == null ? -1 : Integer.parseInt(u.isTeacherOrStudent),
                "state", u.schoolCert == null ? 0 : Integer.parseInt(u.isTeacherOrStudentPassed),
                "name", Json.string(cert, "name"),
                "school", Json.string(cert, "school"),
                "certNo", Json.string(cert, "certNo"),
                "graduationDate", Json.string(cert, "graduationDate"),
                "certPic", cert.has("certPic") ? cert.get("certPic").deepCopy() : new JsonArray(),
                "audit", Json.obj("auditor", u.schoolAuditedAt.isEmpty() ? "" : "审核员",
                        "auditedAt", u.schoolAuditedAt, "rejectReason", u.schoolRejectReason));
    }

    /**
     * Deletes the account: refused while a payment is owed, the deposit is held or refunding, or
     * money is left in the balance.
     */
    static Object deleteAccount(Request req) {
        User u = req.requireUser();
        if (u.unPaidOrder) {
            throw HttpError.badRequest("您有未支付的订单，请先完成支付");
        }
        if (u.depositState != 0) {
            throw HttpError.badRequest("请先退还押金");
        }
        if (u.balance > 0) {
            throw HttpError.badRequest("账户还有余额，请先使用或提现");
        }
        req.state().removeUser(u);
        return new JsonObject();
    }

    private static String openIdOf(User u, String key) {
        return key.startsWith("wx") ? u.wxOpenId : u.qqOpenId;
    }

    private static void setOpenId(User u, String key, String openId) {
        if (key.startsWith("wx")) {
            u.wxOpenId = openId;
        } else {
            u.qqOpenId = openId;
        }
    }
}
