/*
 * Requests payment charges for three deposit-related variants through the shared service. Each
 * variant first requires a payment channel, then enqueues its request. A non-null TicketCharge
 * body is stored in `charge` before onFinish, while a null body yields an error with code -1.
 * getTicketCharge returns the last stored charge, or a lazily created empty one, and
 * getChargeToken derives a token from that charge's ticket id.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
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

class TicketPaymentService : TicketChargeApi {

    /**
     * Shared by all three create methods, so the most recent successful response overwrites any
     * earlier charge.
     */
    private var charge: TicketCharge? = null
    private var call: Call<TicketCharge>? = null

    override fun createPay(cb: Callback, body: BodyCreatePay) {
    }

    override fun confirmPay(cb: Callback, body: BodyCreatePay) {
    }

    override fun createFreeCharge(cb: Callback, body: BodyFreeCharge) {
        // A null or empty channel fails immediately with code -1, and no request is sent.
        if (body.channel.isNullOrEmpty()) {
            cb.onError("未选择支付渠道", -1)
            return
        }
        ServiceHolder.getService().createFreeDepositCharge(NetworkUtils.toRequestBody(body)).enqueue(
            object : ApiCallback<TicketCharge>() {
                override fun onSuccess(response: Response<TicketCharge>) {
                    // A null body counts as an error, and `charge` keeps its previous value in
                    // that case.
                    if (response.body() != null) {
                        charge = response.body() ?: TicketCharge::class.java.newInstance()
                        cb.onFinish()
                    } else {
                        cb.onError("支付凭据有误，请重试", -1)
                    }
                }

                override fun showError(reason: String, errorCode: Int) = cb.onError(reason, errorCode)

            }
        )
    }

    override fun createDeposit(cb: Callback, body: BodyCreateDeposit) {
        // Same channel check as createFreeCharge. Here the Call is also kept in `call`, replacing
        // any earlier one.
        if (body.channel.isNullOrEmpty()) {
            cb.onError("未选择支付渠道", -1)
            return
        }
        call = ServiceHolder.getService().createDeposit(NetworkUtils.toRequestBody(body))
        call!!.enqueue(object : ApiCallback<TicketCharge>() {
                override fun onSuccess(response: Response<TicketCharge>) {
                    if (response.body() != null) {
                        charge = response.body() ?: TicketCharge::class.java.newInstance()
                        cb.onFinish()
                    } else {
                        cb.onError("支付凭据有误，请重试", -1)
                    }
                }

                override fun showError(reason: String, errorCode: Int) = cb.onError(reason, errorCode)
            }
        )
    }

    override fun createFreeAndCommuting(cb: Callback, body: BodyFreeAndCommuting) {
        // Same validation and success handling as the other two create methods, but for the
        // combined free-deposit and commuting-card charge.
        if (body.channel.isNullOrEmpty()) {
            cb.onError("未选择支付渠道", -1)
            return
        }
        call = ServiceHolder.getService().createFreeDepositAndCommutingCardCharge(NetworkUtils.toRequestBody(body))
        call!!.enqueue(
            object : ApiCallback<TicketCharge>() {
                override fun onSuccess(response: Response<TicketCharge>) {
                    if (response.body() != null) {
                        charge = response.body() ?: TicketCharge::class.java.newInstance()
                        cb.onFinish()
                    } else {
                        cb.onError("支付凭据有误，请重试", -1)
                    }
                }

                override fun showError(reason: String, errorCode: Int) = cb.onError(reason, errorCode)
            })
    }

    /**
     * Before any successful create call this returns a blank TicketCharge rather than null, and
     * later calls return the same object until a response replaces it.
     */
    override fun getTicketCharge(): TicketCharge {
        if (charge == null) {
            charge = TicketCharge()
        }
        return charge!!
    }

    override fun getChargeToken(): String {
        // When the charge has no ticket, a default Ticket is created reflectively, so the token
        // comes from extractCode applied to its default _id.
        return (getTicketCharge().ticket ?: Ticket::class.java.newInstance())._id.extractCode()
    }

}
