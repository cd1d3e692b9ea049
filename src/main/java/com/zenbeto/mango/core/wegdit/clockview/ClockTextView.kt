package com.zenbeto.mango.core.wegdit.clockview

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout

/**
 * 翻页时钟的一位（天、时、分或秒）：两位数字，倒数一格时翻一下
 */
class ClockTextView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val text = MyTextView(context).apply {
        gravity = Gravity.CENTER
        val pad = (4 * resources.displayMetrics.density).toInt()
        setPadding(pad, 0, pad, 0)
    }

    /** The number shown; 0 when the text is not a number. */
    val currentValue: Int
        get() = text.text.toString().toIntOrNull() ?: 0

    init {
        addView(text, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setClockBackground(color: Int) {
        text.setBackgroundColor(color)
    }

    /** Size in dp. */
    fun setClockTextSize(size: Int) {
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size.toFloat())
    }

    fun setClockTextColor(color: Int) {
        text.setTextColor(color)
    }

    fun setClockTime(time: String) {
        text.text = time
    }

    /**
     * Counts down by one; the value changes at once and the card turns over to show it.
     */
    fun flipDown() {
        val next = currentValue - 1
        if (next < 0) return
        setClockTime(String.format("%02d", next))
        text.animate().cancel()
        text.rotationX = 90f
        text.animate().rotationX(0f).setDuration(300).start()
    }
}
