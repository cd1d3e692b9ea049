/*
 * Keeps a client-side cache of the current order, reservation, stock, parking info and finish
 * status, filled by Retrofit calls made through ServiceHolder.service. Each network method
 * enqueues a request, writes the response body (or a fresh default when the body is null) into the
 * cached OrderAndReservation or finishStatus, and then calls the caller's onFinish, or passes the
 * reason and code to onError. Getters read that cache and return new default objects whenever a
 * part is missing or its state does not match, so they never return null. Six of the calls are
 * kept in fields so that matching methods, or resetOrderState for all of them, can abort them.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.OrderReservationApi
import com.zenbeto.mango.service.network.bean.FinishOrderStatusBean
import com.zenbeto.mango.service.network.bean.Order
import com.zenbeto.mango.service.network.bean.OrderAndReservation
import com.zenbeto.mango.service.network.bean.Reservation
import com.zenbeto.mango.service.network.bean.ReservationAndStock
import com.zenbeto.mango.service.network.bean.RunningOrder
import com.zenbeto.mango.service.network.bean.StockInDetail
import com.zenbeto.mango.service.network.body.BodyCancelUseBike
import com.zenbeto.mango.service.network.body.BodyCreateReservation
import com.zenbeto.mango.service.network.body.BodyTempLock
import retrofit2.Call
import retrofit2.Response

/**
 * State lives only in this instance's fields, so callers must share one instance to see the same
 * cache.
 */
class OrderManager : OrderReservationApi {

    /**
     * Handles of in-flight requests, kept so that later methods can cancel them. Each field is
     * overwritten by the next call of its method, so only the latest request of each kind can be
     * cancelled.
     */
    private var orderCall: Call<OrderAndReservation>? = null
    private var parkingLotCall: Call<OrderAndReservation>? = null
    private var reservationCall: Call<ReservationAndStock>? = null
    private var reserveStockCall: Call<ReservationAndStock>? = null
    private var cancelReservationCall: Call<NoBody>? = null
    private var cancelOrderCall: Call<NoBody>? = null
    private var lockCall: Call<Order>? = null
    private var unlockCall: Call<Order>? = null

    /**
     * Last body from getOrderSnapStatus, which stays null until loadReservation succeeds.
     */
    private var finishStatus: FinishOrderStatusBean? = null
    /**
     * Cached aggregate, read through getOrderAndReservation, which creates it on first use.
     */
    private var orderAndReservation: OrderAndReservation? = null

    /**
     * Set from the parkingLot of the snapOrder response and exposed as orderNo.
     */
    private var carId = ""

    /**
     * Replaces the whole cached aggregate with the response, discarding any reservation or stock
     * set on the previous instance.
     */
    override fun loadOrderAndReservation(callback: Callback) {
        orderCall = ServiceHolder.service.getProcessingOrder()
        orderCall!!.enqueue(object : ApiCallback<OrderAndReservation>() {
            override fun onSuccess(response: Response<OrderAndReservation>) {
                orderAndReservation = response.body() ?: OrderAndReservation()
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    /**
     * Requests snapOrder, replaces the cached aggregate with its body, and copies that body's
     * parkingLot into carId.
     */
    override fun cancelReservation(callback: Callback) {
        parkingLotCall = ServiceHolder.service.snapOrder()
        parkingLotCall!!.enqueue(object : ApiCallback<OrderAndReservation>() {
            override fun onSuccess(response: Response<OrderAndReservation>) {
                orderAndReservation = response.body() ?: OrderAndReservation()
                // Reads back the object stored on the line above.
                carId = getOrderAndReservation().parkingLot
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    /**
     * Ignores the response body and only relays success, or the error reason and code. It is used
     * by loadOrderByNo.
     */
    class CancelOrderCallback(private val callback: Callback) : ApiCallback<NoBody>() {
        override fun onSuccess(response: Response<NoBody>) {
            callback.onFinish()
        }

        override fun showError(reason: String, code: Int) {
            callback.onError(reason, code)
        }
    }

    /**
     * The response is stored in finishStatus. This call is not kept in a field, so nothing here
     * can cancel it.
     */
    override fun loadReservation(callback: Callback) {
        ServiceHolder.service.getOrderSnapStatus().enqueue(object : ApiCallback<FinishOrderStatusBean>() {
            override fun onSuccess(response: Response<FinishOrderStatusBean>) {
                finishStatus = response.body() ?: FinishOrderStatusBean()
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    /**
     * The id and body are sent, the response body is ignored, and the call is not stored.
     */
    override fun cancelUseBike(callback: Callback, id: String, body: BodyCancelUseBike) {
        ServiceHolder.service.submitBadOrderReason(id, NetworkUtils.toRequestBody(body)).enqueue(CancelBikeCallback(callback))
    }

    class CancelBikeCallback(private val callback: Callback) : ApiCallback<NoBody>() {
        override fun onSuccess(response: Response<NoBody>) {
            callback.onFinish()
        }

        override fun showError(reason: String, code: Int) {
            callback.onError(reason, code)
        }
    }

    /**
     * Updates only the reservation and stock parts of the cache, leaving order and parking info
     * intact. A null body, or a null part of it, becomes a fresh default.
     */
    override fun loadRunningOrder(callback: Callback) {
        reservationCall = ServiceHolder.service.getReservation()
        reservationCall!!.enqueue(object : ApiCallback<ReservationAndStock>() {
            override fun onSuccess(response: Response<ReservationAndStock>) {
                getOrderAndReservation().reservation = (response.body() ?: ReservationAndStock()).reservation ?: Reservation()
                getOrderAndReservation().stock = (response.body() ?: ReservationAndStock()).stock ?: StockInDetail()
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    override fun createReservation(callback: Callback, body: BodyCreateReservation) {
        // This is true when stock is null (null != false) or empty (true != false). Only a
        // non-empty stock gives false and sends the request.
        if (body.stock?.isEmpty() != false) {
            callback.onError("未指定车辆", -1)
            return
        }
        reserveStockCall = ServiceHolder.service.createReservation(NetworkUtils.toRequestBody(body))
        reserveStockCall!!.enqueue(object : ApiCallback<ReservationAndStock>() {
            override fun onSuccess(response: Response<ReservationAndStock>) {
                val reservationAndStock = response.body() ?: ReservationAndStock()
                val reservation = reservationAndStock.reservation ?: Reservation()
                // A non-empty _id stores both reservation and stock. A missing or empty one clears
                // both, so later reads fall back to fresh defaults.
                if (reservation._id.isNotEmpty()) {
                    getOrderAndReservation().reservation = reservation
                    getOrderAndReservation().stock = reservationAndStock.stock ?: StockInDetail()
                } else {
                    getOrderAndReservation().reservation = null
                    getOrderAndReservation().stock = null
                }
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    /**
     * Sends cancelReservation with the given type. On success it clears the cached reservation and
     * stock through pauseOrderTimer before signalling the caller.
     */
    override fun loadOrderByType(callback: Callback, type: Int) {
        cancelReservationCall = ServiceHolder.service.cancelReservation(type)
        cancelReservationCall!!.enqueue(object : ApiCallback<NoBody>() {
            override fun onSuccess(response: Response<NoBody>) {
                pauseOrderTimer()
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    /**
     * An empty id is rejected locally with code -1 and no request is made. Otherwise getStockAlarm
     * is sent and its result is relayed through CancelOrderCallback.
     */
    override fun loadOrderByNo(callback: Callback, id: String) {
        if (id.isEmpty()) {
            callback.onError("订单id为空", -1)
            return
        }
        cancelOrderCall = ServiceHolder.service.getStockAlarm(id)
        cancelOrderCall!!.enqueue(CancelOrderCallback(callback))
    }

    /**
     * Sends a lock request with expires set to 40. On success it copies the returned lock flag
     * onto the lock object reached through getRunningOrder. A null body or null lock is read as a
     * fresh Order.Lock.
     */
    override fun endRide(callback: Callback) {
        val lockBody = BodyTempLock()
        lockBody.expires = 40
        lockCall = ServiceHolder.service.lockOrderWithExpires(NetworkUtils.toRequestBody(lockBody))
        lockCall!!.enqueue(object : ApiCallback<Order>() {
            override fun onSuccess(response: Response<Order>) {
                val order = response.body() ?: Order()
                (getRunningOrder().lock ?: RunningOrder.Lock()).isLocked = (order.lock ?: Order.Lock()).isLocked
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    /**
     * Same flow as endRide, but it calls unlockOrder and sends no request body.
     */
    override fun startRide(callback: Callback) {
        unlockCall = ServiceHolder.service.unlockOrder()
        unlockCall!!.enqueue(object : ApiCallback<Order>() {
            override fun onSuccess(response: Response<Order>) {
                val order = response.body() ?: Order()
                (getRunningOrder().lock ?: RunningOrder.Lock()).isLocked = (order.lock ?: Order.Lock()).isLocked
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    /**
     * Creates the cache lazily, so every caller gets a non-null instance. loadOrderAndReservation
     * and cancelReservation replace it as a whole.
     */
    override fun getOrderAndReservation(): OrderAndReservation {
        if (orderAndReservation == null) orderAndReservation = OrderAndReservation()
        return orderAndReservation!!
    }

    override val parkingInfo: OrderAndReservation.ParkingInfo get() {
        return getOrderAndReservation().newParkingInfo ?: OrderAndReservation.ParkingInfo()
    }

    /**
     * The fresh fallbacks from these three helpers are not stored, so writes to them do not reach
     * the cache.
     */
    private fun orderOrNew(): RunningOrder {
        return getOrderAndReservation().order ?: RunningOrder()
    }

    private fun reservationOrNew(): Reservation {
        return getOrderAndReservation().reservation ?: Reservation()
    }

    private fun stockOrNew(): StockInDetail {
        return getOrderAndReservation().stock ?: StockInDetail()
    }

    /**
     * This is true only when the cached order exists and its state equals 租用中. With no cached
     * order, the check runs on a fresh RunningOrder.
     */
    override fun isOrderRunning(): Boolean {
        return orderOrNew().state == Constants.OD_ORDER_STATE.租用中
    }

    /**
     * Returns the cached order only while isOrderRunning holds. Otherwise it returns a new
     * RunningOrder on each call, and bikeNo then reads that default's _id.
     */
    override fun getRunningOrder(): RunningOrder {
        return if (isOrderRunning()) orderOrNew() else RunningOrder()
    }

    /**
     * Both checks read the cached reservation's state: isRideEnded compares it with 预约中, and
     * isRideStarted compares it with 已取消.
     */
    override fun isRideEnded(): Boolean {
        return reservationOrNew().state == Constants.OD_RESERVATION_STATE.预约中
    }

    override fun isRideStarted(): Boolean {
        return reservationOrNew().state == Constants.OD_RESERVATION_STATE.已取消
    }

    /**
     * Reservation and stock are exposed only while isRideEnded holds. Otherwise callers get new
     * defaults, and stockNo reads the default's _id.
     */
    override fun getReservation2(): Reservation {
        return if (isRideEnded()) reservationOrNew() else Reservation()
    }

    override val stockInDetail: StockInDetail get() {
        return if (isRideEnded()) stockOrNew() else StockInDetail()
    }

    override val bikeNo: String get() {
        return getRunningOrder()._id
    }

    override val stockNo: String get() {
        return getReservation2()._id
    }

    /**
     * Unchanged until cancelReservation succeeds, and it keeps its value through resetOrderState.
     */
    override val orderNo: String get() {
        return carId
    }

    /**
     * Falls back to a new FinishOrderStatusBean until loadReservation has stored a body.
     */
    override val finishOrderStatus: FinishOrderStatusBean get() {
        return finishStatus ?: FinishOrderStatusBean()

    }

    /**
     * Drops only the order and leaves reservation, stock and parking info in place. Afterwards
     * isOrderRunning checks a fresh RunningOrder.
     */
    override fun clearOrderState() {
        getOrderAndReservation().order = null
    }

    /**
     * Drops reservation and stock together so getReservation2 and stockInDetail fall back to
     * defaults. It runs after a successful loadOrderByType.
     */
    override fun pauseOrderTimer() {
        getOrderAndReservation().reservation = null
        getOrderAndReservation().stock = null
    }

    /**
     * Aborts the loadOrderAndReservation call. Like the five methods below, it nulls the field so
     * a repeat call does nothing and the next request is stored fresh.
     */
    override fun resumeOrderTimer() {
        orderCall?.apply {
            if (!isCanceled) cancel()
        }
        orderCall = null
    }

    /**
     * Aborts the loadRunningOrder call.
     */
    override fun stopOrderTimer() {
        reservationCall?.apply {
            if (!isCanceled) cancel()
        }
        reservationCall = null
    }

    /**
     * Aborts the createReservation call.
     */
    override fun refreshOrderStatus() {
        reserveStockCall?.apply {
            if (!isCanceled) cancel()
        }
        reserveStockCall = null
    }

    /**
     * Aborts the loadOrderByType call.
     */
    override fun notifyOrderChanged() {
        cancelReservationCall?.apply {
            if (!isCanceled) cancel()
        }
        cancelReservationCall = null
    }

    /**
     * Aborts the loadOrderByNo call.
     */
    override fun saveOrderState() {
        cancelOrderCall?.apply {
            if (!isCanceled) cancel()
        }
        cancelOrderCall = null
    }

    /**
     * Aborts the cancelReservation (snapOrder) call.
     */
    override fun restoreOrderState() {
        parkingLotCall?.apply {
            if (!isCanceled) cancel()
        }
        parkingLotCall = null
    }

    /**
     * Aborts all six stored calls but leaves the cached data, finishStatus and carId untouched.
     * The order of these calls does not matter, because each one touches a different field.
     */
    override fun resetOrderState() {
        resumeOrderTimer()
        stopOrderTimer()
        refreshOrderStatus()
        notifyOrderChanged()
        saveOrderState()
        restoreOrderState()
    }
}
