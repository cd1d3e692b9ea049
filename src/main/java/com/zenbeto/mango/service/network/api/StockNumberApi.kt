/*
 * Checks a stock number asynchronously, after which getNumberResult exposes the NumberResult.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.bean.NumberResult

interface StockNumberApi {

    fun loadStockNumber(callback: Callback, stockNo: String)
    fun getNumberResult(): NumberResult

}
