/*
 * Sends value 3 to the PayStateListener and then closes the dialog held in the reference, so the
 * listener is notified before dismissal.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class SelectOptionThreeAction(
    private val listener: PayStateListener,
    private val dialogRef: Ref.ObjectRef<*>
) : () -> Unit {
    override fun invoke() {
        selectOptionThreeAndDismiss()
    }

    fun selectOptionThreeAndDismiss() {
        listener.onValueSelected(3)
        (dialogRef.element as AlertDialog).dismiss()
    }
}
