/*
 * Confirms a choice made in a dialog. It reads the typed text and the current value of the shared
 * selection holder at click time. Unless the choice is blocked, it hides the soft keyboard, closes
 * the dialog and passes both values to the listener.
 */
package com.zenbeto.mango.util

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.zenbeto.mango.core.app.toast
import kotlin.jvm.internal.Ref

internal class ConfirmInputListener(
    private val input: EditText,
    private val selected: Ref.IntRef,
    private val context: Context,
    private val dialog: Ref.ObjectRef<*>,
    private val listener: PayStateListener
) : () -> Unit {
    override fun invoke() {
        val s = input.text.toString()
        // Value 3 is the only selection that needs typed text, so an empty field stops it here and
        // the dialog stays open.
        if (selected.element == 3 && s.isEmpty()) {
            toast(context, "")
        } else {
            val manager = input.context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(input.windowToken, 0)
            (dialog.element as android.app.AlertDialog).dismiss()
            // The listener is told last, after the keyboard and dialog are already gone.
            listener.onSelected(selected.element, s)
        }
    }
}
