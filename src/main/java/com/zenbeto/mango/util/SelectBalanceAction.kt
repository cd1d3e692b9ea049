/*
 * Selects the balance box by passing checkBalance to the selector; a PayTypeSelector used as the
 * selector unchecks the other boxes.
 */
package com.zenbeto.mango.util

import android.widget.CheckBox

internal class SelectBalanceAction(
    private val payTypeSelector: (CheckBox) -> Unit,
    private val checkBalance: CheckBox
) : () -> Unit {
    override fun invoke() {
        selectBalance()
    }

    fun selectBalance() {
        val checkBox = checkBalance
        val selector = payTypeSelector
        selector(checkBox)
    }
}
