/*
 * Fetches the join-bike wallet data (income summary, withdrawal, invitation and join-bike records,
 * and total income) and submits withdrawals and refunds through ServiceHolder.service. Each fetch
 * writes its result into a cached field before calling onFinish, so callers should read the
 * matching property only after the callback fires. The list properties create their backing lists
 * lazily, and each list fetch clears and refills that same instance, so list references a caller
 * already holds see the new contents. Submissions cache nothing and only report finish or error.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.IncomeApi
import com.zenbeto.mango.service.network.bean.BWithDrawBean
import com.zenbeto.mango.service.network.bean.InComeBean
import com.zenbeto.mango.service.network.bean.JoinBikeBean
import com.zenbeto.mango.service.network.bean.MyInvitationBean
import com.zenbeto.mango.service.network.bean.WithDrawPageBean

// the repository to process data
class WalletRepository : IncomeApi {

    /**
     * Stays null until fetchIncomeTotal succeeds, and incomeTotal depends on it being set.
     */
    private var joinBikeIncome: Number? = null // 单车加盟收益
    private var incomeBean: InComeBean? = null // 我的收益
    /**
     * These three lists are created lazily by their properties and then reused across fetches,
     * never reassigned.
     */
    private var withdrawals: MutableList<BWithDrawBean>? = null // 提现记录
    private var invitations: MutableList<MyInvitationBean>? = null // 邀请收益记录
    private var joinBikes: MutableList<JoinBikeBean>? = null // 单车加盟记录

    override fun fetchIncome(wqCb: Callback) {
        val call = ServiceHolder.service.getJoinBikeIncome()
        call.enqueue(object : ApiCallback<InComeBean>() {
            override fun onSuccess(response: retrofit2.Response<InComeBean>) {
                // A null body becomes a new reflectively created InComeBean, so income then
                // reflects this response rather than older data.
                incomeBean = response.body() ?: InComeBean::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                wqCb.onError(reason, code)
            }

        })
    }

    override fun fetchWithdrawList(wqCb: Callback) {
        val call = ServiceHolder.service.getJoinBikeIncomeWithdrawals()
        call.enqueue(object : ApiCallback<MutableList<BWithDrawBean>>() {
            override fun onSuccess(response: retrofit2.Response<MutableList<BWithDrawBean>>) {
                // Clearing before addAll replaces the old records instead of appending to them.
                // orEmptyList makes a null body leave the list empty.
                withdrawList.clear()
                withdrawList.addAll(response.body().orEmptyList())
                wqCb.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                wqCb.onError(reason, code)
            }

        })
    }

    override fun fetchJoinBikeList(wqCb: Callback) {
        val call = ServiceHolder.service.getJoinBikeTicketOrders()
        call.enqueue(object : ApiCallback<MutableList<JoinBikeBean>>() {
            override fun onSuccess(response: retrofit2.Response<MutableList<JoinBikeBean>>) {
                // This uses the same clear-and-refill as the withdrawals, and going through
                // joinBikeList ensures the backing list exists first.
                joinBikeList.clear()
                joinBikeList.addAll(response.body().orEmptyList())
                wqCb.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                wqCb.onError(reason, code)
            }

        })
    }

    override fun fetchInvitationList(wqCb: Callback) {
        val call = ServiceHolder.service.getJoinBikeInviteIncome()
        call.enqueue(object : ApiCallback<MutableList<MyInvitationBean>>() {
            override fun onSuccess(response: retrofit2.Response<MutableList<MyInvitationBean>>) {
                invitationList.clear()
                invitationList.addAll(response.body().orEmptyList())
                wqCb.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                wqCb.onError(reason, code)
            }

        })
    }

    override fun fetchIncomeTotal(wqCb: Callback) {
        val call = ServiceHolder.service.getJoinBikeWallet()
        call.enqueue(object : ApiCallback<WithDrawPageBean>() {
            override fun onSuccess(response: retrofit2.Response<WithDrawPageBean>) {
                // Only joinBikeIncome is kept from the page bean. With a null body, it takes
                // whatever a default WithDrawPageBean holds.
                val pageBean = response.body() ?: WithDrawPageBean::class.java.newInstance()
                joinBikeIncome = pageBean.joinBikeIncome
                wqCb.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                wqCb.onError(reason, code)
            }

        })
    }

    override fun submitIncome(wqCb: Callback, amount:Float, channel: String, authCode: String) {
        val value = com.google.gson.JsonObject()
        // The amount is truncated toward zero, so 12.9 is sent as 12 and 0.5 as 0, and there is no
        // local check for zero.
        value.addProperty("amount", amount.toInt())
        value.addProperty("channel", channel)
        value.addProperty("authCode", authCode)
        // The JsonObject is turned into a string before NetworkUtils.toRequestBody, rather than
        // passing a body bean.
        val call = ServiceHolder.service.updateJoinBikeIncome(NetworkUtils.toRequestBody(value.toString()))
        call.enqueue(WithdrawCallback(wqCb))
    }

    override fun requestIncome(wqCb: Callback, id: String) {
        val value = com.google.gson.JsonObject()
        // The id is sent as a string under rcJoinBikeId, and an empty id is not checked before
        // sending.
        value.addProperty("rcJoinBikeId", id)
        val call = ServiceHolder.service.refundJoinBikeAmount(NetworkUtils.toRequestBody(value.toString()))
        call.enqueue(RemoveJoinBikeCallback(wqCb))
    }

    /**
     * Reading this before fetchIncomeTotal has succeeded throws a NullPointerException from the !!
     * operator.
     */
    override val incomeTotal: Number
        get() = joinBikeIncome!!

    override val income: InComeBean
        get() {
            if (incomeBean == null) {
                incomeBean = InComeBean()
            }
            return incomeBean!!
        }

    override val withdrawList: MutableList<BWithDrawBean>
        // 提现记录
        get() {
            if(withdrawals == null) {
                withdrawals = mutableListOf()
            }
            return withdrawals!!
        }

    override val invitationList: MutableList<MyInvitationBean>
        // 邀请收益
        get() {
            if (invitations == null) {
                invitations = mutableListOf()
            }
            return invitations!!
        }

    override val joinBikeList: MutableList<JoinBikeBean>
        // 单车加盟
        get() {
            if (joinBikes == null) {
                joinBikes = mutableListOf()
            }
            return joinBikes!!
        }
}
