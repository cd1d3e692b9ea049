// Part of the stand-in for the app's backend: photo uploads (oss/*) and the files they stored.
package stubs.server;

import java.util.Locale;

/**
 * Each upload is one multipart part named "file"; the bytes are kept in the state and the answer
 * (ImgUpLoad) gives the URL that serves them back from this server.
 */
public final class OssRoutes implements Routes {
    @Override
    public void register(Router router) {
        router.post("/oss/reportedAbuse", OssRoutes::store);
        router.post("/oss/cityTube", OssRoutes::store);
        router.post("/oss/creditAppeal", OssRoutes::store);
        router.get("/oss/files/{name}", OssRoutes::serve);
    }

    /** Stores the "file" part; ImgUpLoad{cdnUrl}. Other upload paths may use it too. */
    public static Object store(Request req) {
        Multipart file = Multipart.part(req, "file");
        if (file == null || file.data.length == 0) {
            throw HttpError.badRequest("未选择图片");
        }
        State.Upload u = req.state().addUpload(file.fileName, typeOf(file.fileName), file.data);
        String host = req.header("Host");
        return Json.obj("cdnUrl", "http://" + (host == null ? MangoServer.HOST : host) + "/oss/files/" + u.name);
    }

    static Object serve(Request req) {
        State.Upload u = req.state().upload(req.param("name"));
        if (u == null) {
            throw HttpError.notFound("文件不存在");
        }
        return new Raw(u.contentType, u.data);
    }

    private static String typeOf(String fileName) {
        String f = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        if (f.endsWith(".jpg") || f.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (f.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }
}
