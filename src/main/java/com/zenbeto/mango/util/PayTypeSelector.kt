/*
 * Makes three checkboxes act like a radio group: invoking it with one box clears all three and
 * then checks the chosen one.
 */
package com.zenbeto.mango.util

import android.widget.CheckBox
import com.zenbeto.mango.core.app.setCheckedRecursive

internal class PayTypeSelector(
    private val checkBalance: CheckBox,
    private val checkWx: CheckBox,
    private val checkAlipay: CheckBox
) : (CheckBox) -> Unit {
    override fun invoke(box: CheckBox) {
        checkExclusively(box)
    }

    fun checkExclusively(v: CheckBox) {
        checkBalance.setCheckedRecursive(false)
        checkWx.setCheckedRecursive(false)
        checkAlipay.setCheckedRecursive(false)
        // Checked last, so the chosen box ends up on even though it is one of the three cleared
        // above.
        v.setCheckedRecursive(true)
    }
}
