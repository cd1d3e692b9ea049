/*
 * Validates finish-click bodies and posts them to the service's recordOrderFinish endpoint in two
 * variants: recordFinishClick needs order, opAt, polygon and clickType, while confirmFinishClick
 * also needs succeed, lockSuccess, orderFinished and error. Only the first missing field is
 * reported through callback.onError with code -1, and no request is sent. On success, the
 * serialized body's call is stored in pendingFinishCall and enqueued with FinishClickCallback or
 * FinishResultCallback.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.FinishClickApi
import com.zenbeto.mango.service.network.body.BodyFinishClick
import retrofit2.Call

class BikeFinishHandler : FinishClickApi {
    /**
     * Holds only the most recently created call; each request that passes validation overwrites
     * it, whether or not the earlier call has finished.
     */
    private var pendingFinishCall: Call<NoBody>? = null
    override fun recordFinishClick(callback: Callback, body: BodyFinishClick) {
        // A null or empty order fails first, so a body with order "" and no opAt gets only the
        // order message.
        if (body.order.isNullOrEmpty()) {
            callback.onError("未指定订单", -1)
        } else if (body.opAt == null) {
            callback.onError("未设定操作时间", -1)
        } else if (body.polygon == null) {
            callback.onError("未指定区域类型", -1)
        } else if (body.clickType == null) {
            callback.onError("未指定操作类型", -1)
        } else {
            pendingFinishCall = ServiceHolder.getService()
                .recordOrderFinish(NetworkUtils.toRequestBody(body))
            pendingFinishCall!!.enqueue(FinishClickCallback(callback))
        }
    }

    override fun confirmFinishClick(callback: Callback, body: BodyFinishClick) {
        if (body.order.isNullOrEmpty()) {
            callback.onError("未指定订单", -1)
        } else if (body.opAt == null) {
            callback.onError("未设定操作时间", -1)
        } else if (body.clickType == null) {
            callback.onError("未指定操作类型", -1)
        } else if (body.polygon == null) {
            callback.onError("未指定区域类型", -1)
        } else if (body.succeed == null) {
            callback.onError("未指定请求结果", -1)
        } else if (body.lockSuccess == null) {
            callback.onError("未指定锁车结果", -1)
        } else if (body.orderFinished == null) {
            callback.onError("未指定订单结束结果", -1)
        } else if (body.error == null) {
            callback.onError("未指定返回错误详情", -1)
        } else {
            pendingFinishCall = ServiceHolder.getService().recordOrderFinish(
                NetworkUtils.toRequestBody(body)
            )
            pendingFinishCall!!.enqueue(FinishResultCallback(callback))
        }
    }
}
