/*
 * Declares another BillNew list with the same shape as BillGiftApi: list, count and more flag
 * returned directly, plus Callback-based fetch and refresh.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.bean.BillNew
import com.zenbeto.mango.core.service.network.callback.Callback

interface BillListApi
{
    fun getBillList(): List<BillNew>
    fun getBillListCount(): Int
    fun fetchBillList(callback: Callback)
    fun refreshBillList(callback: Callback)
    fun hasMoreBillList(): Boolean
}
