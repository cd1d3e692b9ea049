/*
 * Covers ending an order: loading finish-order data, submitting the finish with an order number
 * and a BodyFinishOrder, and submitting or loading an evaluation. loadFinishOrder takes no order
 * number, unlike loadFinishOrderByNo. setFinishOrderNo and clearFinishOrderNo take one without a
 * Callback, so state carried between calls lives in the implementing class.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.bean.FinishOrderBean
import com.zenbeto.mango.service.network.bean.FinishOrderEvaluate
import com.zenbeto.mango.service.network.body.BodyEvaluate
import com.zenbeto.mango.service.network.body.BodyFinishOrder

interface FinishOrderApi {

    fun loadFinishOrder(callback: Callback)

    fun getFinishOrderBean(): FinishOrderBean

    fun submitEvaluate(callback: Callback, evaluate: BodyEvaluate)

    fun submitFinishOrder(callback: Callback, orderNo: String, outlet: BodyFinishOrder)

    fun loadFinishOrderByNo(callback: Callback, orderNo: String, no: String)

    fun setFinishOrderNo(orderNo: String)

    fun getFinishOrderEvaluate(): FinishOrderEvaluate

    fun clearFinishOrderNo(orderNo: String)

    fun loadFinishOrderEvaluate(callback: Callback, mealId: String, orderNo: String)

}
