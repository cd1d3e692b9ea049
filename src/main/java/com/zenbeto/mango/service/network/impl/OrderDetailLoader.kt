package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.OrderDetailApi
import com.zenbeto.mango.service.network.bean.OrderDetail
import retrofit2.Call
import retrofit2.Response

class OrderDetailLoader : OrderDetailApi {

    private var orderDetail: OrderDetail? = null

    private var call: Call<OrderDetail>? = null

    override fun loadOrderDetail(wqCb: Callback, id: String) {
        when {
            // An empty id is rejected with code -1 and no request is made.
            id.isEmpty() -> wqCb.onError("订单id为空", -1)
            else -> {
                call = ServiceHolder.service.fetchOrderDetail(id)
                call!!.enqueue(object : ApiCallback<OrderDetail>() {
                    override fun onSuccess(response: Response<OrderDetail>) {
                        // A success without a body still stores a new OrderDetail, so onFinish
                        // always follows a stored value.
                        orderDetail = response.body() ?: OrderDetail::class.java.newInstance()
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
     * Never returns null. With nothing loaded, an empty OrderDetail is created and cached for
     * later calls.
     */
    override fun getOrderDetail(): OrderDetail {
        return orderDetail ?: OrderDetail().also {
            orderDetail = it
        }
    }
}
