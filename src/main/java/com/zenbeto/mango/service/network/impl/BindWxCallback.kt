/*
 * Bridges a NoBody API result to a Callback and is used by AccountRepository.bindWx: success calls
 * onFinish without reading the body, and errors forward their reason and code to onError.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import retrofit2.Response

/**
 * 微信绑定回调，直接返回成功
 */
class BindWxCallback(private val callback: Callback) : ApiCallback<NoBody>() {
    override fun onSuccess(response: Response<NoBody>) {
        callback.onFinish()
    }

    override fun showError(reason: String, code: Int) {
        callback.onError(reason, code)
    }
}
