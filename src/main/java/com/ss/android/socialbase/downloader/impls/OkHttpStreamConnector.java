/*
 * Opens a download stream: it runs a synchronous request through the shared OkHttp client with the
 * given headers, then wraps the response body in an HttpStream. A gzip-encoded body is
 * decompressed here, so readers get plain bytes. The caller reads through getInputStream and then
 * calls release, which closes the body and cancels the call; cancel alone stops the call without
 * closing the body. A response without a body yields null instead of a stream.
 */
package com.ss.android.socialbase.downloader.impls;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import com.ss.android.socialbase.downloader.downloader.DownloadHttpConfig;
import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.ss.android.socialbase.downloader.network.HttpStream;
import com.ss.android.socialbase.downloader.network.HttpStreamFactory;
import com.ss.android.socialbase.downloader.utils.HeaderUtils;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpStreamConnector implements HttpStreamFactory {

	@Override
	public HttpStream openStream(int downloadId, String url, List<HttpHeader> headers) throws IOException {
		final OkHttpClient client = DownloadHttpConfig.getHttpClient();
		if (client == null) {
			throw new IOException("can't get httpClient");
		}
		Request.Builder builder = new Request.Builder().url(url);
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
		final ResponseBody body = response.body();
		if (body != null) {
			InputStream tempInputStream = body.byteStream();
			String contentEncoding = response.header("Content-Encoding");
			final InputStream input;
			// Wraps only when the header says gzip and the stream is not already a
			// GZIPInputStream, so data is never inflated twice; any other encoding is passed
			// through as is.
			if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding)
					&& !(tempInputStream instanceof GZIPInputStream)) {
				try {
					// The GZIPInputStream constructor reads the gzip header at once, so a bad
					// header fails here, and the body and call are released before the exception
					// is rethrown.
					input = new GZIPInputStream(tempInputStream);
				} catch (IOException e) {
					body.close();
					call.cancel();
					throw e;
				}
			} else {
				input = tempInputStream;
			}
			return new HttpStream() {
				@Override
				public String getHeader(String name) {
					return response.header(name);
				}

				@Override
				public InputStream getInputStream() throws IOException {
					return input;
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

				@Override
				public void release() {
					// Any error from closing or cancelling is swallowed, so release never throws.
					try {
						if (body != null) {
							body.close();
						}
						if (call != null && !call.isCanceled()) {
							call.cancel();
						}
					} catch (Throwable ignored) {
					}
				}
			};
		}
		return null;
	}
}
