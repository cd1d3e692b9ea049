// Part of the stand-in for the app's backend: refreshing and ending a session (client/v1/account/token).
// The login branch's AccountRoutes answers the same two paths; keep one of them.
package stubs.server;

import com.google.gson.JsonObject;

public final class SessionRoutes implements Routes {
    @Override
    public void register(Router router) {
        router.put("/client/v1/account/token", SessionRoutes::refreshToken);
        router.delete("/client/v1/account/token", SessionRoutes::deleteToken);
    }

    /** A new token for the session's user in place of the one sent. */
    static Object refreshToken(Request req) {
        User u = req.requireUser();
        req.state().revokeToken(req.token());
        return Json.obj("succeed", true, "jwt", req.state().issueToken(u), "userInfo", u.toUserInfo());
    }

    static Object deleteToken(Request req) {
        User u = req.requireUser();
        req.state().revokeToken(req.token());
        MangoServer.log("token revoked for " + u.id);
        return new JsonObject();
    }
}
