/*
 * Holds one work order and refreshes it from the server. Both a fetch and a comment replace the
 * held order with the server's response. Readers call getWorkOrder, which never returns null,
 * after onFinish to see the latest value.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.WorkOrderApi
import com.zenbeto.mango.service.network.bean.WorkOrder
import com.zenbeto.mango.service.network.body.BodyCommentWorkOrder

class WorkOrderDetail : WorkOrderApi {

    private var workOrderValue: WorkOrder? = null
    /**
     * Before any successful request, this creates an empty WorkOrder once and caches it, so
     * repeated calls return the same instance.
     */
    override fun getWorkOrder(): WorkOrder {
        return workOrderValue ?: WorkOrder().apply { workOrderValue = this }
    }

    private var detailCall: retrofit2.Call<WorkOrder>? = null
    override fun requestWorkOrder(wqCb: Callback, id: String) {
        // An empty id is reported with code -1 and no request is sent.
        if (id.isEmpty()) {
            wqCb.onError("未指定工单", -1)
            return
        }

        detailCall = ServiceHolder.service.getWorkOrder(id).apply {
            enqueue(object : ApiCallback<WorkOrder>() {
                override fun onSuccess(response: retrofit2.Response<WorkOrder>) {
                    // A response without a body resets the held order to an empty WorkOrder.
                    workOrderValue = response.body() ?: WorkOrder()
                    wqCb.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    wqCb.onError(reason, code)
                }
            })
        }
    }

    private var evaluateCall: retrofit2.Call<WorkOrder>? = null
    /**
     * Only result is checked here; an empty id is passed to the service as it is.
     */
    override fun commentWorkOrder(wqCb: Callback, id: String, body: BodyCommentWorkOrder) {
        val result = body.result
        if (result == null) {
            wqCb.onError("缺少评级", -1)
            return
        }

        evaluateCall = ServiceHolder.service.commentWorkOrder(id, NetworkUtils.toRequestBody(body))
            .apply {
                enqueue(object : ApiCallback<WorkOrder>() {
                    override fun onSuccess(response: retrofit2.Response<WorkOrder>) {
                        // The commented order returned by the server replaces the held one, so
                        // callers see the updated state after onFinish.
                        workOrderValue = response.body() ?: WorkOrder()
                        wqCb.onFinish()
                    }

                    override fun showError(reason: String, code: Int) {
                        wqCb.onError(reason, code)
                    }
                })
            }
    }
}
