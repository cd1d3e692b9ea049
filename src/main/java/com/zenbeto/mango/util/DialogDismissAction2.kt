/*
 * Dismisses the AlertDialog stored in a shared reference; the reference is read at call time, so
 * it may be filled after construction.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class DialogDismissAction2(
    private val dialogRef: Ref.ObjectRef<*>
) : () -> Unit {
    override fun invoke() {
        dismissDialog()
    }

    fun dismissDialog() {
        (dialogRef.element as AlertDialog).dismiss()
    }
}
