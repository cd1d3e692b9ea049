/*
 * Runs the action and then dismisses a dialog fixed at construction, in that order.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog

internal class RunThenDismissAction3(
    private val action: () -> Unit,
    private val dialog: AlertDialog
) : () -> Unit {
    override fun invoke() {
        runAndDismiss()
    }

    fun runAndDismiss() {
        action()
        dialog.dismiss()
    }
}
