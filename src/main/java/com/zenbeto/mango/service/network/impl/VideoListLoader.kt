/*
 * Loads the video list from the server into one long-lived list that getVideoList hands out
 * directly, so callers holding it see each refresh in place. On success the list is cleared and
 * refilled before onFinish; on failure it stays as it was and only the reason and code are passed
 * on.
 */
package com.zenbeto.mango.service.network.impl

import com.google.gson.JsonObject
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.service.network.buildFieldString
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.VideoApi
import com.zenbeto.mango.service.network.bean.VideoList
import retrofit2.Call
import retrofit2.Response

class VideoListLoader : VideoApi {

    private var videoListCall: Call<MutableList<VideoList>>? = null
    private val videoList: MutableList<VideoList> = mutableListOf()
    override fun getVideoList(): MutableList<VideoList> = videoList
    override fun getVideoCount(): Int = videoList.size

    override fun fetchVideoList(callback: Callback) {
        // Passes an empty JsonObject, 0, a JsonObject whose queue is -1, 0 again, and a field
        // string built from the VideoList class.
        videoListCall = ServiceHolder.serverApi.getVideoList(
            JsonObject(),
            0,
            JsonObject().apply { addProperty("queue", -1) },
            0,
            buildFieldString(VideoList::class.java)
        ).apply {
            enqueue(object : ApiCallback<MutableList<VideoList>>() {
                override fun onSuccess(response: Response<MutableList<VideoList>>) {
                    // Clearing first keeps getVideoCount in step with the latest response. For
                    // example, 5 old items and 3 new ones give 3, not 8.
                    videoList.clear()
                    videoList.addAll(response.body().orEmptyList().toList())
                    callback.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    callback.onError(reason, code)
                }
            })
        }
    }
}
