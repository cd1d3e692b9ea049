/*
 * Dismisses the dialog before running the action, the reverse order of the run-then-dismiss
 * callbacks.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog

internal class DismissAndRunAction(
    private val dialog: AlertDialog,
    private val action: () -> Unit
) : () -> Unit {
    override fun invoke() {
        dismissAndRun()
    }

    private fun dismissAndRun() {
        dialog.dismiss()
        action()
    }

}
