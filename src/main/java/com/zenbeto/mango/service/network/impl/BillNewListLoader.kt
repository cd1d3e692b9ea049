/*
 * Keeps one newest-first list of consume bills as BillNew, filled from getConsumeBillsV7 or
 * getConsumeBills. fetchBills and loadMoreBills request offset 0 and replace the list.
 * refreshBills and clearBills request from the current count and append. All four write the same
 * list, so an append continues by count, whatever endpoint filled it before. Results reach the
 * caller only through Callback.onFinish or onError.
 */
package com.zenbeto.mango.service.network.impl

import com.google.gson.JsonObject
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.BillApi
import com.zenbeto.mango.service.network.bean.BillNew

class BillNewListLoader : BillApi {
    /**
     * Holds whichever call was enqueued last by any of the four loaders, not only by refreshes.
     */
    private var refresh: retrofit2.Call<List<BillNew>>? = null
    private var items: MutableList<BillNew>? = null

    override fun fetchBills(wqCb: Callback) {
        val api = ServiceHolder.getService()
        val limit = AppConfig.getPageLimit()
        // newest first
        val sort = JsonObject()
        sort.addProperty("_id", -1)
        // getConsumeBillsV7 takes no filter or field arguments, only the limit, the sort and the
        // offset.
        refresh = api.getConsumeBillsV7(
            limit,
            sort,
            0
        )

        refresh!!.enqueue(object : ApiCallback<List<BillNew>>() {
            override fun onSuccess(response: retrofit2.Response<List<BillNew>>) {
                // The list is cleared inside onSuccess rather than before the request. The old
                // bills stay until the new page arrives, and they are left in place if the request
                // fails.
                getBills().clear()
                getBills().addAll(response.body().orEmptyList())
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
     * Appends the next page. For example, with 20 bills loaded and a limit of 20, the call asks
     * for offset 20 and the list grows to at most 40 if the server honours the limit.
     */
    override fun refreshBills(wqCb: Callback) {
        val api = ServiceHolder.getService()
        val limit = AppConfig.getPageLimit()
        val sort = JsonObject()
        sort.addProperty("_id", -1)
        // the loaded count is the offset of the next page
        refresh = api.getConsumeBillsV7(
            limit,
            sort,
            getBillCount()
        )

        refresh!!.enqueue(object : ApiCallback<List<BillNew>>() {
            override fun onSuccess(response: retrofit2.Response<List<BillNew>>) {
                getBills().addAll(response.body().orEmptyList())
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

    override fun loadMoreBills(wqCb: Callback) {
        val api = ServiceHolder.getService()
        val filter = JsonObject()
        val limit = AppConfig.getPageLimit()
        val sort = JsonObject()
        sort.addProperty("_id", -1)
        // Calls getConsumeBills with an empty filter plus a field string and JSON object that
        // NetworkUtils builds from BillNew. It starts at offset 0 and then replaces the list, as
        // fetchBills does.
        refresh = api.getConsumeBills(
            filter,
            limit,
            sort,
            0,
            NetworkUtils.buildFieldString(BillNew::class.java),
            NetworkUtils.toJsonObject(BillNew::class.java)
        )

        refresh!!.enqueue(object : ApiCallback<List<BillNew>>() {
            override fun onSuccess(response: retrofit2.Response<List<BillNew>>) {
                getBills().clear()
                getBills().addAll(response.body().orEmptyList())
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

    override fun clearBills(wqCb: Callback) {
        val api = ServiceHolder.getService()
        val filter = JsonObject()
        val limit = AppConfig.getPageLimit()
        val sort = JsonObject()
        sort.addProperty("_id", -1)
        // Same request as loadMoreBills, but from the current count; the result is appended on
        // success.
        refresh = api.getConsumeBills(
            filter,
            limit,
            sort,
            getBillCount(),
            NetworkUtils.buildFieldString(BillNew::class.java),
            NetworkUtils.toJsonObject(BillNew::class.java)
        )

        refresh!!.enqueue(object : ApiCallback<List<BillNew>>() {
            override fun onSuccess(response: retrofit2.Response<List<BillNew>>) {
                getBills().addAll(response.body().orEmptyList())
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
     * Created on first access and reused afterwards, so the list reference stays the same across
     * every load.
     */
    override fun getBills(): MutableList<BillNew> {
        if (items == null) {
            items = ArrayList()
        }
        return items!!
    }

    override fun getBillCount(): Int {
        return getBills().size
    }

    // only full pages so far means there may be another page
    override fun hasMoreBills(): Boolean {
        // Before anything loads, the size is 0 and 0 % limit is 0, so this reports true; 35 bills
        // with a limit of 20 reports false.
        return getBills().size % AppConfig.getPageLimit() == 0
    }
}
