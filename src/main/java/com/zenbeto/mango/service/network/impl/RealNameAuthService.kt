/*
 * Checks a real-name authentication body locally and, only when it passes, submits it to the
 * certification endpoint. On success it stores the server's popup flag in UserSession and then
 * signals the caller.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.RealNameAuthApi
import com.zenbeto.mango.service.network.bean.CertBean
import com.zenbeto.mango.service.network.body.BodyRealNameAuth
import retrofit2.Call
import retrofit2.Response

class RealNameAuthService : RealNameAuthApi {

    private var call: Call<CertBean>? = null

    /**
     * Checks run in a fixed order: certificate number, then type, then name. The first failure
     * reports its message with code -1 and returns without sending any request.
     */
    override fun submitRealNameAuth(cb: Callback, auth: BodyRealNameAuth) {
        if (auth.certNo.isNullOrEmpty()) {
            cb.onError("缺少身份证号", -1)
            return
        }
        if (auth.certType == null) {
            cb.onError("未选择认证类型", -1)
            return
        }
        if (auth.name.isNullOrEmpty()) {
            cb.onError("未填写姓名", -1)
            return
        }
        // The field holds only the most recent call, and each submission replaces it.
        call = ServiceHolder.getService().submitCert(NetworkUtils.toRequestBody(auth))
        call!!.enqueue(RealNameAuthCallback(cb))
    }

    private class RealNameAuthCallback(private val wqCb: Callback) : ApiCallback<CertBean>() {

        override fun onSuccess(response: Response<CertBean>) {
            // With no body, a default CertBean is created reflectively, so the flag falls back to
            // that instance's default value.
            val cert = response.body() ?: CertBean::class.java.newInstance()
            // The flag is set before onFinish so code reacting to success already sees the updated
            // session value.
            UserSession.showCertPopup = cert.isShowPopup
            wqCb.onFinish()
        }

        override fun showError(reason: String, errorCode: Int) = wqCb.onError(reason, errorCode)

    }

}
