/*
 * Keeps one in-memory, newest-first list of BillNew records, filled from either
 * getMangoBalanceRechargeBills or getRechargeBills. fetchBillRecords and loadMoreBillRecords each
 * request offset 0 and replace the list. refreshBillRecords and clearBillRecords each request from
 * an offset equal to the current count and append. All four write the same list, so an append
 * continues by count, whichever endpoint filled the list before. Every call ends in the caller's
 * Callback: onFinish after the list changes, or onError with the reason and code.
 */
package com.zenbeto.mango.service.network.impl

import com.google.gson.JsonObject
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.BillRecordApi
import com.zenbeto.mango.service.network.bean.BillNew

class BillNewHistoryLoader : BillRecordApi {
    /**
     * The last enqueued call; every loader method overwrites it.
     */
    private var request: retrofit2.Call<List<BillNew>>? = null
    private var items: MutableList<BillNew>? = null

    override fun fetchBillRecords(wqCb: Callback) {
        val api = ServiceHolder.getService()
        val limit = AppConfig.getPageLimit()
        // newest first
        val sort = JsonObject()
        sort.addProperty("_id", -1)
        // This endpoint takes no filter, only the limit, the sort and offset 0.
        request = api.getMangoBalanceRechargeBills(
            limit,
            sort,
            0
        )
        request!!.enqueue(object : ApiCallback<List<BillNew>>() {
            override fun onSuccess(response: retrofit2.Response<List<BillNew>>) {
                getBillRecords().clear()
                getBillRecords().addAll(response.body().orEmptyList())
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

    override fun refreshBillRecords(wqCb: Callback) {
        val api = ServiceHolder.getService()
        val limit = AppConfig.getPageLimit()
        val sort = JsonObject()
        sort.addProperty("_id", -1)
        // The offset is the count at call time. For example, with 20 records loaded and a limit of
        // 20, this asks for offset 20 and appends the reply.
        request = api.getMangoBalanceRechargeBills(
            limit,
            sort,
            getBillRecordCount()
        )
        request!!.enqueue(object : ApiCallback<List<BillNew>>() {
            override fun onSuccess(response: retrofit2.Response<List<BillNew>>) {
                getBillRecords().addAll(response.body().orEmptyList())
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

    override fun loadMoreBillRecords(wqCb: Callback) {
        val api = ServiceHolder.getService()
        val filter = JsonObject()
        val limit = AppConfig.getPageLimit()
        val sort = JsonObject()
        sort.addProperty("_id", -1)
        // This calls getRechargeBills with an empty filter plus the field string and JSON object
        // that NetworkUtils builds from BillNew. It starts at offset 0 and clears on success, so
        // it resets the list rather than adding to it.
        request = api.getRechargeBills(
            filter,
            limit,
            sort,
            0,
            NetworkUtils.buildFieldString(BillNew::class.java),
            NetworkUtils.toJsonObject(BillNew::class.java)
        )
        request!!.enqueue(object : ApiCallback<List<BillNew>>() {
            override fun onSuccess(response: retrofit2.Response<List<BillNew>>) {
                getBillRecords().clear()
                getBillRecords().addAll(response.body().orEmptyList())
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

    override fun clearBillRecords(wqCb: Callback) {
        val api = ServiceHolder.getService()
        val filter = JsonObject()
        val limit = AppConfig.getPageLimit()
        val sort = JsonObject()
        sort.addProperty("_id", -1)
        // Same request as loadMoreBillRecords, but from the current count; the result is appended
        // without clearing.
        request = api.getRechargeBills(
            filter,
            limit,
            sort,
            getBillRecordCount(),
            NetworkUtils.buildFieldString(BillNew::class.java),
            NetworkUtils.toJsonObject(BillNew::class.java)
        )
        request!!.enqueue(object : ApiCallback<List<BillNew>>() {
            override fun onSuccess(response: retrofit2.Response<List<BillNew>>) {
                getBillRecords().addAll(response.body().orEmptyList())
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
     * The list is created lazily and then kept, so the clear and addAll in the callbacks change
     * the list that earlier callers already hold.
     */
    override fun getBillRecords(): MutableList<BillNew> {
        if (items == null) {
            items = ArrayList()
        }
        return items!!
    }

    override fun getBillRecordCount(): Int {
        return getBillRecords().size
    }

    override fun hasMoreBillRecords(): Boolean {
        // An empty list gives true because 0 % limit is 0, and so does any whole number of pages,
        // such as 40 with a limit of 20; 35 gives false.
        return getBillRecords().size % AppConfig.getPageLimit() == 0
    }
}
