package com.zenbeto.mango.util

import android.app.AlertDialog
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.shapeview.callback.CountdownListener
import kotlin.jvm.internal.Ref

class CountdownDialogListener(
    private val timeText: Ref.ObjectRef<ShapeView>,
    private val dialog: Ref.ObjectRef<AlertDialog>
): CountdownListener{
    /**
     * Shows whole seconds left and closes the dialog at zero.
     */
    override fun onTick(msLeft: Long) {
        // Integer division truncates: 2500 ms shows as "2s", and 999 ms shows as "0s".
        timeText.element.text = "计费已暂停，${msLeft/1000}s后继续"
        // Only an exact zero closes the dialog.
        if (msLeft == 0L) {
            dialog.element.dismiss()
        }
    }

}
