/*
 * Sends the two phone-number change requests through ServiceHolder.service. savePreference posts
 * the new number with a type value, and saveStringPreference posts the number with a code string.
 * Each method builds a BodyChangeTel, serializes it with NetworkUtils.toRequestBody, keeps the
 * Call in a field and enqueues it with a callback that reports only finish or error.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.PreferenceApi
import com.zenbeto.mango.service.network.body.BodyChangeTel

// the repository to process data
class TelChangeRepository : PreferenceApi{

    private var telChangeCall: retrofit2.Call<NoBody>? = null
    private var telChangeCodeCall: retrofit2.Call<NoBody>? = null

    /**---------------- 修改手机 --------------------**/
    override fun savePreference(mvCb: Callback, newTel: String, code: Int) {
        val service = ServiceHolder.service
        val body = BodyChangeTel()
        body.tel = newTel
        // The Int parameter named code is sent as the body's type field, not its code field.
        body.type = code
        val call = service.verifyCodeForTelUpdate(NetworkUtils.toRequestBody(body))
        telChangeCall = call
        call.enqueue(ChangeTelCallback(mvCb))
    }

    override fun saveStringPreference(mvCb: Callback, newTel: String, code: String) {
        val service = ServiceHolder.service
        val body = BodyChangeTel()
        body.tel = newTel
        body.code = code
        val call = service.verifyTelUpdate(NetworkUtils.toRequestBody(body))
        telChangeCodeCall = call
        call.enqueue(ChangeTelCodeCallback(mvCb))
    }
}
