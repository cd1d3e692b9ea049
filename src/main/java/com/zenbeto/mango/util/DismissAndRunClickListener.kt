/*
 * Click handler that closes the directly held dialog, then runs the action; the clicked view is
 * ignored.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import android.view.View

internal class DismissAndRunClickListener(
    private val dialog: AlertDialog,
    private val action: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        action()
    }

}
