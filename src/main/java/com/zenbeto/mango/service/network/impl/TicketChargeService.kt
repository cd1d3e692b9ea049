/*
 * Creates payment charges of several kinds through the shared Retrofit service and keeps the last
 * returned TicketCharge. Each create method first checks its body locally; on a failed check it
 * reports code -1 through onError and sends nothing. Otherwise it serialises the body with
 * toRequestBody and enqueues the call. A successful response with a non-null body replaces the
 * cached charge and fires onFinish, while a null body is reported as an error and leaves the
 * previous charge in place. getTicketCharge and getChargeToken read that cache, so they should be
 * called after onFinish.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.service.network.toRequestBody
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.TicketChargeApi
import com.zenbeto.mango.service.network.bean.Ticket
import com.zenbeto.mango.service.network.bean.TicketCharge
import com.zenbeto.mango.service.network.body.BodyCreateDeposit
import com.zenbeto.mango.service.network.body.BodyCreatePay
import com.zenbeto.mango.service.network.body.BodyFreeAndCommuting
import com.zenbeto.mango.service.network.body.BodyFreeCharge
import retrofit2.Call
import retrofit2.Response

class TicketChargeService : TicketChargeApi {

    private var ticketCharge: TicketCharge? = null

    /**
     * Holds the most recently enqueued call, and each request method overwrites it.
     */
    private var call: Call<TicketCharge>? = null


    override fun createPay(wqCb: Callback, body: BodyCreatePay) {
        when {
            // Amount is checked before channel, so a body missing both reports only once, from
            // this branch.
            body.amount == null -> wqCb.onError("未选择或输入充值金额", -1)
            body.channel.isNullOrEmpty() -> wqCb.onError("未选择或输入充值金额", -1)
            else -> {
                val requestBody = body.toRequestBody()
                call = ServiceHolder.service.createBalanceCharge(requestBody)
                call!!.enqueue(object : ApiCallback<TicketCharge>() {
                    override fun onSuccess(response: Response<TicketCharge>) {
                        when {
                            // A response whose body is null counts as a failure here rather than
                            // being cached as an empty charge.
                            response.body() == null -> wqCb.onError("支付凭据有误，请重试", -1)
                            else -> {
                                ticketCharge = response.body() ?: TicketCharge::class.java.newInstance()
                                wqCb.onFinish()
                            }
                        }
                    }

                    override fun showError(reason: String, code: Int) {
                        wqCb.onError(reason, code)
                    }
                })
            }
        }
    }

    /**
     * Uses the same checks and result handling as createPay and differs only in the endpoint,
     * createRechargeFreeDeposit.
     */
    override fun confirmPay(wqCb: Callback, body: BodyCreatePay) {
        when {
            body.amount == null -> wqCb.onError("未选择或输入充值金额", -1)
            body.channel.isNullOrEmpty() -> wqCb.onError("未选择或输入充值金额", -1)
            else -> {
                val requestBody = body.toRequestBody()
                call = ServiceHolder.service.createRechargeFreeDeposit(requestBody)
                call!!.enqueue(object : ApiCallback<TicketCharge>() {
                    override fun onSuccess(response: Response<TicketCharge>) {
                        when {
                            response.body() == null -> wqCb.onError("支付凭据有误，请重试", -1)
                            else -> {
                                ticketCharge = response.body() ?: TicketCharge::class.java.newInstance()
                                wqCb.onFinish()
                            }
                        }
                    }

                    override fun showError(reason: String, code: Int) {
                        wqCb.onError(reason, code)
                    }
                })
            }
        }
    }

    override fun createFreeCharge(wqCb: Callback, body: BodyFreeCharge) {
    }

    override fun createFreeAndCommuting(wqCb: Callback, body: BodyFreeAndCommuting) {
        when {
            // Only the channel is required here, and no amount is checked for this body type.
            body.channel.isNullOrEmpty() -> wqCb.onError("未选择支付渠道", -1)
            else -> {
                val requestBody = body.toRequestBody()
                call = ServiceHolder.service.createFreeDepositAndCommutingCardCharge(requestBody)
                // Follows the same enqueue pattern as createPay, and a success stores the returned
                // charge for getChargeToken.
                call!!.enqueue(object : ApiCallback<TicketCharge>() {
                    override fun onSuccess(response: Response<TicketCharge>) {
                        when {
                            response.body() == null -> wqCb.onError("支付凭据有误，请重试", -1)
                            else -> {
                                ticketCharge = response.body() ?: TicketCharge::class.java.newInstance()
                                wqCb.onFinish()
                            }
                        }
                    }

                    override fun showError(reason: String, code: Int) {
                        wqCb.onError(reason, code)
                    }
                })
            }
        }
    }

    override fun getTicketCharge(): TicketCharge {
        // Without a successful response, this yields a freshly constructed TicketCharge and caches
        // it, so later calls return the same instance.
        return ticketCharge ?: TicketCharge().also {
            ticketCharge = it
        }
    }

    override fun getChargeToken(): String {
        // A charge without a ticket falls back to a reflectively created Ticket, so the token
        // comes from a default Ticket's _id rather than a null dereference.
        val ticket = getTicketCharge().ticket ?: Ticket::class.java.newInstance()
        return ticket._id.extractCode()
    }

    override fun createDeposit(wqCb: Callback, body: BodyCreateDeposit) {
    }
}
