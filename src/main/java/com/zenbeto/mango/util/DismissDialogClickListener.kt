/*
 * Click handler that only dismisses the dialog stored in the shared holder, which must be set
 * before the click.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref

internal class DismissDialogClickListener(
    private val dialog: Ref.ObjectRef<AlertDialog>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val dialogs = dialog.element
        dialogs.dismiss()
    }

}
