/*
 * Fetches one order's detail by id through the shared Retrofit service and caches the returned
 * body. The Callback gets onFinish only after the result is stored, or onError otherwise, so
 * orderDetail should be read after onFinish.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.OrderDetailApi
import com.zenbeto.mango.service.network.bean.OrderDetail
import retrofit2.Call
import retrofit2.Response

class OrderDetailLoader : OrderDetailApi {

    private var _orderDetail: OrderDetail? = null

    private var call: Call<OrderDetail>? = null

    override fun loadOrderDetail(wqCb: Callback, id: String) {
        when {
            // An empty id is rejected locally with code -1, and no request is sent.
            id.isEmpty() -> wqCb.onError("订单id为空", -1)
            else -> {
                call = ServiceHolder.service.getOrderDetail(id)
                call!!.enqueue(object : ApiCallback<OrderDetail>() {
                    override fun onSuccess(response: Response<OrderDetail>) {
                        // A null body is replaced by a reflectively built instance, so the cache
                        // is non-null before onFinish fires.
                        _orderDetail = response.body() ?: OrderDetail::class.java.newInstance()
                        wqCb.onFinish()
                    }

                    override fun showError(reason: String, code: Int) {
                        wqCb.onError(reason, code)
                    }
                })
            }
        }
    }

    /**
     * Before any load succeeds, this returns a new OrderDetail and caches it, so repeated reads
     * share one object.
     */
    override val orderDetail: OrderDetail get() {
        return _orderDetail ?: OrderDetail().also {
            _orderDetail = it
        }
    }
}
