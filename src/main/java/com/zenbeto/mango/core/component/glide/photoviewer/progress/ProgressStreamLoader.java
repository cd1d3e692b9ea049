/*
 * Glide model loader that turns a String URL into a ProgressDataFetcher. It can check a ModelCache
 * keyed by model and requested size, and it can pass a Handler on for progress messages. The
 * Factory shares one cache among all the loaders it builds and gives none of them a Handler.
 */
package com.zenbeto.mango.core.component.glide.photoviewer.progress;

import android.content.Context;
import android.os.Handler;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.InputStream;

public class ProgressStreamLoader implements StreamModelLoader<String> {
    private final ModelCache<String, String> cache;
    private final Handler handler;

    public ProgressStreamLoader(ModelCache<String, String> cache) {
        this(cache, null);
    }

    public ProgressStreamLoader(Handler handler) {
        this(null, handler);
    }

    public ProgressStreamLoader(ModelCache<String, String> cache, Handler handler) {
        this.cache = cache;
        this.handler = handler;
    }

    /**
     * 获取真正的 url 进行图片请求。
     */
    @Override
    public DataFetcher<InputStream> getResourceFetcher(String model, int width, int height) {
        // On a cache miss the model is stored as its own value, so the URL fetched always equals
        // the model; the cache only records which model and size pairs were requested.
        String result = cache != null ? cache.get(model, width, height) : null;
        if (result == null) {
            if (cache != null) { // width, height 是请求图片所需要的 宽高
                cache.put(model, width, height, model);
            }
            result = model;
        }
        return new ProgressDataFetcher(result, handler);
    }

    public static class Factory implements ModelLoaderFactory<String, InputStream> {
        /**
         * Holds up to 500 entries and is shared by every loader this factory builds.
         */
        private final ModelCache<String, String> cache = new ModelCache<String, String>(500);

        @Override
        public ModelLoader<String, InputStream> build(Context context, GenericLoaderFactory factories) {
            // Built without a Handler, so fetchers made through this path post no progress
            // messages.
            return new ProgressStreamLoader(cache);
        }

        @Override
        public void teardown() {
        }
    }


}
