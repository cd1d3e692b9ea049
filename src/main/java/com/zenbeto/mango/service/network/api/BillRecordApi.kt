/*
 * Declares BillNew record access with the same seven-member shape as BillApi: list, count and more
 * flag returned directly, and fetch, refresh, load-more and clear through a Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.bean.BillNew
import com.zenbeto.mango.core.service.network.callback.Callback

interface BillRecordApi
{
    fun getBillRecords(): List<BillNew>
    fun getBillRecordCount(): Int
    fun fetchBillRecords(callback: Callback)
    fun refreshBillRecords(callback: Callback)
    fun loadMoreBillRecords(callback: Callback)
    fun hasMoreBillRecords(): Boolean
    fun clearBillRecords(callback: Callback)
}
