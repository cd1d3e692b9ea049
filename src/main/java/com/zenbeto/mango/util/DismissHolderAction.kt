/*
 * Callback that only dismisses the dialog read from the shared holder, so the holder can be filled
 * after construction.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class DismissHolderAction(
    private val dialog: Ref.ObjectRef<AlertDialog>
) : () -> Unit {
    override fun invoke() {
        dismissDialog()
    }

    private fun dismissDialog() {
        val dialogs = dialog.element
        dialogs.dismiss()
    }

}
