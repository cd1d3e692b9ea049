package com.zenbeto.mango.util

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * 网络图片加载
 */
object ImageLoader {

    fun loadImage(context: Context, url: String, view: ImageView, placeholder: Int) {
        Glide.with(context).load(url).placeholder(placeholder).centerCrop().dontAnimate().into(view)
    }
}
