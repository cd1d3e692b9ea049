/*
 * Handles a bodiless response by doing nothing on success or on error, so its request's outcome is
 * never reported onward.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import retrofit2.Response

class SubmitNumberAltCallback : ApiCallback<NoBody>() {

    override fun onSuccess(response: Response<NoBody>) {
    }

    override fun showError(reason: String, code: Int) {
    }
}
