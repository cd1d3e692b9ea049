/*
 * Sends a GET request through the shared OkHttp client and returns an HttpConnection that exposes
 * only the status, the headers and a way to cancel the call. The request runs synchronously inside
 * connect, so the calling thread blocks until the response arrives.
 */
package com.ss.android.socialbase.downloader.impls;

import java.io.IOException;
import java.util.List;

import com.ss.android.socialbase.downloader.downloader.DownloadHttpConfig;
import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.ss.android.socialbase.downloader.network.HttpConnection;
import com.ss.android.socialbase.downloader.network.HttpConnectionFactory;
import com.ss.android.socialbase.downloader.utils.HeaderUtils;
import com.ss.android.socialbase.downloader.utils.NetworkUtils;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpConnector implements HttpConnectionFactory {

	@Override
	public HttpConnection connect(String url, List<HttpHeader> headers) throws IOException {
		// Without a configured client no request can be made, so this is reported as an
		// IOException like any other network error.
		final OkHttpClient client = DownloadHttpConfig.getHttpClient();
		if (client == null) {
			throw new IOException("can't get httpClient");
		}
		Request.Builder builder = new Request.Builder().url(url).get();
		if (headers != null && headers.size() > 0) {
			for (HttpHeader header : headers) {
				builder.addHeader(header.getName(), HeaderUtils.formatHeaderValue(header.getValue()));
			}
		}
		final Call call = client.newCall(builder.build());
		final Response response = call.execute();
		if (response == null) {
			throw new IOException("can't get response");
		}
		// When NetworkUtils reports switch 2097152 as enabled, the response is closed at once;
		// status and headers stay readable because the returned object never reads the body.
		if (NetworkUtils.isSwitchEnabled(2097152)) {
			response.close();
		}
		return new HttpConnection() {

			@Override
			public String getHeader(String name) {
				return response.header(name);
			}

			@Override
			public int getStatusCode() throws IOException {
				return response.code();
			}

			@Override
			public void cancel() {
				if (call != null && !call.isCanceled()) {
					call.cancel();
				}
			}
		};
	}
}
