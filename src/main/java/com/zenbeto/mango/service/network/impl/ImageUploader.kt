/*
 * Uploads photos from local file paths and submits work-order JSON through the shared service from
 * ServiceHolder. Each request is enqueued asynchronously and its result is turned into onFinish or
 * onError on the caller's Callback. Each successful upload appends a processed CDN URL to
 * photoUrls, which keeps growing across calls on the same instance.
 */
package com.zenbeto.mango.service.network.impl

import com.google.gson.JsonObject
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.bean.ImgUpLoad
import com.zenbeto.mango.service.network.bean.WorkOrder
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import java.io.File

class ImageUploader {

    /**
     * URLs are appended in the order responses arrive, not the order uploads were started, and
     * nothing in this class clears the list.
     */
    var photoUrls = ArrayList<String>()

    /**
     * The JSON is sent as its string form, and any WorkOrder body in the response is ignored; only
     * success or failure reaches the callback.
     */
    fun postJson(cb: Callback, json: JsonObject) {
        ServiceHolder.getService().createWorkOrder(NetworkUtils.toRequestBody(json.toString())).enqueue(WorkOrderCallback(cb))
    }

    fun uploadPhoto(cb: Callback, path: String) {
        val api = ServiceHolder.getService()
        val body = RequestBody.create(
            MediaType.parse("multipart/form-data"),
            File(path)
        )
        // The part is named "file" and uses the full local path as its filename.
        val photo = MultipartBody.Part.createFormData("file", path, body)
        api.uploadCityTube(photo).enqueue(object : ApiCallback<ImgUpLoad>() {

            override fun onSuccess(response: Response<ImgUpLoad>) {
                // A missing body is replaced by a reflectively created default ImgUpLoad, so a URL
                // derived from its default cdnUrl is still appended before onFinish.
                photoUrls.add((response.body() ?: ImgUpLoad::class.java.newInstance()).cdnUrl.extractCode())
                cb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) = cb.onError(reason, errorCode)

        })
    }

    private class WorkOrderCallback(private val cb: Callback) : ApiCallback<WorkOrder>() {

        override fun onSuccess(response: Response<WorkOrder>) = cb.onFinish()

        override fun showError(reason: String, errorCode: Int) = cb.onError(reason, errorCode)

    }

}
