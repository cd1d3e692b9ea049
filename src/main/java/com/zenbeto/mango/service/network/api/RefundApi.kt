/*
 * Declares refunds: reasons return directly as a list or are fetched through a Callback;
 * submitRefund sends an order and reason, and submitRefundDetail adds an Int type and account name
 * and number.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.bean.RefundReason
import com.zenbeto.mango.core.service.network.callback.Callback

interface RefundApi
{
    fun getRefundReasons(): List<RefundReason>
    fun fetchRefundReasons(callback: Callback)
    fun submitRefund(callback: Callback, orderId: String, reason: String)
    fun submitRefundDetail(callback: Callback, orderId: String, reason: String, type: Int, accountName: String, accountNo: String)
    // Takes only a Callback, with no order id.
    fun cancelRefund(callback: Callback)
}
