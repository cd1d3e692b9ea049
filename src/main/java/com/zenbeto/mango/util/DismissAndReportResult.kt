/*
 * Callback that dismisses the dialog first and then reports the current value of the shared
 * selection index, read at call time.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class DismissAndReportResult(
    private val dialog: Ref.ObjectRef<AlertDialog>,
    private val listener: PayStateListener,
    private val selection: Ref.IntRef
) : () -> Unit {
    override fun invoke() {
        dismissAndReport()
    }

    private fun dismissAndReport() {
        val dialogs = dialog.element
        dialogs.dismiss()
        listener.onValueSelected(selection.element)
    }

}
