/*
 * Countdown callback that shows the formatted remaining time on each tick and, at zero, turns the
 * button into a retry control.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.shapeview.callback.CountdownListener

class CountdownOrRetryListener(
    private val messageView: ShapeView,
    private val buttonView: ShapeView,
    private val dialog: AlertDialog,
    private val retryAction: () -> Unit,
    private val resetAction: () -> Unit
) : CountdownListener {
    override fun onTick(msLeft: Long) {
        if (msLeft == 0L) {
            messageView.text = "预约已结束"
            buttonView.text = "重试"
            // Installed only at zero; the click stops the countdown, closes the dialog, then runs
            // retry before reset.
            buttonView.setOnClickListener {
                messageView.cancelCountdown()
                dialog.dismiss()
                retryAction()
                resetAction()
            }
        } else {
            messageView.text = "剩余时间：" + MediaUtils.formatDuration(msLeft)
        }
    }

}
