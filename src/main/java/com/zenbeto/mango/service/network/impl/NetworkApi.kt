/*
 * Implements the account calls with Retrofit. Each method builds a call from
 * ServiceHolder.service, keeps it in a field and enqueues it, so the answer arrives asynchronously
 * through the wrapping callback. Calling a method again replaces its field with the new call.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.bean.Account
import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.service.network.NetworkCallback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.NetworkCallbackHolder
import retrofit2.Call

class NetworkApi : NetworkCallbackHolder {
    private var accountCall: Call<Account>? = null
    private var deleteCall: Call<NoBody>? = null

    /**
     * LoginCallback saves the account (and so the phone number) before the callback hears of it.
     */
    override fun loadAccount(callback: NetworkCallback) {
        accountCall = ServiceHolder.service.getAccount()
        accountCall!!.enqueue(LoginCallback(callback))
    }

    override fun deleteAccount(callback: NetworkCallback) {
        deleteCall = ServiceHolder.service.deleteAccount()
        deleteCall!!.enqueue(DeleteAccountCallback(callback))
    }
}
