/*
 * Callback that runs the supplied action and then dismisses the dialog held in a shared reference,
 * so the action executes while the dialog is still showing.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import kotlin.jvm.internal.Ref

internal class ActionThenDismissLabeled(
    private val label: String,
    private val view: ShapeView,
    private val action: () -> Unit,
    private val dialog: Ref.ObjectRef<AlertDialog>
) : () -> Unit {
    override fun invoke() {
        runAndDismiss()
    }

    private fun runAndDismiss() {
        action()
        val dialogs = dialog.element
        dialogs.dismiss()
    }

}
