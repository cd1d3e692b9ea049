/*
 * Adapts a response with no body to the plain Callback: a successful response triggers onFinish,
 * and any error reason and code that ApiCallback reports go to onError unchanged.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import retrofit2.Response

class BalanceQueryCallback internal constructor(private val callback: Callback) :
    ApiCallback<NoBody>() {
    override fun onSuccess(response: Response<NoBody>) {
        callback.onFinish()
    }

    override fun showError(reason: String, code: Int) {
        callback.onError(reason, code)
    }
}
