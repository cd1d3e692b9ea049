/*
 * Keeps one in-memory, newest-first list of BillGift records, loaded page by page from the
 * red-packet balance bills endpoint. fetchBillGifts asks for offset 0 and replaces the list.
 * refreshBillGifts asks from an offset equal to the current count and appends, so it continues the
 * sequence only after a fetch has filled the list. Both report through the caller's Callback:
 * onFinish after the list has changed, or onError with the reason and code. The list is created
 * lazily, and the same instance is returned on every get.
 */
package com.zenbeto.mango.service.network.impl

import com.google.gson.JsonObject
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.BillGiftApi
import com.zenbeto.mango.service.network.bean.BillGift

class BillGiftListLoader : BillGiftApi {
    /**
     * Holds the call most recently enqueued; each fetch or refresh replaces it.
     */
    private var request: retrofit2.Call<MutableList<BillGift>>? = null
    private var items: MutableList<BillGift>? = null

    override fun fetchBillGifts(wqCb: Callback) {
        val api = ServiceHolder.getService()
        val filter = JsonObject()
        val limit = AppConfig.getPageLimit()
        // newest first
        val sort = JsonObject()
        sort.addProperty("_id", -1)
        // An empty filter object is sent with offset 0. onSuccess clears the list before adding,
        // so this resets the list to a single page.
        request = api.getRedPacketBalanceBills(
            filter,
            limit,
            sort,
            0
        )
        request!!.enqueue(object : ApiCallback<MutableList<BillGift>>() {
            override fun onSuccess(response: retrofit2.Response<MutableList<BillGift>>) {
                getBillGifts().clear()
                getBillGifts().addAll(response.body().orEmptyList())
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

    override fun refreshBillGifts(wqCb: Callback) {
        val api = ServiceHolder.getService()
        val filter = JsonObject()
        val limit = AppConfig.getPageLimit()
        val sort = JsonObject()
        sort.addProperty("_id", -1)
        request = api.getRedPacketBalanceBills(
            filter,
            limit,
            sort,
            getBillGiftCount()
        )
        request!!.enqueue(object : ApiCallback<MutableList<BillGift>>() {
            override fun onSuccess(response: retrofit2.Response<MutableList<BillGift>>) {
                // There is no clear here, so the new page goes after the items already loaded. An
                // empty page leaves the list unchanged.
                getBillGifts().addAll(response.body().orEmptyList())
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

    override fun getBillGifts(): MutableList<BillGift> {
        if (items == null) {
            items = ArrayList()
        }
        return items!!
    }

    override fun getBillGiftCount(): Int {
        return getBillGifts().size
    }

    override fun hasMoreBillGifts(): Boolean {
        // With a limit of 20, 40 items gives true and 35 gives false.
        return getBillGifts().size % AppConfig.getPageLimit() == 0
    }
}
