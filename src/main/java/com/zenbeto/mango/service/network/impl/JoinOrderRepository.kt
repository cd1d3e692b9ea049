/*
 * Fetches order and ticket-charge data from the server and caches the latest result of each for
 * later synchronous reads. Each request method builds a Retrofit call, stores it in a field, and
 * enqueues it. On success it replaces the cached value with the response body, or with a freshly
 * constructed empty object when the body is null, then calls the caller's Callback onFinish;
 * failures go to onError unchanged. The getters never return null, because they create an empty
 * object when nothing is cached, so callers see server data only after onFinish has fired.
 */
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
     * Backing value for ticketCharge; null until a submit succeeds or the getter first runs, and
     * overwritten by each later successful submit.
     */
    private var _ticketCharge: TicketCharge? = null

    private var _joinOrder: JoinOrder? = null

    private var _joinBikeOrder: JoinBikeOrder? = null

    /**
     * Each call field is reassigned on every request and is not read elsewhere in this class.
     */
    private var joinOrderCall: Call<JoinOrder>? = null

    private var joinBikeOrderCall: Call<JoinBikeOrder>? = null

    private var ticketChargeCall: Call<TicketCharge>? = null

    /**
     * Serializes body with NetworkUtils.toRequestBody and sends it through createJoinBikeCharge;
     * the result is read afterwards through ticketCharge.
     */
    override fun submitJoinTicket(wqCb: Callback, body: JoinTicket) {

        ticketChargeCall = ServiceHolder.service.createJoinBikeCharge(NetworkUtils.toRequestBody(body))

        ticketChargeCall!!.enqueue(object : ApiCallback<TicketCharge>() {
            override fun onSuccess(response: Response<TicketCharge>) {
                _ticketCharge = response.body()
                // A successful response can still carry a null body, so an empty TicketCharge is
                // created reflectively through its no-arg constructor to keep the getter from
                // handing out stale data.
                _ticketCharge = _ticketCharge ?: TicketCharge::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, i: Int) {
                wqCb.onError(reason, i)
            }
        })
    }

    /**
     * Lazily creates an empty TicketCharge when nothing has loaded, so reading before onFinish
     * yields defaults rather than null.
     */
    override val ticketCharge: TicketCharge get() {
        if (_ticketCharge == null) {
            _ticketCharge = TicketCharge()
        }
        return _ticketCharge!!
    }

    override val joinOrder: JoinOrder get() {
        if (_joinOrder == null) {
            _joinOrder = JoinOrder()
        }
        return _joinOrder!!
    }

    /**
     * Success replaces any previously cached order; on error the old cached value stays in place.
     */
    override fun loadJoinOrder(wqCb: Callback) {
        joinOrderCall = ServiceHolder.service.getJoinBikeOrder()
        joinOrderCall!!.enqueue(object : ApiCallback<JoinOrder>() {
            override fun onSuccess(response: Response<JoinOrder>) {

                _joinOrder = response.body()
                _joinOrder = _joinOrder ?: JoinOrder::class.java.newInstance()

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
                _joinBikeOrder = response.body()
                _joinBikeOrder = _joinBikeOrder ?: JoinBikeOrder::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, i: Int) {
                wqCb.onError(reason, i)
            }
        })
    }

    /**
     * Mirrors joinOrder: an empty JoinBikeOrder is returned until loadJoinBikeOrder succeeds.
     */
    override val joinBikeOrder: JoinBikeOrder get() {
        if (_joinBikeOrder == null) {
            _joinBikeOrder = JoinBikeOrder()
        }
        return _joinBikeOrder!!
    }
}
