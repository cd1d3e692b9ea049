/*
 * Connects the withdrawal request from WalletRepository.submitIncome to a Callback. A successful
 * body-less response calls onFinish, and an error forwards its reason and code as they are.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback

class WithdrawCallback constructor(private val callback: Callback) : ApiCallback<NoBody>() {

    override fun onSuccess(response: retrofit2.Response<NoBody>) {
        callback.onFinish()
    }

    override fun showError(reason: String, code: Int) {
        callback.onError(reason, code)
    }

}
