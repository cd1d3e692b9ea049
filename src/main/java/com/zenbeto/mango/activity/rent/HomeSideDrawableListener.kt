/*
 * Glide request listener for a string-loaded drawable. When the image becomes ready, it reports an
 * event for the home side entry held in the shared reference.
 */
package com.zenbeto.mango.activity.rent

import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.service.bean.NearRegions
import com.zenbeto.mango.util.StatsReporter
import kotlin.jvm.internal.Ref

class HomeSideDrawableListener(val homeSide: Ref.ObjectRef<NearRegions.Region.HomeSide>) : RequestListener<String, GlideDrawable?> {
    override fun onResourceReady(
        resource: GlideDrawable?,
        model: String?,
        target: Target<GlideDrawable?>?,
        fromMemoryCache: Boolean,
        isFirstResource: Boolean
    ): Boolean {
        // Reads homeSide.element at callback time, so it reports whichever side the reference
        // holds when the load finishes. This also runs on memory-cache hits.
        StatsReporter.reportAdClick(Constants.USER_MONITOR_TYPE_ENUMS.主页活动气泡, "", homeSide.element.src)
        // Returning false tells Glide the event was not consumed, so Glide still puts the drawable
        // on the target.
        return false
    }

    override fun onException(
        e: Exception?,
        model: String?,
        target: Target<GlideDrawable?>?,
        isFirstResource: Boolean
    ): Boolean {
        // Failures go unreported, and false lets Glide handle the error as it would by default.
        return false
    }
}
