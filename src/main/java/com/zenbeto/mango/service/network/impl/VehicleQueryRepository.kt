/*
 * Fetches vehicle stock data and a dialog payload over ServiceHolder.service and caches the latest
 * of each in fields. Each request method enqueues one call and signals the Callback when done; the
 * matching getter then returns what was stored. The getters never return null: before a successful
 * fetch they create and keep a default instance, which a later fetch replaces.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.StockDetailApi
import com.zenbeto.mango.service.network.bean.FreeDialogBean
import com.zenbeto.mango.service.network.bean.ScanStockDetail
import com.zenbeto.mango.service.network.bean.StockDetail
import retrofit2.Call
import retrofit2.Response

class VehicleQueryRepository : StockDetailApi {
    private var stockDetailCall: Call<StockDetail>? = null
    private var scanStockDetailCall: Call<ScanStockDetail>? = null

    private var stockDetailValue: StockDetail? = null
    private var scanStockDetailValue: ScanStockDetail? = null
    private var freeDialogValue: FreeDialogBean? = null

    /**
     * Requests the before-scan dialog data; its result is read through getFreeDialog.
     */
    override fun fetchStockDetail(callback: Callback) {
        val call = ServiceHolder.service.getBeforeScanDialog()
        call.enqueue(object : ApiCallback<FreeDialogBean>() {
            override fun onSuccess(response: Response<FreeDialogBean>) {
                // A null body is replaced by a reflectively created default instance, so the
                // stored value is never null after success.
                freeDialogValue = response.body() ?: FreeDialogBean::class.java.newInstance()
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    override fun requestStockDetail(callback: Callback, id: String) {
        // An empty id is rejected with code -1 before any request is made.
        if (id.isEmpty()) {
            callback.onError("未指定车辆", -1)
            return
        }

        stockDetailCall = ServiceHolder.service.getStockById(id)
        stockDetailCall!!.enqueue(object : ApiCallback<StockDetail>() {
            override fun onSuccess(response: Response<StockDetail>) {
                stockDetailValue = response.body() ?: StockDetail::class.java.newInstance()
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    override fun requestStockDetailWithFlag(callback: Callback, number: String, selected: Boolean) {
        // Looks up by number with an empty second argument and the selected flag; the result is
        // read through getScanStockDetail.
        scanStockDetailCall = ServiceHolder.service.getStockDetailByNumber(number, "", selected)
        scanStockDetailCall!!.enqueue(object : ApiCallback<ScanStockDetail>() {
            override fun onSuccess(response: Response<ScanStockDetail>) {
                scanStockDetailValue = response.body() ?: ScanStockDetail::class.java.newInstance()
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    /**
     * Repeated calls return the same instance until requestStockDetail stores a new one.
     */
    override fun getStockDetail(): StockDetail {
        if (stockDetailValue == null) {
            stockDetailValue = StockDetail()
        }
        return stockDetailValue!!
    }

    fun getScanStockDetail(): ScanStockDetail {
        if (scanStockDetailValue == null) {
            scanStockDetailValue = ScanStockDetail()
        }
        return scanStockDetailValue!!
    }

    override fun getFreeDialog(): FreeDialogBean {
        if (freeDialogValue == null) {
            freeDialogValue = FreeDialogBean()
        }
        return freeDialogValue!!
    }
}
