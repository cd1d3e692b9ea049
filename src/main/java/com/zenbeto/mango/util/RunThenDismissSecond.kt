/*
 * Calls the action before closing the dialog from the holder, so an action that throws leaves it
 * open.
 */
package com.zenbeto.mango.util

import kotlin.jvm.internal.Ref

internal class RunThenDismissSecond(
    private val action: () -> Unit,
    private val dialog: Ref.ObjectRef<*>
) : () -> Unit {
    override fun invoke() {
        action()
        (dialog.element as android.app.AlertDialog).dismiss()
    }
}
