// Stand-in for the ByteDance downloader (not served by any registry): makes a header value OkHttp accepts.
package com.ss.android.socialbase.downloader.utils;

import java.nio.charset.StandardCharsets;

public class HeaderUtils {

    /**
     * Null becomes ""; characters OkHttp rejects in a header value (controls other than tab, and
     * non-ASCII) are percent-encoded as UTF-8.
     */
    public static String formatHeaderValue(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\t' || (c >= 0x20 && c < 0x7f)) {
                out.append(c);
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < value.length() ? i + 2 : i + 1;
                for (byte b : value.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                    out.append('%').append(String.format("%02X", b & 0xff));
                }
                i = end - 1;
            }
        }
        return out.toString();
    }
}
