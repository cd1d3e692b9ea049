/*
 * Declares work-order access: loading a work order and exposing it together with damage data and a
 * picture list. A work order can be created in three forms: loose parameters, a
 * BodyCreateWorkOrder, or a BodyCreateWorkOrderNew. All four load and create calls take a
 * Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.bean.DamageBean
import com.zenbeto.mango.service.network.bean.WorkOrder
import com.zenbeto.mango.service.network.body.BodyCreateWorkOrder
import com.zenbeto.mango.service.network.body.BodyCreateWorkOrderNew

interface WorkOrderApi2 {

    val workOrder: WorkOrder
    val damage: DamageBean
    fun getPictures(): List<String>

    fun loadWorkOrder(callback: Callback)

    fun createWorkOrder(callback: Callback, type: Int, carNumber: Int, problem: String, alarm: String, telephone: String, pictures: List<String>, result: List<Int>, source: Int)

    fun createWorkOrderByBody(callback: Callback, body: BodyCreateWorkOrder)

    fun createWorkOrderNew(callback: Callback, body: BodyCreateWorkOrderNew)

}
