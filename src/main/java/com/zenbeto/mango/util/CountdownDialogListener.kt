/*
 * Countdown callback that rewrites the view's text on each tick and closes the dialog when the
 * remaining time is exactly zero.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.shapeview.callback.CountdownListener

class CountdownDialogListener(
    private val timeText: ShapeView,
    private val dialog: AlertDialog
): CountdownListener{
    override fun onTick(msLeft: Long) {
        // Integer division truncates, so 4999 ms shows 4.
        timeText.text = "计费已暂停，${msLeft/1000}s后继续"
        if (msLeft == 0L) {
            dialog.dismiss()
        }
    }

}
