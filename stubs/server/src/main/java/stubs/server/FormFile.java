// Part of the stand-in for the app's backend: one file part of a multipart/form-data upload.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The named file part of a multipart body (the app's oss/* uploads send one part, "file"). */
public final class FormFile {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    public final String filename;
    public final byte[] content;

    private FormFile(String filename, byte[] content) {
        this.filename = filename;
        this.content = content;
    }

    /** The part called name; a body that is not multipart or lacks the part is a 400. */
    public static FormFile read(Request req, String name) {
        String type = req.contentType();
        Matcher b = BOUNDARY.matcher(type == null ? "" : type);
        if (type == null || !type.toLowerCase().startsWith("multipart/") || !b.find()) {
            throw HttpError.badRequest("请上传文件");
        }
        byte[] body = req.rawBody();
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher n = NAME.matcher(headers);
            if (n.find() && n.group(1).equals(name)) {
                Matcher f = FILENAME.matcher(headers);
                // the part's bytes end before the CRLF that precedes the next delimiter
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
                return new FormFile(f.find() ? f.group(1) : "", content);
            }
            start = next;
        }
        throw HttpError.badRequest("请上传文件");
    }

    /** JPEG or PNG, by the first bytes. */
    public boolean isImage() {
        boolean jpeg = content.length > 3 && (content[0] & 0xff) == 0xff && (content[1] & 0xff) == 0xd8;
        boolean png = content.length > 8 && (content[0] & 0xff) == 0x89 && content[1] == 'P' && content[2] == 'N' && content[3] == 'G';
        return jpeg || png;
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
