/*
 * Adapts a NoBody result to a Callback and is used by AccountRepository.unbindQq. Success calls
 * onFinish without inspecting the body; errors pass their reason and code to onError.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import retrofit2.Response

class LogoutCallback(private val callback: Callback) : ApiCallback<NoBody>() {

    override fun onSuccess(response: Response<NoBody>) {
        callback.onFinish()
    }

    override fun showError(reason: String, code: Int) {
        callback.onError(reason, code)
    }
}
