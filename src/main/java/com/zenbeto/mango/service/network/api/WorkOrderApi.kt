/*
 * Declares single work order access: getWorkOrder returns it directly, requestWorkOrder loads one
 * by order id and commentWorkOrder posts a BodyCommentWorkOrder, both through a Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.bean.WorkOrder
import com.zenbeto.mango.service.network.body.BodyCommentWorkOrder
import com.zenbeto.mango.core.service.network.callback.Callback

interface WorkOrderApi
{
    fun getWorkOrder(): WorkOrder
    fun requestWorkOrder(callback: Callback, orderId: String)
    fun commentWorkOrder(callback: Callback, orderId: String, body: BodyCommentWorkOrder)
}
