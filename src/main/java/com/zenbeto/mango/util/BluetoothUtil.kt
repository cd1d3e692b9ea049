/*
 * Keeps at most one GATT connection, to a stored box address. connectBox stores the address and
 * connects, and onBluetoothOpened tries again with that address once the adapter is on. Each
 * connect closes the previous GATT first. The callback sets the connected flag from each state
 * change and releases the GATT on disconnect. isConnected needs both a live GATT object and that
 * flag.
 */
package com.zenbeto.mango.util

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile
import com.inuker.bluetooth.library.BluetoothClient
import com.zenbeto.mango.core.app.BaseApp
import com.zenbeto.mango.core.util.DebugLog

/**
 * 车辆中控蓝牙：扫码拿到中控地址后连接，蓝牙关闭时等打开后再连
 */
object BluetoothUtil {

    val client: BluetoothClient by lazy { BluetoothClient(BaseApp.appCt()) }

    /** 待连接的中控地址（大写 MAC） */
    private var boxAddress = ""

    private var gatt: BluetoothGatt? = null

    /**
     * Written by the GATT callback thread and read from other threads.
     */
    @Volatile
    private var connected = false

    val isConnected: Boolean get() = gatt != null && connected

    fun connectBox(address: String) {
        boxAddress = address
        connect()
    }

    fun onBluetoothOpened() {
        // Before any connectBox call there is no address, so nothing is tried.
        if (boxAddress.isNotEmpty()) connect()
    }

    private fun connect() {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
        // Returns quietly when Bluetooth is off or the address is malformed; the address is kept
        // for onBluetoothOpened.
        if (!adapter.isEnabled || !BluetoothAdapter.checkBluetoothAddress(boxAddress)) return
        try {
            // The flag is cleared before the old GATT closes, so isConnected reads false until the
            // new callback reports. autoConnect false asks for a direct connection attempt.
            connected = false
            gatt?.close()
            gatt = adapter.getRemoteDevice(boxAddress).connectGatt(BaseApp.appCt(), false, object : BluetoothGattCallback() {
                override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                    // Only a successful move to CONNECTED counts; any error status leaves the flag
                    // false.
                    connected = newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) release()
                }
            })
        } catch (e: SecurityException) {
            DebugLog.logTagged("蓝牙连接失败: " + e.message, "Bluetooth")
        }
    }

    private fun release() {
        // Clears the GATT reference, so isConnected stays false until the next connect.
        connected = false
        gatt?.close()
        gatt = null
    }
}
