/*
 * Pairs an asynchronous loadOrder with a synchronous getOrder that returns the Order.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.bean.Order

interface OrderApi {

    fun getOrder(): Order

    fun loadOrder(callback: Callback)

}
