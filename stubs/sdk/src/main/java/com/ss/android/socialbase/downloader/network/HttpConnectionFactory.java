// Stand-in for the ByteDance downloader (not served by any registry): opens an HttpConnection.
package com.ss.android.socialbase.downloader.network;

import com.ss.android.socialbase.downloader.model.HttpHeader;

import java.io.IOException;
import java.util.List;

public interface HttpConnectionFactory {

    HttpConnection connect(String url, List<HttpHeader> headers) throws IOException;
}
