/*
 * Hides the soft keyboard for an EditText and then dismisses a dialog; both come from references
 * read at call time, so they can be assigned after construction.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class HideKeyboardDismissAction(
    private val etRef: Ref.ObjectRef<*>,
    private val dialogRef: Ref.ObjectRef<*>
) : () -> Unit {
    override fun invoke() {
        hideKeyboardAndDismiss()
    }

    fun hideKeyboardAndDismiss() {
        // The keyboard is hidden before the dialog closes, while the EditText is still attached
        // and its window token is valid; flag 0 requests no special hiding behaviour.
        val manager = (etRef.element as EditText).context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow((etRef.element as EditText).getWindowToken(), 0)
        (dialogRef.element as AlertDialog).dismiss()
    }
}
