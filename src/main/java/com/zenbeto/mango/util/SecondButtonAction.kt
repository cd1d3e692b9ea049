/*
 * Callback that reports the uri of the second button from the order's parking info and then
 * dismisses the dialog from its holder.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.service.network.bean.FinishOrderStatusBean
import kotlin.jvm.internal.Ref

internal class SecondButtonAction(
    private val listener: PayStateListener,
    private val bean: FinishOrderStatusBean,
    private val dialog: Ref.ObjectRef<AlertDialog>
) : () -> Unit {
    override fun invoke() {
        handleSecondButton()
    }

    /**
     * Reads index 1, so the buttons list must hold at least two entries for the report and the
     * later dismiss to run.
     */
    private fun handleSecondButton() {
        // missing parking info or info block falls back to a fresh instance
        listener.onPayState(
            ((bean.parkingInfo ?: FinishOrderStatusBean.ParkingInfo::class.java.newInstance()).info
                ?: FinishOrderStatusBean.ParkingInfo.INFO::class.java.newInstance()).buttons
                .orEmptyList()[1].uri
        )

        dialog.element.dismiss()
    }

}
