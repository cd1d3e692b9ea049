/*
 * Starts balance-charge payments through three endpoints that share one validation and response
 * path, and keeps the latest charge result for reading its ticket id. Each method checks amount
 * and channel locally, failing with code -1 before any request, then posts the serialized body. A
 * success carrying a null body is reported as an error. Otherwise the body replaces ticketCharge
 * and onFinish fires. getGbChargeToken then reads the ticket _id from whichever charge succeeded
 * last.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.service.network.toRequestBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.TicketChargeGbApi
import com.zenbeto.mango.service.network.bean.Ticket
import com.zenbeto.mango.service.network.bean.TicketChargeGB
import com.zenbeto.mango.service.network.body.BodyCreateDeposit
import com.zenbeto.mango.service.network.body.BodyCreatePay
import retrofit2.Call
import retrofit2.Response

class TicketChargeRepository : TicketChargeGbApi {

    /**
     * Shared by all three payment methods, so it references only the most recently started charge.
     */
    private var chargeCall: Call<TicketChargeGB>? = null //充值返回
    private var ticketCharge: TicketChargeGB? = null // 充值Bean

    override fun createGbPay(
        callback: Callback,
        body: BodyCreatePay
    ) {
        // Amount is checked before channel, so when both are missing the amount message is the one
        // reported.
        if (body.amount == null) {
            callback.onError("未选择或输入充值金额", -1)
            return
        }
        if (body.channel.isNullOrEmpty()) {
            callback.onError("未选择或输入充值金额", -1)
            return
        }
        chargeCall = ServiceHolder.getService().createMangoBalanceCharge(body.toRequestBody())
        chargeCall!!.enqueue(object : ApiCallback<TicketChargeGB>() {
            override fun onSuccess(response: Response<TicketChargeGB>) {
                // A successful HTTP reply with no body is turned into an error, leaving any
                // earlier ticketCharge untouched.
                if (response.body() == null) {
                    callback.onError("支付凭据有误，请重试", -1)
                    return
                }
                ticketCharge = response.body() ?: TicketChargeGB()
                callback.onFinish()
            }
            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    override fun confirmGbPay(
        callback: Callback,
        body: BodyCreatePay
    ) {
        if (body.amount == null) {
            callback.onError("未选择或输入充值金额", -1)
            return
        }
        if (body.channel.isNullOrEmpty()) {
            callback.onError("未选择或输入充值金额", -1)
            return
        }
        // Same flow as createGbPay, but posts to the free-deposit charge endpoint.
        chargeCall = ServiceHolder.getService().createMangoBalanceFreeDepositCharge(body.toRequestBody())
        chargeCall!!.enqueue(object : ApiCallback<TicketChargeGB>() {
            override fun onSuccess(response: Response<TicketChargeGB>) {
                if (response.body() == null) {
                    callback.onError("支付凭据有误，请重试", -1)
                    return
                }
                ticketCharge = response.body() ?: TicketChargeGB()
                callback.onFinish()
            }
            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    override fun cancelGbPay(
        callback: Callback,
        body: BodyCreatePay
    ) {
        // Unlike the other two methods, this one gives a distinct message for a missing amount and
        // for a missing channel.
        if (body.amount == null) {
            callback.onError("未输入充值金额", -1)
            return
        }
        if (body.channel.isNullOrEmpty()) {
            callback.onError("未选择支付方式", -1)
            return
        }
        // Posts to createBalanceChargeGB, with the same null-body handling as the other charges.
        chargeCall = ServiceHolder.getService().createBalanceChargeGB(body.toRequestBody())
        chargeCall!!.enqueue(object : ApiCallback<TicketChargeGB>() {
            override fun onSuccess(response: Response<TicketChargeGB>) {
                if (response.body() == null) {
                    callback.onError("支付凭据有误，请重试", -1)
                    return
                }
                ticketCharge = response.body() ?: TicketChargeGB()
                callback.onFinish()
            }
            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    override fun createGbDeposit(
        callback: Callback,
        body: BodyCreateDeposit
    ) {
    }

    override fun getTicketChargeGb(): TicketChargeGB {
        // A default bean is created once and cached, so reads before any successful charge see
        // empty fields.
        return ticketCharge ?: TicketChargeGB().also { ticketCharge=it }
    }

    override fun getGbChargeToken(): String {
        // A null ticket is replaced by an empty Ticket, so before any successful charge this
        // returns "".
        return (getTicketChargeGb().ticket ?: Ticket())._id.nullToEmpty()
    }
}
