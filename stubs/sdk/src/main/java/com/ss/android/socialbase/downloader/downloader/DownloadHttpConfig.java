// Stand-in for the ByteDance downloader (not served by any registry): the shared OkHttp client the
// in-tree connectors use.
package com.ss.android.socialbase.downloader.downloader;

import okhttp3.OkHttpClient;

public class DownloadHttpConfig {

    private static OkHttpClient client;

    public static synchronized OkHttpClient getHttpClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
