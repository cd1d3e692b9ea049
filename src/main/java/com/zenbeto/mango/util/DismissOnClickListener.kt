/*
 * Click listener that dismisses the given dialog on every click, whichever view was clicked.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import android.view.View

internal class DismissOnClickListener(
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
