/*
 * Wraps an OkHttp ResponseBody so that each read through its source reports cumulative progress to
 * a ProgressListener; the content type and length come straight from the wrapped body.
 */
package com.zenbeto.mango.core.component.glide.photoviewer.progress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

class ProgressResponseBody extends ResponseBody {

    private final ResponseBody body;
    private final ProgressListener listener;
    private BufferedSource source;

    public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }


    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        // The wrapping source is built once and reused, so a single counter tracks the bytes
        // however often source() is called.
        if (source == null) {
            source = Okio.buffer(wrapSource(body.source()));
        }
        return source;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long totalBytes = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {

                long bytesRead = super.read(sink, byteCount);
                // At end of stream read returns -1, which adds nothing and sets done. Example with
                // length 10000: reads of 8192, 1808 and then -1 report (8192,10000,false),
                // (10000,10000,false) and (10000,10000,true).
                totalBytes += bytesRead != -1 ? bytesRead : 0;
                listener.onProgress(totalBytes, body.contentLength(), bytesRead == -1);
                return bytesRead;
            }
        };
    }

}
