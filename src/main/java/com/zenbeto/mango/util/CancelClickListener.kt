/*
 * Click handler that stops the countdown on the referenced view, dismisses the referenced dialog,
 * then runs the action; both holders must be filled before the click.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import android.view.View
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import kotlin.jvm.internal.Ref

internal class CancelClickListener(
    private val shapeView: Ref.ObjectRef<ShapeView>,
    private val dialog: Ref.ObjectRef<AlertDialog>,
    private val action: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View?) {
        shapeView.element.cancelCountdown()
        dialog.element.dismiss()
        action()
    }

}
