/*
 * Turns the three checkboxes into a payment method string, reports it through the listener, then
 * dismisses the dialog from its holder.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import android.widget.CheckBox
import kotlin.jvm.internal.Ref

internal class SubmitPaymentChoice(
    private val balanceBox: CheckBox,
    private val balance: Float,
    private val amount: Float,
    private val wechatBox: CheckBox,
    private val alipayBox: CheckBox,
    private val listener: PayStateListener,
    private val dialog: Ref.ObjectRef<AlertDialog>
) : () -> Unit {
    override fun invoke() {
        submitPaymentMethod()
    }

    private fun submitPaymentMethod() {
        // Checks run in order, so a checked balance box wins over the wx and alipay boxes, and
        // with none checked the else value is sent.
        val method = when {
            // An amount strictly greater than the balance is "unbalance"; with balance 10 and
            // amount 10 the result is "balance".
            balanceBox.isChecked -> if (amount > balance) "unbalance" else "balance"
            wechatBox.isChecked -> "wx"
            alipayBox.isChecked -> "alipay"
            else -> ""
        }
        listener.onPayState(method)
        dialog.element.dismiss()
    }

}
