package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.JoinApi
import com.zenbeto.mango.service.network.bean.JoinBikeOrder
import com.zenbeto.mango.service.network.bean.JoinOrder
import com.zenbeto.mango.service.network.bean.JoinTicket
import com.zenbeto.mango.service.network.bean.TicketCharge
import retrofit2.Call
import retrofit2.Response

/**
 * @描述: 参团订单数据源
 */
class JoinOrderRepository : JoinApi {


    /**
     * Each result stays null until its load succeeds or its getter first runs.
     */
    private var ticketCharge: TicketCharge? = null

    private var joinOrder: JoinOrder? = null

    private var joinBikeOrder: JoinBikeOrder? = null

    private var joinOrderCall: Call<JoinOrder>? = null

    private var joinBikeOrderCall: Call<JoinBikeOrder>? = null

    private var ticketChargeCall: Call<TicketCharge>? = null

    override fun joinTicketCharge(wqCb: Callback, body: JoinTicket) {

        ticketChargeCall = ServiceHolder.service.createJoinBikeCharge(NetworkUtils.toRequestBody(body))

        ticketChargeCall!!.enqueue(object : ApiCallback<TicketCharge>() {
            override fun onSuccess(response: Response<TicketCharge>) {
                // A null result becomes a reflectively built empty instance, which needs a
                // no-argument constructor, so a successful load never leaves the field null.
                ticketCharge = response.f()
                ticketCharge = ticketCharge ?: TicketCharge::class.java.newInstance()
                wqCb.onFinish()
            }

            // On failure the stored value is left unchanged and only the error is passed on.
            override fun showError(reason: String, i: Int) {
                wqCb.onError(reason, i)
            }
        })
    }

    /**
     * Never returns null: before any load an empty instance is created and kept, so repeated calls
     * return the same object until a load replaces it.
     */
    override fun getTicketCharge(): TicketCharge {
        if (ticketCharge == null) {
            ticketCharge = TicketCharge()
        }
        return ticketCharge!!
    }

    override fun getJoinOrder(): JoinOrder {
        if (joinOrder == null) {
            joinOrder = JoinOrder()
        }
        return joinOrder!!
    }

    override fun loadJoinOrder(wqCb: Callback) {
        joinOrderCall = ServiceHolder.service.getJoinBikeOrder()
        joinOrderCall!!.enqueue(object : ApiCallback<JoinOrder>() {
            override fun onSuccess(response: Response<JoinOrder>) {

                joinOrder = response.f()
                joinOrder = joinOrder ?: JoinOrder::class.java.newInstance()

                wqCb.onFinish()
            }

            override fun showError(reason: String, i: Int) {
                wqCb.onError(reason, i)
            }
        })
    }

    override fun loadJoinBikeOrder(wqCb: Callback) {
        joinBikeOrderCall = ServiceHolder.service.getJoinBike()
        joinBikeOrderCall!!.enqueue(object : ApiCallback<JoinBikeOrder>() {
            override fun onSuccess(response: Response<JoinBikeOrder>) {
                joinBikeOrder = response.f()
                joinBikeOrder = joinBikeOrder ?: JoinBikeOrder::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, i: Int) {
                wqCb.onError(reason, i)
            }
        })
    }

    override fun getJoinBikeOrder(): JoinBikeOrder {
        if (joinBikeOrder == null) {
            joinBikeOrder = JoinBikeOrder()
        }
        return joinBikeOrder!!
    }
}
