/*
 * Drives the deposit-refund flow: submitting a refund with optional reasons, cancelling a pending
 * refund, loading refund reasons, and submitting refund details with a payout account. Each
 * request is enqueued asynchronously, its Call is kept in a field for that endpoint, and its
 * result is forwarded to the caller's Callback. Endpoints that return a wallet save it into
 * UserSession before onFinish. The reason list is cached on the instance and served by
 * getRefundReasons, which yields an empty list until fetchRefundReasons has succeeded.
 */
package com.zenbeto.mango.service.network.impl

import com.google.gson.Gson
import com.umeng.analytics.MobclickAgent
import com.zenbeto.mango.core.app.BaseApp
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.service.bean.WalletNew
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.RefundApi
import com.zenbeto.mango.service.network.bean.RefundReason
import com.zenbeto.mango.service.network.body.BodyRefund
import com.zenbeto.mango.service.network.body.BodyRefundWithAccount
import retrofit2.Call
import retrofit2.Response

class RefundService : RefundApi {
    private var refundCall: Call<WalletNew>? = null
    private var reasonsCall: Call<MutableList<RefundReason>>? = null
    private var withdrawCall: Call<NoBody>? = null
    private var walletCall: Call<WalletNew>? = null
    /**
     * Stays null until getRefundReasons first creates it, and is then reused for the life of the
     * instance.
     */
    private var reasons: MutableList<RefundReason>? = null

    override fun submitRefund(wqCb: Callback, reasonId: String, reasonContent: String) {
        val api = ServiceHolder.getService()
        val refund = BodyRefund()
        // Empty arguments leave the field at BodyRefund's default instead of setting an empty
        // string.
        if (reasonId.isNotEmpty()) {
            refund.refundReason = reasonId
        }
        if (reasonContent.isNotEmpty()) {
            refund.refundReasonExtra = reasonContent
        }
        refundCall = api.refundDeposit(NetworkUtils.toRequestBody(refund))
        refundCall!!.enqueue(RefundCallback(wqCb))
    }

    override fun cancelRefund(wqCb: Callback) {
        walletCall = ServiceHolder.getService().cancelDepositRefund()
        walletCall!!.enqueue(WalletCallback(wqCb))
    }

    override fun fetchRefundReasons(wqCb: Callback) {
        reasonsCall = ServiceHolder.getService().getRefundReasons()
        reasonsCall!!.enqueue(object : ApiCallback<MutableList<RefundReason>>() {
            override fun onSuccess(response: Response<MutableList<RefundReason>>) {
                // A null body and an empty list are both treated as failure and reported to
                // analytics with the body as JSON, for example "null" or "[]". The cached list is
                // left untouched on this path.
                if (response.body().isNullOrEmpty()) {
                    MobclickAgent.reportError(
                        BaseApp.instance,
                        "refund reason is null or empty " + Gson().toJson(response.body())
                    )
                    wqCb.onError("未获取到退款原因", -1)
                } else {
                    // The cache is cleared and refilled in place, so a list reference obtained
                    // earlier from getRefundReasons sees the new contents.
                    getRefundReasons().clear()
                    getRefundReasons().addAll(response.body().orEmptyList().toMutableList())
                    for (r in getRefundReasons()) {
                        // Only reasons whose text equals one of the two literal labels are marked
                        // as extra; every other reason is set to false.
                        r.isExtra = r.reason == "其它" || r.reason == "其他"
                    }
                    wqCb.onFinish()
                }
            }

            override fun showError(reason: String, errorCode: Int) = wqCb.onError(reason, errorCode)

        })
    }

    /**
     * Lazily creates the cache, so the result is never null and is the same list instance on every
     * call.
     */
    override fun getRefundReasons(): MutableList<RefundReason> {
        if (reasons == null) {
            reasons = ArrayList()
        }
        return reasons!!
    }

    override fun submitRefundDetail(
        wqCb: Callback,
        name: String,
        account: String,
        type: Int,
        reason: String,
        extra: String
    ) {
        val api = ServiceHolder.getService()
        // Unlike submitRefund, every field is set unconditionally, so empty strings are sent as
        // given.
        val refundBody = BodyRefundWithAccount()
        refundBody.account = account
        refundBody.type = type
        refundBody.refundReasonExtra = extra
        refundBody.name = name
        refundBody.reason = reason

        withdrawCall = api.refundAccount(NetworkUtils.toRequestBody(refundBody))
        withdrawCall!!.enqueue(RefundWithAccountCallback(wqCb))
    }

    /**
     * Saves the returned wallet into the session before signalling success. With no body, a
     * reflectively created default wallet is saved instead.
     */
    private class RefundCallback(private val cb: Callback) : ApiCallback<WalletNew>() {

        override fun onSuccess(response: Response<WalletNew>) {
            UserSession.saveWallet(response.body() ?: WalletNew::class.java.newInstance())
            cb.onFinish()
        }

        override fun showError(reason: String, errorCode: Int) {
            cb.onError(reason, errorCode)
        }
    }

    /**
     * Behaves like RefundCallback: it stores the wallet from the cancel response, or a default one
     * when the body is missing.
     */
    private class WalletCallback(private val cb: Callback) : ApiCallback<WalletNew>() {

        override fun onSuccess(response: Response<WalletNew>) {
            val wallet = response.body() ?: WalletNew::class.java.newInstance()
            UserSession.saveWallet(wallet)
            cb.onFinish()
        }

        override fun showError(reason: String, errorCode: Int) {
            cb.onError(reason, errorCode)
        }
    }

    /**
     * The response carries no data, so success only triggers onFinish.
     */
    private class RefundWithAccountCallback(private val cb: Callback) : ApiCallback<NoBody>() {

        override fun onSuccess(response: Response<NoBody>) = cb.onFinish()

        override fun showError(reason: String, errorCode: Int) {
            cb.onError(reason, errorCode)
        }

    }
}
