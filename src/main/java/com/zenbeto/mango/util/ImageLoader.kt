/*
 * Loads images into an ImageView through Glide, center-cropped and without the fade-in. load
 * bypasses both the disk and memory caches. loadImage keeps Glide's default caching. In both, the
 * placeholder resource shows until the image arrives.
 */
package com.zenbeto.mango.util

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * 图片加载
 */
object ImageLoader {

    /**
     * 加载本地或网络图片。不走缓存：拍照与选图反复写同一个文件，缓存会显示上一张
     */
    fun load(context: Context, uri: Uri, view: ImageView, placeholder: Int) {
        Glide.with(context).load(uri)
                .placeholder(placeholder)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .centerCrop()
                .dontAnimate()
                .into(view)
    }

    fun loadImage(context: Context, url: String, view: ImageView, placeholder: Int) {
        Glide.with(context).load(url).placeholder(placeholder).centerCrop().dontAnimate().into(view)
    }
}
