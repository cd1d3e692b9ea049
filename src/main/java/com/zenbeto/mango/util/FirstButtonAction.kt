package com.zenbeto.mango.util

import android.app.AlertDialog
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.service.network.bean.FinishOrderStatusBean
import kotlin.jvm.internal.Ref

internal class FirstButtonAction(
    private val listener: PayStateListener,
    private val bean: FinishOrderStatusBean,
    private val dialog: Ref.ObjectRef<AlertDialog>
) : () -> Unit {
    override fun invoke() {
        handleFirstButton()
    }

    /**
     * Reports the uri of the first button, if there is one, then dismisses the dialog.
     */
    private fun handleFirstButton() {
        // missing parking info or info block falls back to a fresh instance
        ((bean.parkingInfo ?: FinishOrderStatusBean.ParkingInfo::class.java.newInstance()).info
            ?: FinishOrderStatusBean.ParkingInfo.INFO::class.java.newInstance()).buttons
            .orEmptyList().firstOrNull()?.let { listener.onPayState(it.uri) }

        dialog.element.dismiss()
    }

}
