/*
 * Declares receipt access in two halves: fifteen getters return receipt fields, lists, beans and
 * counts directly, and eight calls taking a Callback fetch, request, cancel, delete or submit
 * receipt data.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.bean.Order
import com.zenbeto.mango.service.network.bean.ReceiptBean
import com.zenbeto.mango.service.network.bean.ReceiptHistoryBean
import com.zenbeto.mango.service.network.bean.RecepitInformationBean
import com.zenbeto.mango.service.network.bean.RecepitInformationPreBean
import com.zenbeto.mango.core.service.network.callback.Callback

interface ReceiptApi
{
    fun getReceiptNo(): String
    fun getReceiptTitle(): String
    fun getReceiptType(): Int
    fun getReceiptAmount(): Int
    fun getReceiptTotal(): Int
    fun getReceiptPage(): Int
    // Returns Order items rather than receipt beans.
    fun getOrders2(): List<Order>
    fun getReceipts(): List<ReceiptBean.Receipt>
    fun getReceiptBean(): ReceiptBean
    fun getReceiptHistory(): List<ReceiptHistoryBean>
    fun getLatestReceipt(): ReceiptHistoryBean
    fun getReceiptTip(): String
    fun getReceiptInfoPre(): RecepitInformationPreBean
    fun getReceiptStatus(): Int
    fun getPendingCount(): Int
    fun fetchReceipts(callback: Callback)
    // Keyed by receiptNo, while cancelReceipt and deleteReceipt take a receiptId.
    fun requestReceipt(callback: Callback, receiptNo: String)
    fun fetchReceiptHistory(callback: Callback)
    fun fetchPendingReceipts(callback: Callback)
    fun fetchReceiptInfo(callback: Callback)
    fun cancelReceipt(callback: Callback, receiptId: String)
    fun deleteReceipt(callback: Callback, receiptId: String)
    // Takes a RecepitInformationBean itself as the body, not one of the Body-prefixed types used
    // elsewhere.
    fun submitReceiptInfo(callback: Callback, body: RecepitInformationBean)
}
