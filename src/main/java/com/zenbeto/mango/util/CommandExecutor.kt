/*
 * Schedules each command on the main looper after its own delay. Every delay is measured from the
 * execute call, so the delays do not add up. For example, delays 0, 500 and 500 fire at 0, 500 and
 * 500 ms, the last two in posting order. Items without a command are skipped. send checks
 * BluetoothUtil.isConnected only when a post fires.
 */
package com.zenbeto.mango.util

import android.os.Handler
import android.os.Looper
import com.zenbeto.mango.core.util.DebugLog
import com.zenbeto.mango.service.network.bean.CreateOrderResult

/**
 * 按服务器给的延时依次下发开锁指令（经中控蓝牙）
 */
object CommandExecutor {

    private val handler = Handler(Looper.getMainLooper())

    fun execute(commands: List<CreateOrderResult.Comman>) {
        for (item in commands) {
            val command = item.command ?: continue
            handler.postDelayed({ send(command) }, item.delay.toLong())
        }
    }

    private fun send(command: CreateOrderResult.Command) {
        if (!BluetoothUtil.isConnected) {
            DebugLog.logTagged("中控未连接，指令${command.code}由服务器下发", "Bluetooth")
            return
        }
        DebugLog.logTagged("下发指令 code=${command.code} param=${command.param}", "Bluetooth")
    }

    fun release() {
        // A null token removes every pending post on this handler, including those from earlier
        // execute calls.
        handler.removeCallbacksAndMessages(null)
    }
}
