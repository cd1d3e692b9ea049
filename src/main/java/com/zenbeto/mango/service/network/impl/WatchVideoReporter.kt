/*
 * Reports that a video was watched by posting the body to the study-record endpoint, with
 * WatchVideoCallback passing success and failure on to the caller's Callback.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.toRequestBody
import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.WatchVideoApi
import com.zenbeto.mango.service.network.body.BodyWatchVideo
import retrofit2.Call
import retrofit2.Response

class WatchVideoReporter : WatchVideoApi {

    private var watchCall: Call<NoBody>? = null

    override fun reportWatchVideo(callback: Callback, body: BodyWatchVideo) {
        // A null or empty video value is rejected locally: onError fires at once with code -1 and
        // no request is made, so watchCall keeps its earlier value.
        if (body.video.isNullOrEmpty()) {
            callback.onError("未观看视频", -1)
            return
        }
        watchCall = ServiceHolder.serverApi.recordStudy(body.toRequestBody()).apply {
            enqueue(WatchVideoCallback(callback))
        }
    }

    class WatchVideoCallback(private val callback: Callback) : ApiCallback<NoBody>() {
        override fun onSuccess(response: Response<NoBody>) {
            callback.onFinish()
        }

        override fun showError(reason: String, code: Int) {
            callback.onError(reason, code)
        }
    }
}
