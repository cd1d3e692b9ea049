package com.zenbeto.mango.service.network.impl

import com.google.gson.JsonObject
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.service.network.toJsonObject
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.VideoApi
import com.zenbeto.mango.service.network.bean.VideoList
import retrofit2.Call
import retrofit2.Response

class VideoListLoader : VideoApi {

    private var videoListCall: Call<List<VideoList>>? = null
    /**
     * The list stays the same instance for the loader's lifetime, and videoCount always equals its
     * size.
     */
    override val videoList: MutableList<VideoList> = mutableListOf()
    override val videoCount: Int get() = videoList.size

    override fun fetchVideoList(callback: Callback) {
        videoListCall = ServiceHolder.serverApi.getVideoList(
            JsonObject(),
            0,
            JsonObject().apply { addProperty("queue", -1) },
            0,
            VideoList::class.java.toJsonObject()
        ).apply {
            enqueue(object : ApiCallback<List<VideoList>>() {
                override fun onSuccess(response: Response<List<VideoList>>) {
                    // Only changed on success, so an error keeps the previous entries. A success
                    // replaces them rather than appending, and a null body leaves the list empty.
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
