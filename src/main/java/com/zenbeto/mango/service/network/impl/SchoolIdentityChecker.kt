/*
 * Wraps the school certification endpoints of the shared service from ServiceHolder. Each request
 * method builds its body, enqueues the Retrofit call asynchronously and passes the outcome to the
 * caller's Callback as onFinish or onError(error, status). Three requests also cache a result in
 * fields: the uploaded image's cdnUrl, the check info and the fail reason. The plain getters
 * return those fields, so a getter reflects server data only after its matching request has
 * reached onFinish. Before that, it yields an empty string or a default object.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.service.network.toRequestBody
import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.SchoolIdentityApi
import com.zenbeto.mango.service.network.bean.ImgUpLoad
import com.zenbeto.mango.service.network.bean.SchoolCheckFailReason
import com.zenbeto.mango.service.network.bean.SchoolCheckInfo
import com.zenbeto.mango.service.network.body.BodySchoolIdentity
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response

class SchoolIdentityChecker : SchoolIdentityApi {

    /**
     * Each Call field holds the handle of the latest request of its kind, and a new request of
     * that kind overwrites it.
     */
    private var identityCall: Call<NoBody>? = null
    private var identityRetryCall: Call<NoBody>? = null
    private var uploadCall: Call<ImgUpLoad>? = null
    private var checkInfoCall: Call<SchoolCheckInfo>? = null
    private var failReasonCall: Call<SchoolCheckFailReason>? = null
    /**
     * Stays empty until an upload succeeds, then holds the response's cdnUrl after extractCode.
     */
    private var cdnUrl: String = ""
    /**
     * Null until cancelSchoolIdentity succeeds or getSchoolCheckInfo fills in a default.
     */
    private var checkInfo: SchoolCheckInfo? = null
    private var checkFailReason: SchoolCheckFailReason? = null


    /**
     * Sends a first certification submission. The NoBody response is not read, so success only
     * signals onFinish.
     */
    override fun submitSchoolIdentity(callback: Callback, bodySchoolIdentity: BodySchoolIdentity) {
         identityCall = ServiceHolder.getService().submitTeacherStudentCert(bodySchoolIdentity.toRequestBody())
                .apply {
                    enqueue(object : ApiCallback<NoBody>() {
                        override fun onSuccess(response: Response<NoBody>) {
                            callback.onFinish()
                        }

                        override fun showError(error: String, status: Int) {
                            callback.onError(error, status)
                        }
                    })
                }
    }

    /**
     * Same flow as submitSchoolIdentity, but it posts to the resubmit endpoint.
     */
    override fun updateSchoolIdentity(callback: Callback, bodySchoolIdentity: BodySchoolIdentity) {
        identityRetryCall = ServiceHolder.getService().resubmitTeacherStudentCert(bodySchoolIdentity.toRequestBody())
                .apply {
                    enqueue(object : ApiCallback<NoBody>() {
                        override fun onSuccess(response: Response<NoBody>) {
                            callback.onFinish()
                        }

                        override fun showError(error: String, status: Int) {
                            callback.onError(error, status)
                        }
                    })
                }
    }

    /**
     * Fetches the fail reason and stores it before onFinish, so the callback can read it through
     * getSchoolCheckFailReason.
     */
    override fun fetchSchoolIdentity(callback: Callback) {
        failReasonCall = ServiceHolder.getService().getSchoolCheckFailReason()
                .apply {
                    enqueue(object : ApiCallback<SchoolCheckFailReason>() {
                        override fun onSuccess(response: Response<SchoolCheckFailReason>) {
                            // A missing body is replaced by a default object, so later reads never
                            // see null.
                            checkFailReason = response.body() ?: SchoolCheckFailReason()
                            callback.onFinish()
                        }

                        override fun showError(error: String, status: Int) {
                            callback.onError(error, status)
                        }
                    })
                }
    }

    override fun requestSchoolCheck(callback: Callback, photoPath: String) {
        val photo = File(photoPath)
        // The file is wrapped as it is and is only read when OkHttp writes the request, not here.
        val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), photo)
        // The form field is named file, and the full photoPath is sent as the filename.
        val body = MultipartBody.Part.createFormData("file", photoPath, requestFile)
        uploadCall = ServiceHolder.getService().uploadTeacherStudentImage(body)
                .apply {
                    enqueue(object : ApiCallback<ImgUpLoad>() {
                        override fun onSuccess(response: Response<ImgUpLoad>) {
                            // With no body, a default ImgUpLoad supplies the cdnUrl, which is
                            // still passed through extractCode.
                            cdnUrl = (response.body() ?: ImgUpLoad()).cdnUrl.extractCode()
                            callback.onFinish()
                        }

                        override fun showError(error: String, status: Int) {
                            callback.onError(error, status)
                        }
                    })
                }
    }

    /**
     * Returns whatever the last successful requestSchoolCheck stored, or an empty string before
     * any upload.
     */
    override fun getSchoolIdentityStatus(): String {
        return cdnUrl
    }

    /**
     * Fetches the school check info and caches it before onFinish, so the callback can read it via
     * getSchoolCheckInfo.
     */
    override fun cancelSchoolIdentity(callback: Callback) {
        checkInfoCall = ServiceHolder.getService().getSchoolCheckInfo()
                .apply {
                    enqueue(object : ApiCallback<SchoolCheckInfo>() {
                        override fun onSuccess(response: Response<SchoolCheckInfo>) {
                            checkInfo = response.body() ?: SchoolCheckInfo()
                            callback.onFinish()
                        }

                        override fun showError(error: String, status: Int) {
                            callback.onError(error, status)
                        }
                    })
                }
    }


    /**
     * Lazily creates a default so callers get a non-null object. The same instance is returned
     * until a later fetch replaces it.
     */
    override fun getSchoolCheckInfo(): SchoolCheckInfo {
        if (checkInfo == null) {
            checkInfo = SchoolCheckInfo()
        }
        return checkInfo!!
    }

    /**
     * Uses the same lazy default as getSchoolCheckInfo, applied to the fail reason.
     */
    override fun getSchoolCheckFailReason(): SchoolCheckFailReason {
        if (checkFailReason == null) {
            checkFailReason = SchoolCheckFailReason()
        }
        return checkFailReason!!
    }


}
