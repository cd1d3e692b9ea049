/*
 * Reports value 1 to the PayStateListener and then dismisses the referenced dialog, so the choice
 * is delivered before the dialog closes.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class SelectOptionOneAction(
    private val listener: PayStateListener,
    private val dialogRef: Ref.ObjectRef<*>
) : () -> Unit {
    override fun invoke() {
        selectOptionOneAndDismiss()
    }

    fun selectOptionOneAndDismiss() {
        listener.onValueSelected(1)
        (dialogRef.element as AlertDialog).dismiss()
    }
}
