/*
 * Loads an order's detail by order id through a Callback and exposes the result as the orderDetail
 * property.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.bean.OrderDetail

interface OrderDetailApi {

    val orderDetail: OrderDetail

    fun loadOrderDetail(callback: Callback, orderId: String)

}
