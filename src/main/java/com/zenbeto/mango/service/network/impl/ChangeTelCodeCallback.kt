/*
 * Forwards the outcome of the request started in TelChangeRepository.saveStringPreference to a
 * Callback. Success becomes onFinish, and failure becomes onError with the same reason and code.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback

class ChangeTelCodeCallback constructor(private val callback: Callback): ApiCallback<NoBody>() {

    override fun onSuccess(response: retrofit2.Response<NoBody>) {
        callback.onFinish()
    }

    override fun showError(reason: String, code: Int) {
        callback.onError(reason, code)
    }
}
