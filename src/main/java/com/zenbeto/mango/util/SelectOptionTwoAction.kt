/*
 * Passes value 2 to the PayStateListener and afterwards dismisses the referenced dialog,
 * delivering the choice before the dialog closes.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class SelectOptionTwoAction(
    private val listener: PayStateListener,
    private val dialogRef: Ref.ObjectRef<*>
) : () -> Unit {
    override fun invoke() {
        selectOptionTwoAndDismiss()
    }

    fun selectOptionTwoAndDismiss() {
        listener.onValueSelected(2)
        (dialogRef.element as AlertDialog).dismiss()
    }
}
