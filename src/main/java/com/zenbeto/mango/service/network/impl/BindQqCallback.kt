/*
 * Adapts a NoBody API result to a Callback: success ignores the response and calls onFinish, while
 * any error reason and code pass through to onError unchanged.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import retrofit2.Response

class BindQqCallback(private val callback: Callback) : ApiCallback<NoBody>() {
    override fun onSuccess(response: Response<NoBody>) {
        callback.onFinish()
    }

    override fun showError(reason: String, code: Int) {
        callback.onError(reason, code)
    }
}
