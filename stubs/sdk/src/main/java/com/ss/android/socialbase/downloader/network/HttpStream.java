// Stand-in for the ByteDance downloader (not served by any registry): an opened request with its body stream.
package com.ss.android.socialbase.downloader.network;

import java.io.IOException;
import java.io.InputStream;

public interface HttpStream {

    String getHeader(String name);

    InputStream getInputStream() throws IOException;

    int getStatusCode() throws IOException;

    void cancel();

    void release();
}
