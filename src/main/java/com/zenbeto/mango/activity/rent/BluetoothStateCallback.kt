/*
 * Bluetooth state listener that calls BluetoothUtil.onBluetoothOpened when Bluetooth is switched
 * on, and ignores it being switched off.
 */
package com.zenbeto.mango.activity.rent

import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener
import com.zenbeto.mango.util.BluetoothUtil

class BluetoothStateCallback : BluetoothStateListener() {
    override fun onBluetoothStateChanged(open: Boolean) {
        if (open) {
            BluetoothUtil.onBluetoothOpened()
        }
    }
}
