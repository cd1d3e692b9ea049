/*
 * Submits a code typed into a dialog. The text field is taken from a holder on each click, and its
 * text is trimmed. If nothing remains, a short toast is shown and the dialog stays open. Otherwise
 * the trimmed text goes to the listener, then the keyboard is hidden and the dialog dismissed.
 */
package com.zenbeto.mango.util

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import kotlin.jvm.internal.Ref

internal class ExchangeCodeConfirmListener(
    private val codeInput: Ref.ObjectRef<*>,
    private val context: Context,
    private val listener: PayStateListener,
    private val dialog: Ref.ObjectRef<*>
) : () -> Unit {
    override fun invoke() {
        // Whitespace-only input counts as empty, so "   " shows the toast rather than reaching the
        // listener.
        if ((codeInput.element as EditText).text.toString().trim().isEmpty()
        ) {
            Toast.makeText(context, "\u5151\u6362\u7801\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT)
                .show()
        } else {
            // The listener receives the trimmed text; for example, " AB12 " arrives as "AB12".
            listener.onExchangeCode(
                (codeInput.element as EditText).text.toString().trim()
            )
            val manager = (codeInput.element as EditText)
                .context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(
                (codeInput.element as EditText).windowToken,
                0
            )
            (dialog.element as android.app.AlertDialog).dismiss()
        }
    }
}
