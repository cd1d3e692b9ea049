/*
 * Wraps the share, invite, rebate and wallet network requests, each sent asynchronously through
 * ServiceHolder.service. Fetch methods store the response body in a private field or list and then
 * call onFinish on the caller's Callback, so a getter shows data only after that callback fires.
 * Errors go straight to onError with the reason and code from ApiCallback. Submit methods build a
 * Gson JSON body and report only success or failure. Cached state lives on the instance, and each
 * successful fetch overwrites it.
 */
package com.zenbeto.mango.service.network.impl

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.ShareApi
import com.zenbeto.mango.service.network.bean.AliAuthBean
import com.zenbeto.mango.service.network.bean.InvestFriendBean
import com.zenbeto.mango.service.network.bean.InvestShareBean
import com.zenbeto.mango.service.network.bean.RedpacketRecordBean
import com.zenbeto.mango.service.network.bean.ShareInfoBean
import com.zenbeto.mango.service.network.bean.UnInvestTel
import com.zenbeto.mango.service.network.bean.UninvestFriendBean
import com.zenbeto.mango.service.network.body.BodyShareApp
import com.zenbeto.mango.service.network.body.BodyShareOrder

internal class InviteRepository : ShareApi {

    /**
     * Each new share request replaces the stored call reference for its kind, so only the latest
     * one is held.
     */
    private var shareOrderCall: retrofit2.Call<NoBody>? = null
    private var shareAppCall: retrofit2.Call<NoBody>? = null

    private var shareInfoCall: retrofit2.Call<ShareInfoBean>? = null
    /**
     * Raw body of the last successful fetchShareInfo. It stays null if the server sent no body,
     * and getShareInfo then substitutes an empty bean.
     */
    private var shareInfo: ShareInfoBean? = null
    private var cashbackCall: retrofit2.Call<NoBody>? = null
    private var investShare: InvestShareBean? = null
    private var redpacketRecord: RedpacketRecordBean? = null
    /**
     * These lists are changed in place with clear and addAll rather than reassigned, so a list
     * already returned by a getter shows later fetches.
     */
    private var uninvestFriends = ArrayList<UninvestFriendBean>()
    private var investFriends = ArrayList<InvestFriendBean>()
    private var friendList = ArrayList<ShareInfoBean.FriendList>()
    /**
     * Starts empty and is set only by fetchAuthUrl.
     */
    var authUrl: String = ""

    override fun clearShareCache() {
        cashbackCall = ServiceHolder.service.postShare()
        // The result of this request is ignored
        cashbackCall!!.enqueue(object : ApiCallback<NoBody>() {
            override fun onSuccess(response: retrofit2.Response<NoBody>) {}
            override fun showError(reason: String, code: Int) {}
        })
    }

    override fun shareOrder(wqCb: Callback, id: String, body: BodyShareOrder) {
        // Rejects a missing channel before any network call, with a fixed message and the local
        // code -1 rather than a server code.
        if (body.channel == null) {
            wqCb.onError("未设定分享渠道", -1)
            return
        }
        shareOrderCall = ServiceHolder.service.shareOrder(id, NetworkUtils.toRequestBody(body))
        shareOrderCall!!.enqueue(object : ApiCallback<NoBody>() {
            override fun onSuccess(response: retrofit2.Response<NoBody>) {
                wqCb.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                wqCb.onError(reason, code)
            }
        })
    }

    override fun fetchShareInfo(wqCb: Callback) {
        shareInfoCall = ServiceHolder.service.getShareInfo()
        shareInfoCall!!.enqueue(object : ApiCallback<ShareInfoBean>() {
            override fun onSuccess(response: retrofit2.Response<ShareInfoBean>) {
                // The list is cleared before the body is read, so a null body leaves friendList
                // empty while shareInfo becomes null.
                friendList.clear()
                shareInfo = response.body()
                // A null body is replaced by a reflectively created bean, which needs a
                // no-argument constructor; getShareInfo calls ShareInfoBean() directly, so one
                // exists.
                val resp = response.body() ?: ShareInfoBean::class.java.newInstance()
                friendList.addAll(resp.friendList.orEmptyList())
                wqCb.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                wqCb.onError(reason, code)
            }
        })
    }

    /**
     * A call before any fetch creates and caches an empty bean, which a later successful fetch
     * replaces.
     */
    override fun getShareInfo(): ShareInfoBean {
        if (shareInfo == null) shareInfo = ShareInfoBean()
        return shareInfo!!
    }

    /**
     * Returns the live internal list, not a copy; the next successful fetchShareInfo clears and
     * refills it.
     */
    override fun getFriendList2(): List<ShareInfoBean.FriendList> {
        return friendList
    }

    override fun shareApp(wqCb: Callback, body: BodyShareApp) {
        if (body.channel == null) {
            wqCb.onError("未设定分享渠道", -1)
            return
        }
        shareAppCall = ServiceHolder.service.recordShare(NetworkUtils.toRequestBody(body))
        shareAppCall!!.enqueue(object : ApiCallback<NoBody>() {
            override fun onSuccess(response: retrofit2.Response<NoBody>) {
                wqCb.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                wqCb.onError(reason, code)
            }
        })
    }

    fun fetchInvestShare(wqCb: Callback) {
        // Unlike the share calls, this call is not kept in a field.
        ServiceHolder.service.getRebateRankList().enqueue(object : ApiCallback<InvestShareBean>() {
            override fun onSuccess(response: retrofit2.Response<InvestShareBean>) {
                // A null body still leaves a non-null investShare, so getInvestShare afterwards
                // returns an empty bean rather than a fresh one.
                investShare = response.body() ?: InvestShareBean::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                wqCb.onError(reason, code)
            }
        })
    }

    fun getInvestShare(): InvestShareBean {
        if (investShare == null) investShare = InvestShareBean()
        return investShare!!
    }

    fun submitCashback(wqCb: Callback, amount: Int) {
        // The amount is sent as a JSON integer, for example {"amount":50} for 50.
        val param = JsonObject().apply {
            addProperty("amount", amount)
        }
        ServiceHolder.service.updateWalletBalance(NetworkUtils.toRequestBody(param.toString())).enqueue(object : ApiCallback<NoBody>() {
            override fun onSuccess(response: retrofit2.Response<NoBody>) {
                wqCb.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                wqCb.onError(reason, code)
            }
        })
    }

    /**
     * Each user becomes an object with name and tel inside a "tels" array. Two users give
     * {"tels":[{"name":…,"tel":…},{…}]}, and an empty list still sends {"tels":[]}.
     */
    fun fetchUninvestFriends(wqCb: Callback, list: ArrayList<UnInvestTel.User>) {
        val param = JsonObject()
        val array = JsonArray()
        list.forEach { item ->
            val obj = JsonObject().apply {
                addProperty("name", item.name)
                addProperty("tel", item.tel)
            }
            array.add(obj)
        }
        param.add("tels", array)
        ServiceHolder.service.listUninvitedFriends(NetworkUtils.toRequestBody(param.toString()))
            .enqueue(object : ApiCallback<MutableList<UninvestFriendBean>>() {
                override fun onSuccess(response: retrofit2.Response<MutableList<UninvestFriendBean>>) {
                    uninvestFriends.clear()
                    // The old contents are dropped first, so a failed request keeps the previous
                    // list but a successful one fully replaces it.
                    uninvestFriends.addAll(response.body().orEmptyList())
                    wqCb.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    wqCb.onError(reason, code)
                }
            })
    }

    /**
     * Exposes the mutable internal list itself; callers see it change after the next successful
     * fetchUninvestFriends.
     */
    fun getUninvestFriends() = uninvestFriends

    fun fetchInvestFriends(wqCb: Callback) {
        ServiceHolder.service.getInvitedByList()
            .enqueue(object : ApiCallback<MutableList<InvestFriendBean>>() {
                override fun onSuccess(response: retrofit2.Response<MutableList<InvestFriendBean>>) {
                    investFriends.clear()
                    // Same clear-then-fill pattern as uninvestFriends, which replaces rather than
                    // appends on each success.
                    investFriends.addAll(response.body().orEmptyList())
                    wqCb.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    wqCb.onError(reason, code)
                }
            })
    }

    /**
     * Returns the live list, so its contents change after every successful fetchInvestFriends.
     */
    fun getInvestFriends() = investFriends

    /**
     * type defaults to 1 and is passed unchanged to getRebateRecords; the result overwrites
     * redpacketRecord whatever type was asked for.
     */
    fun fetchRedpacketRecord(wqCb: Callback, type: Int = 1) {
        ServiceHolder.service.getRebateRecords(type)
            .enqueue(object : ApiCallback<RedpacketRecordBean>() {
                override fun onSuccess(response: retrofit2.Response<RedpacketRecordBean>) {
                    redpacketRecord = response.body() ?: RedpacketRecordBean::class.java.newInstance()
                    wqCb.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    wqCb.onError(reason, code)
                }
            })
    }

    fun getRedpacketRecord(): RedpacketRecordBean {
        // A call before any fetch creates and caches an empty record.
        if (redpacketRecord == null) redpacketRecord = RedpacketRecordBean()
        return redpacketRecord!!
    }

    fun fetchAuthUrl(wqCb: Callback) {
        ServiceHolder.service.getAlipayAuth().enqueue(object : ApiCallback<AliAuthBean>() {
            override fun onSuccess(response: retrofit2.Response<AliAuthBean>) {
                // With a null body, authUrl gets whatever url the freshly created AliAuthBean
                // holds. onFinish is still called, so callers cannot tell this case from a real
                // result.
                val data = response.body() ?: AliAuthBean::class.java.newInstance()
                authUrl = data.url
                wqCb.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                wqCb.onError(reason, code)
            }
        })
    }

    /**
     * amount.toInt() truncates toward zero, so 12.9 is sent as 12 and 0.7 as 0.
     */
    fun submitWithdraw(wqCb: Callback, amount: Float, channel: String, authCode: String) {
        val param = JsonObject().apply {
            // Fractional input is dropped rather than rounded. A caller needing exact values must
            // pass whole amounts.
            addProperty("amount", amount.toInt())
            addProperty("channel", channel)
            addProperty("authCode", authCode)
        }
        ServiceHolder.service.withdrawWallet(NetworkUtils.toRequestBody(param.toString())).enqueue(object : ApiCallback<NoBody>() {
            override fun onSuccess(response: retrofit2.Response<NoBody>) {
                wqCb.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                wqCb.onError(reason, code)
            }
        })
    }

    /**
     * Sends the same body shape as submitWithdraw, with truncated amount, channel and authCode,
     * but to transformBalance.
     */
    fun submitTransfer(wqCb: Callback, amount: Float, channel: String, authCode: String) {
        val param = JsonObject().apply {
            addProperty("amount", amount.toInt())
            addProperty("channel", channel)
            addProperty("authCode", authCode)
        }
        ServiceHolder.service.transformBalance(NetworkUtils.toRequestBody(param.toString())).enqueue(object : ApiCallback<NoBody>() {
            override fun onSuccess(response: retrofit2.Response<NoBody>) {
                wqCb.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                wqCb.onError(reason, code)
            }
        })
    }

    /**
     * Builds a body such as {"type":2,"tels":["a","b"]} from type 2 and two numbers. An empty list
     * sends an empty array.
     */
    fun submitTels(wqCb: Callback, type: Int, tels: ArrayList<String>) {
        val tel = JsonArray()
        tels.forEach { tel.add(it) }
        val param = JsonObject().apply {
            addProperty("type", type)
            add("tels", tel)
        }
        ServiceHolder.service.sendSms(NetworkUtils.toRequestBody(param.toString())).enqueue(object : ApiCallback<NoBody>() {
            override fun onSuccess(response: retrofit2.Response<NoBody>) {
                wqCb.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                wqCb.onError(reason, code)
            }
        })
    }
}
