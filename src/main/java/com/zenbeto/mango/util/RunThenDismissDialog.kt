/*
 * Runs the action, then dismisses the directly held dialog; no holder, so the dialog must exist at
 * construction.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog

internal class RunThenDismissDialog(
    private val action: () -> Unit,
    private val dialog: AlertDialog
) : () -> Unit {
    override fun invoke() {
        runAndDismiss()
    }

    private fun runAndDismiss() {
        action()
        dialog.dismiss()
    }

}
