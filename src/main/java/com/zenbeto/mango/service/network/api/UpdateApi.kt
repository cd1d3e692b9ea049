/*
 * Declares update, notification and support data: six getters return an Update, two Notify lists,
 * credit limits, customer support and extra-pay items directly, and seven Callback calls fetch
 * them, requestUpdate with a version string.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.bean.CreditLimits
import com.zenbeto.mango.core.service.bean.CustomerSupport
import com.zenbeto.mango.core.service.bean.Notify
import com.zenbeto.mango.core.service.bean.Update
import com.zenbeto.mango.service.network.bean.ExtraPayListItem
import com.zenbeto.mango.core.service.network.callback.Callback

interface UpdateApi
{
    fun getUpdate(): Update
    fun getNotifies(): List<Notify>
    // A separate list from getNotifies, with its own fetchUnreadNotifies call.
    fun getUnreadNotifies(): List<Notify>
    fun getCreditLimits(): CreditLimits
    fun getCustomerSupport(): CustomerSupport
    fun getExtraPayList(): List<ExtraPayListItem>
    fun fetchUpdate(callback: Callback)
    fun requestUpdate(callback: Callback, version: String)
    fun fetchNotifies(callback: Callback)
    fun fetchUnreadNotifies(callback: Callback)
    fun fetchCreditLimits(callback: Callback)
    fun fetchCustomerSupport(callback: Callback)
    fun fetchExtraPayList(callback: Callback)
}
