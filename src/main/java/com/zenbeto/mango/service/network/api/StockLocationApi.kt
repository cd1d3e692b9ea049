/*
 * Declares one call that reports a stock location as a BodyReportStockLocation and answers through
 * a Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.body.BodyReportStockLocation
import com.zenbeto.mango.core.service.network.callback.Callback

interface StockLocationApi
{
    fun reportStockLocation(callback: Callback, body: BodyReportStockLocation)
}
