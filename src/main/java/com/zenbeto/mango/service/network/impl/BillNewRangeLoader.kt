/*
 * Keeps one newest-first BillNew list, loaded page by page from getDepositBills. Every request
 * sends an empty filter and the field string and JSON object that NetworkUtils builds from
 * BillNew. fetchBillList starts at offset 0 and replaces the list; refreshBillList starts at the
 * current count and appends. Both finish through the caller's Callback.
 */
package com.zenbeto.mango.service.network.impl

import com.google.gson.JsonObject
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.BillListApi
import com.zenbeto.mango.service.network.bean.BillNew

class BillNewRangeLoader : BillListApi {
    /**
     * The last enqueued call, replaced by every fetch or refresh.
     */
    private var request: retrofit2.Call<List<BillNew>>? = null
    private var items: MutableList<BillNew>? = null

    override fun fetchBillList(wqCb: Callback) {
        val api = ServiceHolder.getService()
        val filter = JsonObject()
        val limit = AppConfig.getPageLimit()
        // newest first
        val sort = JsonObject()
        sort.addProperty("_id", -1)
        request = api.getDepositBills(
            filter,
            limit,
            sort,
            0,
            NetworkUtils.buildFieldString(BillNew::class.java),
            NetworkUtils.toJsonObject(BillNew::class.java)
        )
        request!!.enqueue(object : ApiCallback<List<BillNew>>() {
            override fun onSuccess(response: retrofit2.Response<List<BillNew>>) {
                // The list is cleared only on success, so a failed fetch leaves the previous list
                // intact.
                getBillList().clear()
                getBillList().addAll(response.body().orEmptyList())
                wqCb.onFinish()
            }

            override fun showError(
                reason: String,
                code: Int
            ) {
                wqCb.onError(reason, code)
            }
        })
    }

    override fun refreshBillList(wqCb: Callback) {
        val api = ServiceHolder.getService()
        val filter = JsonObject()
        val limit = AppConfig.getPageLimit()
        val sort = JsonObject()
        sort.addProperty("_id", -1)
        // With 40 items loaded and a page limit of 20, this asks for offset 40 and appends
        // whatever comes back.
        request = api.getDepositBills(
            filter,
            limit,
            sort,
            getBillListCount(),
            NetworkUtils.buildFieldString(BillNew::class.java),
            NetworkUtils.toJsonObject(BillNew::class.java)
        )
        request!!.enqueue(object : ApiCallback<List<BillNew>>() {
            override fun onSuccess(response: retrofit2.Response<List<BillNew>>) {
                getBillList().addAll(response.body().orEmptyList())
                wqCb.onFinish()
            }

            override fun showError(
                reason: String,
                code: Int
            ) {
                wqCb.onError(reason, code)
            }
        })
    }

    /**
     * A single lazily created list, shared by both loaders and by every caller of this getter.
     */
    override fun getBillList(): MutableList<BillNew> {
        if (items == null) {
            items = ArrayList()
        }
        return items!!
    }

    override fun getBillListCount(): Int {
        return getBillList().size
    }

    override fun hasMoreBillList(): Boolean {
        // Zero items, or any whole number of pages, gives true; 45 items with a limit of 20 gives
        // false.
        return getBillList().size % AppConfig.getPageLimit() == 0
    }
}
