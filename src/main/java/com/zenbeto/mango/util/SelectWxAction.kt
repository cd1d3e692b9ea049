/*
 * Selects the wx box by handing checkWx to the selector; when a PayTypeSelector is the selector,
 * the other boxes are cleared.
 */
package com.zenbeto.mango.util

import android.widget.CheckBox

internal class SelectWxAction(
    private val payTypeSelector: (CheckBox) -> Unit,
    private val checkWx: CheckBox
) : () -> Unit {
    override fun invoke() {
        selectWx()
    }

    fun selectWx() {
        val checkBox = checkWx
        val selector = payTypeSelector
        selector(checkBox)
    }
}
