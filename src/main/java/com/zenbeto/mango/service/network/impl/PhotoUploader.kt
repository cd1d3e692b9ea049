/*
 * Uploads an image file as a multipart request, keeps the URL the server returns for it, and
 * separately submits a photo body to the finish-order endpoint. requestUpload and uploadPhoto each
 * enqueue an asynchronous call and report back only through the given Callback: onFinish on
 * success, or onError with the reason and code. getUploadUrl reads state that only a successful
 * requestUpload writes, so it returns an empty string until that callback has fired.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.service.network.toRequestBody
import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.UploadPhotoApi
import com.zenbeto.mango.service.network.bean.ImgUpLoad
import com.zenbeto.mango.service.network.body.BodyUploadPhoto
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import java.io.File

class PhotoUploader : UploadPhotoApi {

    private var imgUploadCall: Call<ImgUpLoad>? = null
    private var bodyUploadCall: Call<NoBody>? = null
    /**
     * Starts empty and is replaced on each successful image upload. It is never cleared on
     * failure, so a failed upload leaves the previous URL in place.
     */
    private var cdnUrl = ""
    override fun getUploadUrl(): String = cdnUrl

    override fun requestUpload(callback: Callback, photoPath: String) {
        // The form part is named file, carries photoPath as its file name, and uses the file
        // contents as its body.
        val part = MultipartBody.Part.createFormData(
            "file", photoPath, RequestBody.create(
                MediaType.parse("multipart/form-data"), File(photoPath)
            )
        )
        imgUploadCall = ServiceHolder.serverApi.uploadDispatchWorkOrderImage(part).apply {
            enqueue(object : ApiCallback<ImgUpLoad>() {
                override fun onSuccess(response: Response<ImgUpLoad>) {
                    cdnUrl = (response.body() ?: ImgUpLoad()).cdnUrl.extractCode()
                    callback.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    callback.onError(reason, code)
                }
            })
        }
    }

    override fun uploadPhoto(callback: Callback, body: BodyUploadPhoto) {
        bodyUploadCall = ServiceHolder.serverApi.finishOrderWithPhoto(body.toRequestBody()).apply {
            enqueue(BodyUploadCallback(callback))
        }
    }

    class BodyUploadCallback(private val callback: Callback) : ApiCallback<NoBody>() {
        override fun onSuccess(response: Response<NoBody>) {
            callback.onFinish()
        }

        override fun showError(reason: String, code: Int) {
            callback.onError(reason, code)
        }
    }
}
