/*
 * Declares work order lists: orders, page, total and a status string return directly, while
 * fetchWorkOrders and requestWorkOrders, which also takes a status string, report through a
 * Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.bean.WorkOrder
import com.zenbeto.mango.core.service.network.callback.Callback

interface WorkOrderListApi
{
    fun getWorkOrders(): List<WorkOrder>
    fun getWorkOrderPage(): Int
    fun getWorkOrderTotal(): Int
    fun getWorkOrderStatus(): String
    fun fetchWorkOrders(callback: Callback)
    fun requestWorkOrders(callback: Callback, status: String)
}
