/*
 * Sends order requests through the shared service and keeps the decoded results for later reads.
 * createOrderByJson and createOrderByJsonRetry post the same JSON to two endpoints, and both write
 * createResult, which getCreateOrderResult reads. createOrderByNo writes detailResult, which
 * getCreateOrderResultCache reads. Each request reports back only through the caller's Callback,
 * so the getters return fresh data only after onFinish; before that they hand out a blank
 * CreateOrderResult.
 */
package com.zenbeto.mango.service.network.impl

import com.google.gson.JsonObject
import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.service.network.requestBody
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.CreateOrderApi
import com.zenbeto.mango.service.network.bean.CreateOrderResult
import retrofit2.Call
import retrofit2.Response

class OrderService : CreateOrderApi {

    private var createCall: Call<CreateOrderResult>? = null
    private var detailCall: Call<CreateOrderResult>? = null

    private var createResult: CreateOrderResult? = null
    private var detailResult: CreateOrderResult? = null

    /**
     * Adapts a request whose body is ignored to the plain Callback: any success becomes onFinish,
     * and any error is passed through with its reason and code.
     */
    class NoBodyCallback(private val callback: Callback): ApiCallback<NoBody>() {
        override fun onSuccess(response: Response<NoBody>) {
            callback.onFinish()
        }

        override fun showError(reason: String, errorCode: Int) {
            callback.onError(reason, errorCode)
        }
    }

    override fun createOrderByJson(wqCb: Callback, json: JsonObject) {
        // The JSON object is serialised to a string and wrapped by requestBody before it is sent.
        createCall = ServiceHolder.getService().createOrder(json.toString().requestBody())
        createCall!!.enqueue(object : ApiCallback<CreateOrderResult>() {
            override fun onSuccess(response: Response<CreateOrderResult>) {
                // A null body falls back to an empty instance built by reflection, so a success
                // always leaves createResult set.
                createResult = response.body() ?: CreateOrderResult::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }
        })
    }

    override fun createOrderByJsonRetry(wqCb: Callback, json: JsonObject) {
        // Same flow as createOrderByJson but sent to createOrderV7; whichever of the two finishes
        // last decides createResult.
        createCall = ServiceHolder.getService().createOrderV7(json.toString().requestBody())
        createCall!!.enqueue(object : ApiCallback<CreateOrderResult>() {
            override fun onSuccess(response: Response<CreateOrderResult>) {
                createResult = response.body() ?: CreateOrderResult::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }
        })
    }

    override fun createOrderByNo(wqCb: Callback, id: String){
        // An empty id is rejected with code -1 before any request is made.
        if (id.isEmpty()) {
            wqCb.onError("未指定车辆", -1)
            return
        }
        detailCall = ServiceHolder.getService().retryOrderStart(id)
        detailCall!!.enqueue(object : ApiCallback<CreateOrderResult>() {
            override fun onSuccess(response: Response<CreateOrderResult>) {
                detailResult = response.body() ?: CreateOrderResult::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }
        })
    }

    override fun loadCreateOrderResult(wqCb: Callback) {
        // Nothing from this response is stored, so neither getter changes.
        ServiceHolder.getService().finishUnpaidOrder().enqueue(NoBodyCallback(wqCb))
    }

    override fun getCreateOrderResult(): CreateOrderResult {
        if (createResult == null)
            createResult = CreateOrderResult()
        return createResult!!
    }

    override fun getCreateOrderResultCache(): CreateOrderResult {
        if (detailResult == null)
            detailResult = CreateOrderResult()
        return detailResult!!
    }

}
