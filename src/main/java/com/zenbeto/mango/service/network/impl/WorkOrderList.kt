/*
 * Keeps a cursor-paged list of work orders. fetchWorkOrders loads the first page and replaces the
 * list. requestWorkOrders appends the page after a given id, which callers get from
 * getWorkOrderStatus, the _id of the last held item. Both share one call field and a total that
 * reflects only the latest response.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.WorkOrderListApi
import com.zenbeto.mango.service.network.bean.WorkOrder

class WorkOrderList : WorkOrderListApi {

    private var listCall: retrofit2.Call<MutableList<WorkOrder>>? = null
    private val items = ArrayList<WorkOrder>()
    private var total: Int = 0

    override fun fetchWorkOrders(wqCb: Callback) {
        // An empty cursor asks for the first page, so this acts as a refresh.
        listCall = ServiceHolder.service.getWorkOrders("")
            .apply {
                enqueue(object : ApiCallback<MutableList<WorkOrder>>() {
                    override fun onSuccess(response: retrofit2.Response<MutableList<WorkOrder>>) {
                        items.clear()
                        items.addAll(response.body().orEmptyList())
                        // The total is the size of this response alone.
                        total = response.body().orEmptyList().size
                        wqCb.onFinish()
                    }

                    override fun showError(reason: String, code: Int) {
                        wqCb.onError(reason, code)
                    }
                })
            }
    }

    /**
     * An empty cursor is rejected with code -1, because an empty cursor would fetch the first page
     * again.
     */
    override fun requestWorkOrders(wqCb: Callback, lastId: String) {
        if (lastId.isEmpty()) {
            wqCb.onError("工单id为空", -1)
            return
        }

        listCall = ServiceHolder.service.getWorkOrders(lastId).apply {
            enqueue(object : ApiCallback<MutableList<WorkOrder>>() {
                override fun onSuccess(response: retrofit2.Response<MutableList<WorkOrder>>) {
                    items.addAll(response.body().orEmptyList())
                    // The total is overwritten rather than summed: pages of 20 and then 5 leave 25
                    // items but a total of 5.
                    total = response.body().orEmptyList().size
                    wqCb.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    wqCb.onError(reason, code)
                }
            })
        }
    }

    override fun getWorkOrders(): List<WorkOrder> {
        return items
    }

    /**
     * Returns the count of held items rather than a page number.
     */
    override fun getWorkOrderPage(): Int {
        return getWorkOrders().size
    }

    override fun getWorkOrderTotal(): Int {
        return total
    }

    override fun getWorkOrderStatus(): String {
        // Returns the last item's _id as the next cursor, or "" when the list is empty.
        return if (getWorkOrderPage() > 0) getWorkOrders()[getWorkOrderPage() - 1]._id.nullToEmpty() else ""
    }
}
