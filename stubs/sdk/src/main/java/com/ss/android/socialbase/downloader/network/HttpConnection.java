// Stand-in for the ByteDance downloader (not served by any registry): an opened request, without its body.
package com.ss.android.socialbase.downloader.network;

import java.io.IOException;

public interface HttpConnection {

    String getHeader(String name);

    int getStatusCode() throws IOException;

    void cancel();
}
