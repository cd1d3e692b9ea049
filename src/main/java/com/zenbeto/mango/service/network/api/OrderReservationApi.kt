/*
 * Covers the ride lifecycle around orders and reservations: creating and cancelling a reservation,
 * loading orders by number or type, starting, ending and cancelling a ride, and loading the
 * running order. Loads report through a Callback, while the is and get members read state back
 * synchronously. A group of no-argument methods controls an order timer and saved order state.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.bean.FinishOrderStatusBean
import com.zenbeto.mango.service.network.bean.OrderAndReservation
import com.zenbeto.mango.service.network.bean.Reservation
import com.zenbeto.mango.service.network.bean.RunningOrder
import com.zenbeto.mango.service.network.bean.StockInDetail
import com.zenbeto.mango.service.network.body.BodyCancelUseBike
import com.zenbeto.mango.service.network.body.BodyCreateReservation

interface OrderReservationApi {

    /**
     * 获取行程和预约
     */
    fun loadOrderAndReservation(callback: Callback)

    /**
     * 获取行程和预约
     */
    fun getOrderAndReservation(): OrderAndReservation

    /**
     * 创建预约
     */
    fun createReservation(callback: Callback, body: BodyCreateReservation)

    /**
     * 获取订单信息
     */
    fun loadOrderByNo(callback: Callback, orderNo: String)

    /**
     * 结束单车使用
     */
    fun cancelUseBike(callback: Callback, orderNo: String, body: BodyCancelUseBike)

    /**
     * 获取对应类型的行程状态
     */
    fun loadOrderByType(callback: Callback, type: Int)

    /**
     * 是否有正在进行的订单
     */
    fun isOrderRunning(): Boolean

    /**
     * 加载正在进行的订单
     */
    fun loadRunningOrder(callback: Callback)

    /**
     * 获取正在进行的订单信息，类型
     */
    fun getRunningOrder(): RunningOrder

    /**
     * 取消当前预约
     */
    fun cancelReservation(callback: Callback)

    /**
     * 是否已经结束骑行
     */
    fun isRideEnded(): Boolean

    /**
     * 结束骑行
     */
    fun endRide(callback: Callback)

    /**
     * 是否已经开始骑行且未结束，既是否为进行中状态
     */
    fun isRideStarted(): Boolean

    /**
     * 开始骑行
     */
    fun startRide(callback: Callback)

    /**
     * 获取当前预约
     */
    fun getReservation2(): Reservation

    /**
     * 加载预约
     */
    fun loadReservation(callback: Callback)

    /**
     * 获取车位信息（扫车使用）
     */
    val stockInDetail: StockInDetail

    /**
     * The order, bike and stock numbers are plain properties with no load call, so they read
     * whatever state the implementation holds.
     */
    val orderNo: String
    val finishOrderStatus: FinishOrderStatusBean
    @get:Throws(IllegalAccessException::class, InstantiationException::class)
    val parkingInfo: OrderAndReservation.ParkingInfo

    val bikeNo: String
    val stockNo: String

    fun clearOrderState()

    /**
     * The pause, resume and stop methods take no arguments or Callback, so they act only on timer
     * state held by the implementing class.
     */
    fun pauseOrderTimer()

    fun resumeOrderTimer()

    fun stopOrderTimer()

    fun refreshOrderStatus()

    fun notifyOrderChanged()

    /**
     * The save, reset and restore methods, like clearOrderState, are synchronous and return
     * nothing.
     */
    fun saveOrderState()

    fun resetOrderState()

    fun restoreOrderState()

}
