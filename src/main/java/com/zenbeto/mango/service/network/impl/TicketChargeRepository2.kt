/*
 * Loads a ticket charge by id and submits conversions of an amount to balance, caching the loaded
 * TicketCharge. requestChange stores the response in ticketCharge before calling onFinish, so
 * changeTicket returns the loaded data once the callback fires. Before any load, changeTicket
 * creates and returns an empty TicketCharge.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.ChangeTicketApi
import com.zenbeto.mango.service.network.bean.TicketCharge
import com.zenbeto.mango.service.network.body.BodyToChange

// the repository to process data
class TicketChargeRepository2 : ChangeTicketApi {

    private var ticketCharge: TicketCharge? = null

    private var chargeCall: retrofit2.Call<TicketCharge>? = null

    override fun requestChange(wqCb: Callback, id: String) {
        // An empty id is rejected locally with code -1, and no request is sent.
        if (id.isEmpty()) {
            wqCb.onError("凭证id为空", -1)
            return
        }
        val call = ServiceHolder.service.getTicket(id)
        chargeCall = call
        call.enqueue(object : ApiCallback<TicketCharge>() {
            override fun onSuccess(response: retrofit2.Response<TicketCharge>) {
                // A null body is replaced by a reflectively created instance, so the cache is not
                // null after a success.
                ticketCharge = response.body() ?: TicketCharge::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                wqCb.onError(reason, code)
            }

        })

    }

    override fun submitChange(wqCb: Callback, body: BodyToChange) {
        // Only zero fails locally with code -1, and any other amount, including a negative one, is
        // sent to the server.
        if (body.amount == 0) {
            wqCb.onError("转换金额不能为0元", -1)
        } else {
            val service = ServiceHolder.service
            val call = service.transformMangoBalance(NetworkUtils.toRequestBody(body))
            call.enqueue(TicketTransferCallback(wqCb))
        }
    }

    override val changeTicket: TicketCharge
        get() {
            if (ticketCharge == null) {
                ticketCharge = TicketCharge()
            }
            return ticketCharge!!
        }
}
