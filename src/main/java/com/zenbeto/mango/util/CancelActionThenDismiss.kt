/*
 * Callback that runs the action first and only then dismisses the dialog, which is read from its
 * holder at call time, not at construction.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class CancelActionThenDismiss(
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
