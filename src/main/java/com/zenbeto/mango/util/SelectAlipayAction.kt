/*
 * Selects the Alipay box by passing checkAlipay to the selector function; when the selector is a
 * PayTypeSelector, the other boxes are cleared.
 */
package com.zenbeto.mango.util

import android.widget.CheckBox

internal class SelectAlipayAction(
    private val payTypeSelector: (CheckBox) -> Unit,
    private val checkAlipay: CheckBox
) : () -> Unit {
    override fun invoke() {
        selectAlipay()
    }

    fun selectAlipay() {
        val checkBox = checkAlipay
        val selector = payTypeSelector
        selector(checkBox)
    }
}
