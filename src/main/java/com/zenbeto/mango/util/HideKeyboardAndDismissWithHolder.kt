/*
 * Hides the keyboard and then dismisses the dialog. Both the text field and the dialog come from
 * holders, so each is looked up only when the callback runs. Either holder must contain the
 * expected type by then.
 */
package com.zenbeto.mango.util

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class HideKeyboardAndDismissWithHolder(
    private val input: Ref.ObjectRef<*>,
    private val dialog: Ref.ObjectRef<*>
) : () -> Unit {
    override fun invoke() {
        val manager = (input.element as EditText).context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow((input.element as EditText).windowToken, 0)
        (dialog.element as android.app.AlertDialog).dismiss()
    }
}
