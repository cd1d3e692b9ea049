package com.zenbeto.mango.util

import android.app.AlertDialog
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.shapeview.callback.CountdownListener
import kotlin.jvm.internal.Ref

/**
 * Shows the remaining time while counting. At zero, it turns the button into a retry button.
 */
class CountdownOrRetryListener(
    private val messageView: Ref.ObjectRef<ShapeView>,
    private val buttonView: Ref.ObjectRef<ShapeView>,
    private val dialog: Ref.ObjectRef<AlertDialog>,
    private val retryAction: () -> Unit,
    private val resetAction: () -> Unit
) : CountdownListener {
    override fun onTick(msLeft: Long) {
        // The click handler is replaced only when the count reaches exactly zero.
        if (msLeft == 0L) {
            messageView.element.text = "预约已结束"
            buttonView.element.text = "重试"
            buttonView.element.setOnClickListener {
                // Stops the countdown before closing, so no tick writes to the dialog after it is
                // gone. The retry action runs before the reset action.
                messageView.element.cancelCountdown()
                dialog.element.dismiss()
                retryAction()
                resetAction()
            }
        } else {
            messageView.element.text = "剩余时间：" + TimeFormatter.formatDuration(msLeft)
        }
    }

}
