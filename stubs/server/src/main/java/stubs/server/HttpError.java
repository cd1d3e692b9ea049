// Part of the stand-in for the app's backend: an error answer, HTTP status plus {"error": message}.
package stubs.server;

public class HttpError extends RuntimeException {
    public final int status;

    public HttpError(int status, String message) {
        super(message);
        this.status = status;
    }

    /** 401; the app turns "Unauthorized" into 请先登录 and logs the user out. */
    public static HttpError unauthorized() {
        return new HttpError(401, "Unauthorized");
    }

    public static HttpError badRequest(String message) {
        return new HttpError(400, message);
    }

    public static HttpError notFound(String message) {
        return new HttpError(404, message);
    }
}
