/*
 * Forwards the outcome of confirmFinishClick's request to a plain Callback: a successful response
 * becomes onFinish with the body ignored, and errors pass their reason and code to onError.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import retrofit2.Response

class FinishResultCallback internal constructor(private val callback: Callback) :
    ApiCallback<NoBody>() {
    override fun onSuccess(response: Response<NoBody>) {
        callback.onFinish()
    }

    override fun showError(reason: String, code: Int) {
        callback.onError(reason, code)
    }
}
