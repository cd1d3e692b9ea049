/*
 * Submits a credit appeal, either directly with a prepared body or in two steps that first upload
 * one photo and then submit. The upload path builds a BodyAppealCredit from the uploaded image's
 * cdnUrl and runs it through submitAppealCredit, so both paths share the same checks. Each path
 * stores its latest call in a field.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.AppealApi
import com.zenbeto.mango.service.network.bean.ImgUpLoad
import com.zenbeto.mango.service.network.body.BodyAppealCredit
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

class CreditAppeal : AppealApi {

    private var appealCall: retrofit2.Call<NoBody>? = null
    /**
     * The checks run in order: credit id, reason, then photos. The first check that fails reports
     * code -1 and no request is sent.
     */
    override fun submitAppealCredit(wqCb: Callback, body: BodyAppealCredit) {
        val creditId = body.creditId
        if (creditId.isNullOrEmpty()) {
            wqCb.onError("未选择扣分项", -1)
            return
        }

        val reason = body.reason
        if (reason.isNullOrEmpty()) {
            wqCb.onError("未填写申诉理由", -1)
            return
        }

        // Only null is rejected, so an empty photo list still goes to the server.
        if (body.photos == null) {
            wqCb.onError("未选择图片", -1)
            return
        }

        appealCall =
            ServiceHolder.service.submitCreditAppeal(NetworkUtils.toRequestBody(body))
                .apply { enqueue(AppealCallback(wqCb)) }
    }

    private var uploadCall: retrofit2.Call<ImgUpLoad>? = null
    /**
     * The photo is uploaded before the id and reason are checked. With an empty _creditId, the
     * image is still uploaded, and the error comes from submitAppealCredit afterwards.
     */
    override fun submitAppeal(
        wqCb: Callback,
        _creditId: String,
        _reason: String,
        photoPath: String
    ) {
        val photo = File(photoPath)
        val requestImgBody = RequestBody.create(MediaType.parse("multipart/form-data"), photo)
        // The form field is named "file", and the full photoPath is sent as the file name.
        val photoBody = MultipartBody.Part.createFormData("file", photoPath, requestImgBody)
        uploadCall =
            ServiceHolder.service.uploadCreditAppealImage(photoBody)
                .apply {
                    enqueue(object : ApiCallback<ImgUpLoad>() {
                        override fun showError(reason: String, code: Int) {
                            wqCb.onError(reason, code)
                        }

                        override fun onSuccess(response: retrofit2.Response<ImgUpLoad>) {
                            // If the upload response has no body, a default ImgUpLoad is used, and
                            // the photo entry becomes its cdnUrl passed through nullToEmpty.
                            val param = BodyAppealCredit().apply {
                                this.creditId = _creditId
                                this.reason = _reason
                                photos = arrayListOf(
                                    (response.body() ?: ImgUpLoad()).cdnUrl.nullToEmpty()
                                )
                            }
                            // The success and error results of the second request are forwarded
                            // unchanged to the caller's callback.
                            submitAppealCredit(object : Callback {
                                override fun onError(reason: String, code: Int) {
                                    wqCb.onError(reason, code)
                                }

                                override fun onFinish() {
                                    wqCb.onFinish()
                                }
                            }, param)
                        }
                    })
                }
    }
}
