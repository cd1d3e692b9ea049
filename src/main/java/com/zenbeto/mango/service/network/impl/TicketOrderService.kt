/*
 * Keeps the results of ticket, chartered e-bike card and destination requests so callers can read
 * them after each request completes. Each query method enqueues one call on ServiceHolder's
 * service. It stores the decoded body in a field of this instance and only then calls
 * callback.onFinish, so a listener can read the new value through the matching require method.
 * Server failures go to callback.onError with the reported reason and code, while local validation
 * failures use code -1 and send no request. The require methods lazily create and keep an empty
 * bean while a field is still null.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.bean.DestinationDetialBean
import com.zenbeto.mango.service.network.bean.NewDestinationDetialBean
import com.zenbeto.mango.service.network.bean.TicketCharge
import com.zenbeto.mango.service.network.body.BodyCancelUseBike
import com.zenbeto.mango.service.network.body.BodyCharteredEbikeCard
import com.zenbeto.mango.service.network.body.BodyCharteredEbikeCardBalance
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Response

class TicketOrderService {

    /**
     * Charge returned by payCharteredEbikeCard; kept separate from pendingTicketCharge, which only
     * queryTicketCharge writes.
     */
    var ticketCharge: TicketCharge? = null
    var pendingTicketCharge: TicketCharge? = null
    /**
     * Most recent getTicket call, replaced by each queryTicketCharge with a non-empty id.
     */
    var ticketChargeCall: Call<TicketCharge>? = null
    var destinationDetial: DestinationDetialBean? = null
    var newDestinationDetial: NewDestinationDetialBean? = null

    /**
     * The coordinates are sent as the JSONArray's JSON text, so [120.1, 30.2] goes out as the
     * string "[120.1,30.2]".
     */
    fun queryDestinationByLngLat(callback: Callback, lnglat: JSONArray) {
        ServiceHolder.getService()
            .getDestinationStatus(lnglat.toString())
            .enqueue(object : ApiCallback<DestinationDetialBean>() {
                override fun onSuccess(response: Response<DestinationDetialBean>) {
                    // A null body stores null here, and requireDestinationDetial then yields a
                    // fresh empty bean.
                    this@TicketOrderService.destinationDetial = response.body()
                    callback.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    callback.onError(reason, code)
                }
            })
    }

    fun cancelUseBike(callback: Callback, body: BodyCancelUseBike) {
        ServiceHolder.getService()
            .cancelOrderAfterScan(NetworkUtils.toRequestBody(body))
            .enqueue(com.zenbeto.mango.service.network.impl.CancelUseBikeCallback(callback))
    }

    fun payCharteredEbikeCard(callback: Callback, body: BodyCharteredEbikeCard) {
        if (body.channel.isNullOrEmpty()) {
            callback.onError("未选择支付渠道", -1)
        } else {
            ServiceHolder.getService()
                .createCharteredEbikeCardCharge(NetworkUtils.toRequestBody(body))
                .enqueue(object : ApiCallback<TicketCharge>() {
                    override fun onSuccess(response: Response<TicketCharge>) {
                        // A missing body is an error here, unlike queryTicketCharge, which
                        // substitutes an empty TicketCharge.
                        if (response.body() == null) {
                            callback.onError("支付凭据有误，请重试", -1)
                        } else {
                            this@TicketOrderService.ticketCharge = response.body() ?: TicketCharge()
                            callback.onFinish()
                        }

                    }

                    override fun showError(reason: String, code: Int) {
                        callback.onError(reason, code)
                    }
                })
        }
    }

    /**
     * Sends the balance body to the service's payCharteredEbikeCard endpoint; BalanceQueryCallback
     * reports only completion, so nothing is stored on this instance.
     */
    fun queryCharteredEbikeBalance(
        callback: Callback,
        body: BodyCharteredEbikeCardBalance
    ) {
        ServiceHolder.getService()
            .payCharteredEbikeCard(NetworkUtils.toRequestBody(body))
            .enqueue(BalanceQueryCallback(callback))
    }

    fun queryTicketCharge(callback: Callback, id: String) {
        // An empty id fails locally and leaves ticketChargeCall unchanged.
        if (id.isEmpty()) {
            callback.onError("凭证id为空", -1)
        } else {
            ticketChargeCall = ServiceHolder.getService().getTicket(id)
            ticketChargeCall!!.enqueue(object : ApiCallback<TicketCharge>() {
                override fun onSuccess(response: Response<TicketCharge>) {
                    this@TicketOrderService.pendingTicketCharge = response.body() ?: TicketCharge()
                    callback.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    callback.onError(reason, code)
                }
            })
        }
    }

    /**
     * This and the other require methods return the same stored instance on later calls until a
     * query overwrites the field, so changes made to that instance persist.
     */
    fun requireDestinationDetial(): DestinationDetialBean {
        if (destinationDetial == null) {
            destinationDetial = DestinationDetialBean()
        }
        return destinationDetial!!
    }

    fun requireNewDestinationDetial(): NewDestinationDetialBean {
        if (newDestinationDetial == null) {
            newDestinationDetial = NewDestinationDetialBean()
        }
        return newDestinationDetial!!
    }

    fun requireTicketCharge(): TicketCharge {
        if (ticketCharge == null) {
            ticketCharge = TicketCharge()
        }
        return ticketCharge!!
    }

    fun requirePendingTicketCharge(): TicketCharge {
        if (pendingTicketCharge == null) {
            pendingTicketCharge = TicketCharge()
        }
        return pendingTicketCharge!!
    }
}
