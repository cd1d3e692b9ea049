/*
 * Dismisses the dialog first and then runs the given action, so the action runs after the dialog
 * is already closed.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog

internal class DismissAndRunAction2(
    private val dialog: AlertDialog,
    private val action: () -> Unit
) : () -> Unit {
    override fun invoke() {
        dismissAndRun()
    }

    fun dismissAndRun() {
        dialog.dismiss()
        action()
    }
}
