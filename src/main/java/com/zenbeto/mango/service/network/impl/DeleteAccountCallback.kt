/*
 * Bridges a NoBody result to a Callback; AccountRepository uses it when unbinding WeChat. Success
 * only calls onFinish and ignores the body, while errors forward their reason and code to onError.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import retrofit2.Response

class DeleteAccountCallback(private val callback: Callback) : ApiCallback<NoBody>() {

    override fun onSuccess(response: Response<NoBody>) {
        callback.onFinish()
    }

    override fun showError(reason: String, code: Int) {
        callback.onError(reason, code)
    }
}
