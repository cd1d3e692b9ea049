/*
 * Adapts a bodiless ApiCallback to the plain Callback. A successful response calls onFinish, and
 * an error passes its reason and code to onError unchanged.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import retrofit2.Response

class SubmitEvaluateCallback(private val callback: Callback) : ApiCallback<NoBody>() {

    override fun onSuccess(response: Response<NoBody>) {
        callback.onFinish()
    }

    override fun showError(reason: String, code: Int) {
        callback.onError(reason, code)
    }
}
