/*
 * The GIF counterpart of the drawable listener. When the GIF is ready, it passes the monitor type
 * 主页活动气泡, an empty string and the current side's src to StatsReporter.
 */
package com.zenbeto.mango.activity.rent

import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.service.bean.NearRegions
import com.zenbeto.mango.util.StatsReporter
import kotlin.jvm.internal.Ref

class HomeSideGifListener(val homeSide: Ref.ObjectRef<NearRegions.Region.HomeSide>) : RequestListener<String, GifDrawable> {
    override fun onResourceReady(
        resource: GifDrawable?,
        model: String?,
        target: Target<GifDrawable>?,
        fromMemoryCache: Boolean,
        isFirstResource: Boolean
    ): Boolean {
        // The src is taken from the shared reference at the moment the GIF is ready.
        StatsReporter.reportAdClick(Constants.USER_MONITOR_TYPE_ENUMS.主页活动气泡, "", homeSide.element.src)
        // With false, Glide goes on to display the GIF on the target itself.
        return false
    }

    override fun onException(
        e: Exception?,
        model: String?,
        target: Target<GifDrawable>?,
        isFirstResource: Boolean
    ): Boolean {
        // A failed GIF load reports nothing and leaves normal error handling to Glide.
        return false
    }
}
