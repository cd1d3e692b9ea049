// Part of the stand-in for the app's backend: the device header the app sends with signed requests.
package stubs.server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * X-Device is the HeaderRecode JSON (lat, lng, city, regionId, …) encrypted with AES/CBC/PKCS5Padding
 * and Base64; domain_old requests use the app's key 3 and IV 4, domain_v4 ones key 8 and IV 9
 * (the app's placeholder values, the same here).
 */
public final class Device {
    private static final String[][] KEYS = {
            {"YOUR_AES_KEY_003", "YOUR_AES_IV_0004"},
            {"YOUR_AES_KEY_008", "YOUR_AES_IV_0009"},
    };

    private Device() {
    }

    /** The header's JSON, or null when it is absent or not readable. */
    public static JsonObject header(Request req) {
        String text = req.header("X-Device");
        if (text == null || text.isEmpty()) {
            return null;
        }
        for (String[] k : KEYS) {
            try {
                Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k[0].getBytes(StandardCharsets.UTF_8), "AES"),
                        new IvParameterSpec(k[1].getBytes(StandardCharsets.UTF_8)));
                String json = new String(c.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
                return Json.parse(json).getAsJsonObject();
            } catch (Exception ignored) {
                // try the other key
            }
        }
        return null;
    }

    /** Where the device says it is, [lng, lat], or null when it has no fix (0, 0). */
    public static double[] location(Request req) {
        JsonObject h = header(req);
        if (h == null || !h.has("lng") || !h.has("lat")) {
            return null;
        }
        double lng = h.get("lng").getAsDouble();
        double lat = h.get("lat").getAsDouble();
        return lng == 0 && lat == 0 ? null : new double[]{lng, lat};
    }
}
