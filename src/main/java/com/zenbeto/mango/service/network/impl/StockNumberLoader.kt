/*
 * Looks up a stock number through Retrofit and keeps the last NumberResult. loadStockNumber
 * rejects an empty number at once. Otherwise it enqueues the check and stores the body before
 * calling onFinish, and getNumberResult returns that stored value.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.StockNumberApi
import com.zenbeto.mango.service.network.bean.NumberResult
import retrofit2.Call
import retrofit2.Response

class StockNumberLoader : StockNumberApi {

    /**
     * Handle of the latest request. It is replaced on each load.
     */
    private var call: Call<NumberResult>? = null

    // 车牌号实体类
    private var numberResult: NumberResult? = null

    /**
     * 根据车辆编号获取编号结果
     * @param stockNo 车辆标识
     */
    override fun loadStockNumber(callback: Callback, stockNo: String) {
        // An empty stockNo never reaches the network. The callback receives error code -1
        // immediately, and numberResult is left as it was.
        if (stockNo.isEmpty()) {
            callback.onError("未指定车辆编号", -1)
            return
        }
        call = ServiceHolder.service.checkStockNumber(stockNo, "")
        call!!.enqueue(object : ApiCallback<NumberResult>() {
            override fun onSuccess(response: Response<NumberResult>) {
                // A null body is replaced by an empty NumberResult, so a successful load always
                // leaves a non-null result.
                numberResult = response.body() ?: NumberResult::class.java.newInstance()
                callback.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                callback.onError(reason, errorCode)
            }
        })
    }

    /**
     * 获取当前车牌号
     * @return 当前车牌号对象
     */
    override fun getNumberResult(): NumberResult {
        // If nothing has loaded yet, an empty result is created and kept, so repeated calls return
        // the same object until a load replaces it.
        if (numberResult == null) {
            numberResult = NumberResult()
        }
        return numberResult!!
    }
}
