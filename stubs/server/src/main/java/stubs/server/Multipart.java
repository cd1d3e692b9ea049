// Part of the stand-in for the app's backend: reads one part of a multipart/form-data body.
package stubs.server;

import java.nio.charset.StandardCharsets;

/** A part of the request body: its name, file name, content type and bytes. */
public final class Multipart {
    public final String name;
    public final String fileName;
    public final String contentType;
    public final byte[] data;

    private Multipart(String name, String fileName, String contentType, byte[] data) {
        this.name = name;
        this.fileName = fileName;
        this.contentType = contentType;
        this.data = data;
    }

    /** The part with the given form name, or null when the body is not multipart or has none. */
    public static Multipart part(Request req, String name) {
        String type = req.contentType();
        if (type == null || !type.toLowerCase().startsWith("multipart/")) {
            return null;
        }
        String boundary = null;
        for (String p : type.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return null;
        }
        byte[] body = req.rawBody();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = find(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = find(body, delimiter, start);
            if (next < 0 || start >= body.length) {
                return null;
            }
            int headerEnd = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                return null;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            String partName = attribute(headers, "name");
            if (name.equals(partName)) {
                int dataStart = headerEnd + 4;
                int dataEnd = next - 2;
                byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
                System.arraycopy(body, dataStart, data, 0, data.length);
                String contentType = "";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        contentType = line.substring(13).trim();
                    }
                }
                return new Multipart(partName, attribute(headers, "filename"), contentType, data);
            }
            at = next;
        }
        return null;
    }

    private static String attribute(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String p : line.split(";")) {
                p = p.trim();
                if (p.startsWith(key + "=")) {
                    return p.substring(key.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    private static int find(byte[] data, byte[] pattern, int from) {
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
