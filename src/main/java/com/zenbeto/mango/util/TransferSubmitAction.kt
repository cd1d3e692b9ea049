/*
 * Reads a transfer amount from an EditText and, when it is a positive number, reports it to the
 * listener in hundredths, hides the keyboard and closes the dialog. Both the EditText and the
 * dialog come from references that are read at call time.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import kotlin.jvm.internal.Ref

internal class TransferSubmitAction(
    private val amountRef: Ref.ObjectRef<*>,
    private val listener: PayStateListener,
    private val dialogRef: Ref.ObjectRef<*>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        submitTransfer()
    }

    fun submitTransfer() {
        val input = (amountRef.element as EditText).getText().toString()
        // Blank or whitespace-only input returns without any message.
        if (input.trim().length > 0) {
            // Text that does not parse as a number falls back to 0, so it takes the toast branch
            // below.
            val transferAmount = (amountRef.element as EditText).getText().toString().trim().toFloatOrNull() ?: 0f
            if (transferAmount > 0) {
                // The value is scaled by 100 and truncated, so "12.5" becomes 1250.0 and then
                // 1250.
                listener.onValueSelected(((amountRef.element as EditText).getText().toString().trim().toFloat() * 100).toInt())
                val manager = (amountRef.element as EditText).getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow((amountRef.element as EditText).getWindowToken(), 0)
                (dialogRef.element as AlertDialog).dismiss()
            } else {
                // Shown for zero, negative or unparsable amounts; the dialog stays open.
                Toast.makeText(context, "请输入转账金额", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
