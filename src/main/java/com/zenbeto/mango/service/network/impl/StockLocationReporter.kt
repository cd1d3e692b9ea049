/*
 * Sends a parking-lot point amendment. reportStockLocation serialises the given location into a
 * request body and enqueues it on the shared service. It then reports only success, or the error
 * message and status, to the callback.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.toRequestBody
import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.StockLocationApi
import com.zenbeto.mango.service.network.body.BodyReportStockLocation
import retrofit2.Call
import retrofit2.Response

class StockLocationReporter : StockLocationApi {

    /**
     * Holds the most recent report request, and each new report overwrites it.
     */
    private var call: Call<NoBody>? = null

    /**
     * No response data is kept, so callers learn only whether the amendment went through.
     */
    override fun reportStockLocation(callback: Callback, location: BodyReportStockLocation) {
        call = ServiceHolder.getService().amendParkingLotPoint(location.toRequestBody())
                .apply {
                    enqueue(object : ApiCallback<NoBody>() {
                        override fun onSuccess(response: Response<NoBody>) {
                            callback.onFinish()
                        }

                        override fun showError(error: String, status: Int) {
                            callback.onError(error, status)
                        }
                    })
                }
    }
}
