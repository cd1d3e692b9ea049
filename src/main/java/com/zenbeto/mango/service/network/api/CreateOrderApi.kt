/*
 * Declares order creation from an order number or a JSON body, with a separate retry entry for the
 * JSON form. Loads and creates report through a Callback. The two CreateOrderResult getters return
 * synchronously with no callback, so callers pair them with the asynchronous calls.
 */
package com.zenbeto.mango.service.network.api

import com.google.gson.JsonObject
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.bean.CreateOrderResult

interface CreateOrderApi {

    /**
     * 加载创建订单的结果
     */
    fun loadCreateOrderResult(callback: Callback)

    /**
     * 获取createOrder返回结构体
     */
    fun getCreateOrderResult(): CreateOrderResult

    /**
     * 生成订单
     */
    fun createOrderByNo(callback: Callback, orderNo: String)

    /**
     * 提交创建订单
     */
    fun createOrderByJson(callback: Callback, body: JsonObject)

    /**
     * 重试
     */
    fun createOrderByJsonRetry(callback: Callback, body: JsonObject)

    /**
     * 获取创建订单返回值
     */
    fun getCreateOrderResultCache(): CreateOrderResult

}
