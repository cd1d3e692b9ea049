/*
 * Click handler that dismisses the dialog taken from the holder at click time, then invokes the
 * action; the clicked view is unused.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref

internal class DismissHolderClickListener(
    private val dialog: Ref.ObjectRef<AlertDialog>,
    private val action: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val dialogs = dialog.element
        dialogs.dismiss()
        action.invoke()
    }

}
