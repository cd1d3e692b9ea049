/*
 * Declares stock detail access: the detail and a FreeDialogBean return directly, while three
 * Callback calls load data, two of them keyed by a lock code.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.bean.FreeDialogBean
import com.zenbeto.mango.service.network.bean.StockDetail
import com.zenbeto.mango.core.service.network.callback.Callback

interface StockDetailApi
{
    fun getStockDetail(): StockDetail
    fun getFreeDialog(): FreeDialogBean
    fun fetchStockDetail(callback: Callback)
    fun requestStockDetail(callback: Callback, lockCode: String)
    // Takes the same lock code as requestStockDetail plus a Boolean flag.
    fun requestStockDetailWithFlag(callback: Callback, lockCode: String, flag: Boolean)
}
