/*
 * Calls the stored action and afterwards closes the AlertDialog held in the reference; if the
 * action throws, the dialog is left open.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class RunThenDismissAction4(
    private val action: () -> Unit,
    private val dialogRef: Ref.ObjectRef<*>
) : () -> Unit {
    override fun invoke() {
        runAndDismiss()
    }

    fun runAndDismiss() {
        val block = action
        block()
        (dialogRef.element as AlertDialog).dismiss()
    }
}
