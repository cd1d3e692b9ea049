/*
 * Glide module that registers ProgressStreamLoader for every String model, so string URLs load
 * through ProgressDataFetcher over OkHttp; it changes no builder options.
 */
package com.zenbeto.mango.core.component.glide.photoviewer.progress;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * 支持 String 类型的 url
 */
public class ProgressGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(String.class, InputStream.class, new ProgressStreamLoader.Factory());
    }
}
