// Part of the stand-in for the app's backend: reads one part of a multipart/form-data body.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

public final class Multipart {
    public final String fileName;
    public final byte[] data;

    private Multipart(String fileName, byte[] data) {
        this.fileName = fileName;
        this.data = data;
    }

    /** The part called name, or null when the body is not multipart or has no such part. */
    public static Multipart part(Request req, String name) {
        String type = req.contentType();
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            return null;
        }
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] body = req.rawBody();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headerStart);
            if (next < 0 || headerStart >= body.length) {
                return null;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (headerEnd < 0 || headerEnd > next) {
                return null;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            if (name.equals(attribute(headers, "name"))) {
                // The data ends with the CRLF before the next delimiter.
                return new Multipart(attribute(headers, "filename"), Arrays.copyOfRange(body, headerEnd + 4, next - 2));
            }
            start = next;
        }
        return null;
    }

    private static String attribute(String headers, String key) {
        String marker = " " + key + "=\"";
        int i = headers.indexOf(marker);
        if (i < 0) {
            marker = ";" + key + "=\"";
            i = headers.indexOf(marker);
        }
        if (i < 0) {
            return null;
        }
        int end = headers.indexOf('"', i + marker.length());
        return end < 0 ? null : headers.substring(i + marker.length(), end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
