/*
 * Loads the latest order through the shared Retrofit service and caches it. The Callback receives
 * onFinish only after the cache is set, so from then on getOrder reflects that response.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.OrderApi
import com.zenbeto.mango.service.network.bean.Order
import retrofit2.Call
import retrofit2.Response

class OrderLoader : OrderApi {

    private var order: Order? = null

    private var call: Call<Order>? = null

    override fun loadOrder(wqCb: Callback) {
        call = ServiceHolder.service.getLatestOrder()
        call!!.enqueue(object : ApiCallback<Order>() {
            override fun onSuccess(response: Response<Order>) {
                // A null body becomes a reflectively built Order, so getOrder returns an object
                // rather than null.
                order = response.body() ?: Order::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                wqCb.onError(reason, code)
            }
        })
    }

    override fun getOrder(): Order {
        return order ?: Order().also {
            order = it
        }
    }
}
