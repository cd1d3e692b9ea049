/*
 * Polls the order state on the main looper while a trip runs, then posts needRequestUserInfoKey to
 * DingRegistry and stops itself. onCreate starts the first poll at once. Each finished load
 * schedules the next one POLL_INTERVAL later. onDestroy drops pending polls and closes the order
 * manager.
 */
package com.zenbeto.mango.component.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.impl.OrderManager

/**
 * 行程进行中时在后台轮询订单状态，行程结束后通知刷新用户信息并停止
 */
class MangoOrderService : Service() {
    private val orderManager = OrderManager()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * One Runnable is reused, so each load schedules a single follow-up.
     */
    private val poll = Runnable { pollOrder() }

    private fun pollOrder() {
        orderManager.loadOrderAndReservation(object : Callback {
            override fun onFinish() {
                if (orderManager.isOrderRunning()) {
                    handler.postDelayed(poll, POLL_INTERVAL)
                } else {
                    DingRegistry.putMsg(AppConfig.needRequestUserInfoKey)
                    stopSelf()
                }
            }

            // Errors retry at the same interval, without limit.
            override fun onError(reason: String, code: Int) {
                handler.postDelayed(poll, POLL_INTERVAL)
            }
        })
    }

    override fun onCreate() {
        super.onCreate()
        handler.post(poll)
    }

    /**
     * The service is not recreated after the system kills it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        NetworkUtils.closeFields(orderManager)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val POLL_INTERVAL = 30_000L
    }
}
