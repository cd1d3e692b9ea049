/*
 * Declares BillNew list access: the items, their count and a more-available flag return directly,
 * while fetch, refresh, load-more and clear report through a Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.bean.BillNew
import com.zenbeto.mango.core.service.network.callback.Callback

interface BillApi
{
    fun getBills(): List<BillNew>
    fun getBillCount(): Int
    fun fetchBills(callback: Callback)
    fun refreshBills(callback: Callback)
    fun loadMoreBills(callback: Callback)
    fun hasMoreBills(): Boolean
    fun clearBills(callback: Callback)
}
