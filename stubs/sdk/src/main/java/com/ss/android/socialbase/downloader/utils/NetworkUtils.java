// Stand-in for the ByteDance downloader (not served by any registry): its remote feature switches; none is on.
package com.ss.android.socialbase.downloader.utils;

public class NetworkUtils {

    public static boolean isSwitchEnabled(int flag) {
        return false;
    }
}
