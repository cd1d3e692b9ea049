/*
 * Adapts an ApiCallback whose NoBody payload is ignored to a plain Callback: success fires
 * onFinish, and failures pass reason and code through unchanged.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import retrofit2.Response

/**
 * 操作成功时 不关心返回数据的回调
 */
class ReceiptNoBodyCallback(private val callback: Callback) : ApiCallback<NoBody>() {
    override fun onSuccess(response: Response<NoBody>) {
        callback.onFinish()
    }

    override fun showError(reason: String, code: Int) {
        callback.onError(reason, code)
    }
}
