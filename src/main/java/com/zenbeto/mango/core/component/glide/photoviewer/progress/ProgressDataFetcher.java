/*
 * Fetches an image URL over OkHttp as an InputStream for Glide and reports download progress to an
 * optional Handler. Glide calls loadData, which delegates to fetchStream. That method builds a new
 * client whose network interceptor wraps the response body in ProgressResponseBody. The call and
 * the stream are kept in fields so that cleanup can close and cancel them later. cancel only sets
 * a flag, which is read after the request returns.
 */
package com.zenbeto.mango.core.component.glide.photoviewer.progress;

import android.os.Handler;
import android.os.Message;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 负责将图片加载到 InputStream，发起 loadData 后才执行请求
 */
public class ProgressDataFetcher implements DataFetcher<InputStream> {
    @SuppressWarnings("unused")
    private static final String TAG = "ProgressDataFetcher";

    private final String url;
    private final Handler handler;
    private Call call;
    private InputStream stream;
    /**
     * Volatile because cancel may run on another thread than the one blocked in fetchStream; the
     * flag is checked only once execute() has returned.
     */
    private volatile boolean cancelled;

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        return fetchStream(priority);
    }

    public ProgressDataFetcher(String url, Handler handler) {
        this.url = url;
        this.handler = handler;
    }

    /**
     * @return 返回图片的 {@link InputStream} 流
     */
    public InputStream fetchStream(Priority priority) throws Exception {
        Request request = new Request.Builder().url(url).build();

        final ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(long bytesRead, long contentLength, boolean done) {
                // Without a Handler, progress is still counted but not posted; loaders built by
                // ProgressStreamLoader.Factory pass null here.
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    // Message what 1 carries the cumulative bytes read in arg1 and the total
                    // length in arg2, which is -1 when OkHttp does not know the length; the done
                    // flag is not sent.
                    msg.what = 1;
                    msg.arg1 = (int) bytesRead;
                    msg.arg2 = (int) contentLength;
                    handler.sendMessage(msg);
                }
            }
        };

        // A client is built for each fetch so that its interceptor can capture this fetch's
        // listener.
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), listener))
                                .build();
                    }
                })
                .build();
        try {
            call = client.newCall(request);
            Response response = call.execute();
            // If cancel arrived while execute() was running, the response is closed and null is
            // returned instead of a stream.
            if (cancelled) { // 已经取消
                response.body().close();
                return null;
            }
            // Responses outside 2xx are closed and turned into an IOException, which propagates
            // out of loadData after being logged.
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }
            stream = response.body().byteStream();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return stream;
    }

    @Override
    public void cleanup() {
        // Both fields stay null if fetchStream never reached them, so cleanup is harmless before
        // or after a failed fetch.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignore) {

            }
        }
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public String getId() {
        // The URL serves as Glide's id for this data, so equal URL strings share an id.
        return url;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }


}
