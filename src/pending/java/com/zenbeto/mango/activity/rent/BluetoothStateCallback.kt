package com.zenbeto.mango.activity.rent

import com.inuker.bluetooth.library.connect.a.b
import com.zenbeto.mango.util.BluetoothUtil

class BluetoothStateCallback : b() {
    override fun a(open: Boolean) {
        if (open) {
            BluetoothUtil.onBluetoothOpened()
        }
    }
}
