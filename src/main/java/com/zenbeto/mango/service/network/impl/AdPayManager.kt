/*
 * Fetches order details, payment credentials and ticket charges from the shared service and caches
 * each result in a field. The caller is told only onFinish or onError, so it must wait for
 * onFinish before reading through the getters. getAdPayDetail and getAdPay fall back to empty
 * default objects when nothing has been stored, while getTicketCharge can return null. The two
 * payment methods share adPayCall and adPay, so the later request replaces the earlier reference
 * and result. The ticket charge can be filled by either of two endpoints or set directly.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.bean.AdPay
import com.zenbeto.mango.service.network.bean.AdPayDetailBean
import com.zenbeto.mango.service.network.bean.BuyingGroupPay
import com.zenbeto.mango.service.network.bean.TicketCharge
import com.zenbeto.mango.service.network.body.BodRequstAdPay
import retrofit2.Call
import retrofit2.Response

class AdPayManager {

    /**
     * Holds the most recent detail request; each fetch replaces it.
     */
    private var adPayDetailCall: Call<AdPayDetailBean>? = null

    /**
     * Shared by payBuyingGroup and payAdPay, so it refers to whichever payment request was issued
     * last.
     */
    private var adPayCall: Call<AdPay>? = null

    private var adPayDetail: AdPayDetailBean? = null

    private var adPay: AdPay? = null

    private var ticketCharge: TicketCharge? = null

    /**
     * Requests detail for the given id and stores it on success. A null body is replaced by an
     * empty AdPayDetailBean, so after a finished fetch the cached value is never null.
     */
    fun fetchAdPayDetail(callback: Callback, id: String) {
        adPayDetailCall = ServiceHolder.service.getTouringOrder(id)
        adPayDetailCall!!.enqueue(object : ApiCallback<AdPayDetailBean>() {
            override fun onSuccess(response: Response<AdPayDetailBean>) {
                adPayDetail = response.body() ?: AdPayDetailBean()
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    /**
     * Posts the purchase body to the caller-supplied path rather than a fixed endpoint, and
     * expects payment credentials back.
     */
    fun payBuyingGroup(callback: Callback, body: BuyingGroupPay, path: String) {
        adPayCall = ServiceHolder.service.postUrl(path, NetworkUtils.toRequestBody(body))
        adPayCall!!.enqueue(object : ApiCallback<AdPay>() {
            override fun onSuccess(response: Response<AdPay>) {
                // A successful response with no body counts as a failure. The caller gets a fixed
                // message with code -1, and adPay keeps its previous value.
                if (response.body() == null) {
                    callback.onError("支付凭据有误，请重试", -1)
                } else {
                    adPay = response.body() ?: AdPay()
                    callback.onFinish()
                }
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    /**
     * Handles the result the same way as payBuyingGroup, but posts to the balance-pay endpoint
     * with a fixed route.
     */
    fun payAdPay(callback: Callback, body: BodRequstAdPay) {
        adPayCall = ServiceHolder.service.createTouringBalancePay(NetworkUtils.toRequestBody(body))
        adPayCall!!.enqueue(object : ApiCallback<AdPay>() {
            override fun onSuccess(response: Response<AdPay>) {
                if (response.body() == null) {
                    callback.onError("支付凭据有误，请重试", -1)
                } else {
                    adPay = response.body() ?: AdPay()
                    callback.onFinish()
                }
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    /**
     * Fills ticketCharge through the checkTicket endpoint. refreshTicketCharge fills the same
     * field through getTicket, so whichever response finishes last wins.
     */
    fun loadTicketCharge(callback: Callback, id: String) {
        ServiceHolder.service.checkTicket(id)
            .enqueue(object : ApiCallback<TicketCharge>() {
                override fun onSuccess(response: Response<TicketCharge>) {
                    // Unlike the detail and payment fetches, a null body is stored as null here,
                    // so getTicketCharge can return null even after onFinish.
                    ticketCharge = response.body()
                    callback.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    callback.onError(reason, code)
                }
            })
    }

    fun refreshTicketCharge(callback: Callback, id: String) {
        ServiceHolder.service.getTicket(id)
            .enqueue(object : ApiCallback<TicketCharge>() {
                override fun onSuccess(response: Response<TicketCharge>) {
                    ticketCharge = response.body()
                    callback.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    callback.onError(reason, code)
                }
            })
    }

    /**
     * Overwrites the cached charge without any request; passing null clears it.
     */
    fun setTicketCharge(ticketCharge: TicketCharge?) {
        this.ticketCharge = ticketCharge
    }

    fun getTicketCharge(): TicketCharge? = ticketCharge

    /**
     * When no fetch has stored a value, this creates and caches an empty AdPayDetailBean on first
     * access, so the result is never null. A later fetch replaces it.
     */
    fun getAdPayDetail(): AdPayDetailBean {
        if (adPayDetail == null) {
            adPayDetail = AdPayDetailBean()
        }
        return adPayDetail!!
    }

    /**
     * Uses the same lazy empty default as getAdPayDetail, so callers always receive a non-null
     * AdPay.
     */
    fun getAdPay(): AdPay {
        if (adPay == null) {
            adPay = AdPay()
        }
        return adPay!!
    }
}
