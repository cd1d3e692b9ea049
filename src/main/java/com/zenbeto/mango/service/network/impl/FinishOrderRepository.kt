/*
 * Implements FinishOrderApi over the shared service. It loads a finished-order record by parking
 * lot and type, loads and submits user evaluations, submits a reason for an order, and reports
 * stock numbers. Fetch results are cached in finishBean2 and evaluate, and callers read them after
 * onFinish through getters that substitute empty objects when nothing is cached. Both order loads
 * write the same finishBean and finishBean2 fields, so the last one to complete decides what
 * getFinishOrderBean returns. The two number methods report nothing back to any caller.
 */
package com.zenbeto.mango.service.network.impl

import com.google.gson.JsonObject
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.FinishOrderApi
import com.zenbeto.mango.service.network.bean.FinishOrderBean
import com.zenbeto.mango.service.network.bean.FinishOrderEvaluate
import com.zenbeto.mango.service.network.body.BodyEvaluate
import com.zenbeto.mango.service.network.body.BodyFinish
import com.zenbeto.mango.service.network.body.BodyFinishOrder
import retrofit2.Call
import retrofit2.Response

class FinishOrderRepository : FinishOrderApi {

    /**
     * Holds the latest order-load request from either load method.
     */
    private var finishBean: Call<FinishOrderBean>? = null

    private var finishBean2: FinishOrderBean? = null

    private var evaluate: FinishOrderEvaluate? = null

    /**
     * Builds a BodyFinish from the parking lot and type, posts it to the V8 endpoint and caches
     * the result. A null body becomes an empty FinishOrderBean.
     */
    override fun loadFinishOrderByNo(callback: Callback, parkingLog: String, type: String) {
        val api = ServiceHolder.service
        val body = BodyFinish()
        body.parkingLot = parkingLog
        body.type = type
        finishBean = api.finishOrderFriendlyV8(NetworkUtils.toRequestBody(body))
        finishBean!!.enqueue(object : ApiCallback<FinishOrderBean>() {
            override fun onSuccess(response: Response<FinishOrderBean>) {
                finishBean2 = response.body() ?: FinishOrderBean()
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    /**
     * Uses the same body and caching as loadFinishOrderByNo but posts to the non-V8 endpoint. Both
     * methods overwrite finishBean2.
     */
    override fun loadFinishOrderEvaluate(callback: Callback, parkingLog: String, type: String) {
        val api = ServiceHolder.service
        val body = BodyFinish()
        body.parkingLot = parkingLog
        body.type = type
        finishBean = api.finishOrderFriendly(NetworkUtils.toRequestBody(body))
        finishBean!!.enqueue(object : ApiCallback<FinishOrderBean>() {
            override fun onSuccess(response: Response<FinishOrderBean>) {
                finishBean2 = response.body() ?: FinishOrderBean()
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    /**
     * Lazily creates and caches an empty FinishOrderBean, so the return value is never null even
     * before any load.
     */
    override fun getFinishOrderBean(): FinishOrderBean {
        if (finishBean2 == null) {
            finishBean2 = FinishOrderBean()
        }
        return finishBean2!!
    }

    /**
     * Wraps the number in a JSON object with a single number property, for example
     * {"number":"A12"}, and sends it. SubmitNumberCallback discards the outcome, so no caller
     * learns whether the request succeeded.
     */
    override fun setFinishOrderNo(stock: String) {
        val json = JsonObject()
        json.addProperty("number", stock)
        ServiceHolder.service.checkStockDisqualified(NetworkUtils.toRequestBody(json.toString())).enqueue(
            SubmitNumberCallback()
        )
    }

    /**
     * Sends the same payload as setFinishOrderNo to the qualified endpoint, and its outcome is
     * likewise discarded.
     */
    override fun clearFinishOrderNo(stock: String) {
        val json = JsonObject()
        json.addProperty("number", stock)
        ServiceHolder.service.checkStockQualified(NetworkUtils.toRequestBody(json.toString())).enqueue(
            SubmitNumberAltCallback()
        )
    }

    /**
     * Fetches the user comment and caches it, falling back to an empty FinishOrderEvaluate when
     * the body is null.
     */
    override fun loadFinishOrder(callback: Callback) {
        ServiceHolder.service.getUserComment().enqueue(object : ApiCallback<FinishOrderEvaluate>() {
            override fun onSuccess(response: Response<FinishOrderEvaluate>) {
                evaluate = response.body() ?: FinishOrderEvaluate()
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    /**
     * Only completion or error reaches the caller; nothing from the response is cached.
     */
    override fun submitEvaluate(callback: Callback, body: BodyEvaluate) {
        ServiceHolder.service.submitUserComment(NetworkUtils.toRequestBody(body)).enqueue(
            SubmitEvaluateCallback(callback)
        )
    }

    /**
     * Lazily supplies an empty FinishOrderEvaluate when nothing was loaded, so the result is never
     * null.
     */
    override fun getFinishOrderEvaluate(): FinishOrderEvaluate {
        if (evaluate == null) {
            evaluate = FinishOrderEvaluate()
        }
        return evaluate!!
    }

    /**
     * Posts the reason for the given order id. Success or failure reaches the caller through
     * UpdateOrderCallback, and no result is kept.
     */
    override fun submitFinishOrder(callback: Callback, id: String, body: BodyFinishOrder) {
        ServiceHolder.service.submitOutsideParkingReason(id, NetworkUtils.toRequestBody(body))!!
            .enqueue(UpdateOrderCallback(callback))
    }
}
