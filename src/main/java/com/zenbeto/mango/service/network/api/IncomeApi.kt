/*
 * Declares income access: five read-only properties expose the income bean, three lists and a
 * total, with a matching fetch call for each that reports through a Callback; submitIncome and
 * requestIncome send data instead.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.bean.BWithDrawBean
import com.zenbeto.mango.service.network.bean.InComeBean
import com.zenbeto.mango.service.network.bean.JoinBikeBean
import com.zenbeto.mango.service.network.bean.MyInvitationBean
import com.zenbeto.mango.core.service.network.callback.Callback

interface IncomeApi
{
    val income: InComeBean
    val withdrawList: List<BWithDrawBean>
    val joinBikeList: List<JoinBikeBean>
    val invitationList: List<MyInvitationBean>
    // Typed as Number, so callers convert to the primitive they need.
    val incomeTotal: Number
    fun fetchIncome(callback: Callback)
    // amount is a Float, sent with the Alipay account and name as plain strings.
    fun submitIncome(callback: Callback, amount: Float, alipayAccount: String, alipayName: String)
    fun requestIncome(callback: Callback, status: String)
    fun fetchWithdrawList(callback: Callback)
    fun fetchJoinBikeList(callback: Callback)
    fun fetchInvitationList(callback: Callback)
    fun fetchIncomeTotal(callback: Callback)
}
