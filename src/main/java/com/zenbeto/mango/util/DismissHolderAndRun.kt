/*
 * Callback that dismisses the dialog from its holder and then runs the action once the dismiss
 * call has returned.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class DismissHolderAndRun(
    private val dialog: Ref.ObjectRef<AlertDialog>,
    private val action: () -> Unit
) : () -> Unit {
    override fun invoke() {
        dismissAndRun()
    }

    private fun dismissAndRun() {
        val dialogs = dialog.element
        dialogs.dismiss()
        action()
    }

}
