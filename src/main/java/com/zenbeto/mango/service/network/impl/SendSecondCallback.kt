/*
 * Receives the result of the ad monitor request sent by JsonSender.sendSecond and does nothing
 * with either success or error.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback

internal class SendSecondCallback : ApiCallback<NoBody>() {

    override fun showError(reason: String, code: Int) {
    }

    override fun onSuccess(response: retrofit2.Response<NoBody>) {
    }
}
