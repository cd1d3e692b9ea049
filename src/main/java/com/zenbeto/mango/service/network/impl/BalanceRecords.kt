/*
 * Keeps three paged record lists, one per bill type, and fills each from its own remote endpoint.
 * Each load method turns a 1-based page into an item offset and enqueues the request. On success
 * it replaces the list for page 1, appends to it otherwise, then calls onFinish; on failure it
 * calls onError and leaves the list untouched. Callers read the public lists after onFinish, so
 * pages must be loaded in order for an appended list to stay contiguous.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.bean.BalanceDetailedBean
import com.zenbeto.mango.service.network.bean.GBCZBean
import com.zenbeto.mango.service.network.bean.YetxBean

class BalanceRecords {

    val balanceDetails: MutableList<BalanceDetailedBean> = ArrayList()

    /**
     * The offset is (page - 1) * pageLimit, so with a limit of 20, page 1 starts at 0 and page 3
     * at 40. Every call sends an empty JsonObject as the second argument.
     */
    fun loadBalanceDetails(wqCb: Callback, page: Int) {
        ServiceHolder.service.getMangoCoinBills(
            AppConfig.pageLimit,
            com.google.gson.JsonObject(),
            page.minus(1).times(AppConfig.pageLimit)
        )
            .enqueue(object : ApiCallback<MutableList<BalanceDetailedBean>>() {
                override fun onSuccess(response: retrofit2.Response<MutableList<BalanceDetailedBean>>) {
                    // Page 1 acts as a refresh and drops earlier rows; any other page appends
                    // after them.
                    if (page == 1) balanceDetails.clear()
                    balanceDetails.addAll(response.body().orEmptyList())
                    wqCb.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    wqCb.onError(reason, code)
                }
            })
    }

    val gbczRecords: MutableList<GBCZBean> = ArrayList()

    /**
     * Same paging and replace-or-append rule as loadBalanceDetails, against the recharge bill
     * endpoint.
     */
    fun loadGbczRecords(wqCb: Callback, page: Int) {
        ServiceHolder.service.getBalanceRechargeBills(
            AppConfig.pageLimit,
            com.google.gson.JsonObject(),
            page.minus(1).times(AppConfig.pageLimit)
        )
            .enqueue(object : ApiCallback<List<GBCZBean>>() {
                override fun onSuccess(response: retrofit2.Response<List<GBCZBean>>) {
                    if (page == 1) gbczRecords.clear()
                    gbczRecords.addAll(response.body().orEmptyList())
                    wqCb.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    wqCb.onError(reason, code)
                }
            })
    }

    val yetxRecords: MutableList<YetxBean> = ArrayList()

    /**
     * Same paging and replace-or-append rule as loadBalanceDetails, filling yetxRecords.
     */
    fun loadYetxRecords(wqCb: Callback, page: Int) {
        ServiceHolder.service.getYetxBills(
            AppConfig.pageLimit,
            com.google.gson.JsonObject(),
            page.minus(1).times(AppConfig.pageLimit)
        )
            .enqueue(object : ApiCallback<MutableList<YetxBean>>() {
                override fun onSuccess(response: retrofit2.Response<MutableList<YetxBean>>) {
                    if (page == 1) yetxRecords.clear()
                    yetxRecords.addAll(response.body().orEmptyList())
                    wqCb.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    wqCb.onError(reason, code)
                }
            })
    }
}
