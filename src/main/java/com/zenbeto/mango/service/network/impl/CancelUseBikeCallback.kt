/*
 * Bridges the cancel-after-scan request's ApiCallback<NoBody> to a plain Callback: success calls
 * onFinish without reading the empty body, and showError passes reason and code straight to
 * onError.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import retrofit2.Response

class CancelUseBikeCallback internal constructor(private val callback: Callback) :
    ApiCallback<NoBody>() {
    override fun onSuccess(response: Response<NoBody>) {
        callback.onFinish()
    }

    override fun showError(reason: String, code: Int) {
        callback.onError(reason, code)
    }
}
