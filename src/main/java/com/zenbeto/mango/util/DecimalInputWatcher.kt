/*
 * After each edit, trims the text to fit the digit limits, making one correction per pass. A
 * leading zero comes first, then an over-long integer part, then an over-long fraction. Setting
 * the corrected text calls afterTextChanged again until no rule applies. Each time, the cursor
 * moves to the end.
 */
package com.zenbeto.mango.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * 金额输入限制：整数部分最多 intDigits 位，小数部分最多 fracDigits 位
 */
class DecimalInputWatcher(
    private val edit: EditText,
    private val intDigits: Int,
    private val fracDigits: Int
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val text = s?.toString() ?: return
        val point = text.indexOf('.')
        val intPart = if (point < 0) text else text.substring(0, point)
        var limited = text
        // "05" 变 "5"，"0." 保留
        if (intPart.length > 1 && intPart.startsWith("0")) {
            limited = limited.substring(1)
        } else if (intPart.length > intDigits) {
            // Example: "123456.7" with 4 integer digits becomes "1234" + ".7".
            limited = intPart.substring(0, intDigits) + if (point < 0) "" else text.substring(point)
        } else if (point >= 0 && text.length - point - 1 > fracDigits) {
            // Keeps the point plus fracDigits characters after it, so "1.2345" with 2 becomes
            // "1.23".
            limited = text.substring(0, point + fracDigits + 1)
        }
        if (limited != text) {
            // setText 会再次回调，直到文字合规
            edit.setText(limited)
            edit.setSelection(edit.length())
        }
    }
}
