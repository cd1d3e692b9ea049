/*
 * Dismisses the AlertDialog found in the holder when invoked.
 */
package com.zenbeto.mango.util

import kotlin.jvm.internal.Ref

internal class DismissDialogAlt(
    private val dialog: Ref.ObjectRef<*>
) : () -> Unit {
    override fun invoke() {
        (dialog.element as android.app.AlertDialog).dismiss()
    }
}
