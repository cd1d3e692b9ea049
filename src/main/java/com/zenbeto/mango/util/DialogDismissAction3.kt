/*
 * Dismisses a dialog fixed at construction whenever it is invoked as a no-argument function.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog

internal class DialogDismissAction3(
    private val dialog: AlertDialog
) : () -> Unit {
    override fun invoke() {
        dismissDialog()
    }

    fun dismissDialog() {
        dialog.dismiss()
    }
}
