/*
 * Callback that runs the action and afterwards dismisses the dialog read from its holder at
 * invocation time.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class RunThenDismissHolder(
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
