package com.zenbeto.mango.core.time

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.pelmebex.log.NumberUtil
import com.zenbeto.mango.core.app.bean.Constants.时间解析格式
import com.zenbeto.mango.core.util.AnimHelper
import com.zenbeto.mango.core.util.DebugLog
import com.zenbeto.mango.core.util.PreciseMath
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * control the target view go show with animation
 */
fun View.show(duration: Long = 500, finish: () -> Unit = {}) {
    this.visibility = View.VISIBLE
    this.startAnimation(AnimHelper.slideInFromTop(duration) {
        finish()
    })
}

/**
 * control the target view go hide with animation
 */
fun View.hide(duration: Long = 500, finish: () -> Unit = {}) {
    this.startAnimation(AnimHelper.slideOutUp(duration) {
        this@hide.visibility = View.GONE
        finish()
    })
}

/**
 * control the target view go show with animation
 */
fun View.showScaled(duration: Long = 500, finish: () -> Unit = {}) {
    this.visibility = View.VISIBLE
    this.startAnimation(AnimHelper.slideInFromBottom(duration) {
        finish()
    })
}

/**
 * control the target view go hide with animation
 */
fun View.hideScaled(duration: Long = 500, finish: () -> Unit = {}) {
    this.startAnimation(AnimHelper.slideOutDown(duration) {
        this@hideScaled.visibility = View.GONE
        finish()
    })
}

/**
 * control the target view go show with animation
 */
fun View.showRotated(duration: Long = 500, finish: () -> Unit = {}) {
    this.visibility = View.VISIBLE
    this.startAnimation(AnimHelper.slideInFromRight(duration) {
        finish()
    })
}

/**
 * control the target view go hide with animation
 */
fun View.hideRotated(duration: Long = 500, finish: () -> Unit = {}) {
    this.startAnimation(AnimHelper.slideOutLeft(duration) {
        this@hideRotated.visibility = View.GONE
        finish()
    })
}


/**
 * Formats the number with NumberUtil.d100To0_00 and strips trailing zeros with NumberUtil.remove0
 */
fun Number.formatTrimmed(): String {
    return NumberUtil.remove0(NumberUtil.d100To0_00("$this"))
}

@JvmName("formatTrimmedOf")
fun formatTrimmed(number: Number): String = number.formatTrimmed()


/**
 * print the message while running
 */
fun Any.logWithTag(msg: Any, Tag: String = "Mango") {
    DebugLog.logTagged(msg.toString(), Tag)
}

/**
 * Parses this string as a GMT0 date and returns its epoch millis
 * @param fromformat pattern of this string
 */
fun String.parseGmtMillis(fromformat: String = 时间解析格式.后台系统时间): Long {
    val formatter = SimpleDateFormat(fromformat)
    // Pins the parser to GMT so the server string gives the same epoch millis on every device,
    // whatever its zone.
    formatter.timeZone = TimeZone.getTimeZone("GMT0")
    return formatter.parse(this).time
}

/**
 * Parses this server time string (GMT0) and formats it again
 * @param toformat  pattern of the result
 */
fun String.reformatDate(toformat: String = 时间解析格式.年月日时分秒): String {
    return this.parseGmtMillis(时间解析格式.后台系统时间).formatMillis(toformat)
}

/**
 * Formats these epoch millis in the default time zone
 * @param toformat  pattern of the result
 */
fun Long.formatMillis(toformat: String = 时间解析格式.年月日时分秒): String {
    // Uses the device's default zone, so reformatDate turns a GMT server time into local
    // wall-clock time.
    return SimpleDateFormat(toformat).format(Date(this))
}

@JvmName("formatMillisOf")
fun formatMillis(millis: Long, toformat: String = 时间解析格式.年月日时分秒): String = millis.formatMillis(toformat)

@JvmName("parseGmtMillisOf")
fun parseGmtMillis(text: String, fromformat: String = 时间解析格式.后台系统时间): Long = text.parseGmtMillis(fromformat)

/**
 * Formats the number without grouping, rounding down to the given fraction digits
 */
fun Number.formatFloor(fractionDigits: Int = 2): String {
    val decimalFormat = DecimalFormat()
    decimalFormat.maximumFractionDigits = fractionDigits
    // A grouping size of 0 means no separators. With FLOOR rounding, 12345.678 gives "12345.67",
    // and -1.234 gives "-1.24".
    decimalFormat.groupingSize = 0
    decimalFormat.roundingMode = RoundingMode.FLOOR
    val numberString: String = decimalFormat.format(this.toDouble())
    return numberString
}

/**
 * Divides the number by 100 and formats it with formatFloor
 */
fun Number.formatPercent(digits: Int = 2): String {
    // The number is read in hundredths, so 12345 becomes 123.45 before flooring to the given
    // digits.
    return PreciseMath.divide2(
        this.toDouble(), 100.0
    ).formatFloor(digits)
}

/**
 * Numbers above 10000 are shown in units of ten thousand
 */
fun Number.formatWanUnit(): String {
    // The limit is strict: exactly 10000 stays "10000".
    return if (toDouble() > 10000) {
        "${PreciseMath.divide2(toDouble(), 10000.0)}\u4e07"
    } else toString()
}


/**
 * Rounds the float with the given DecimalFormat pattern
 * .00 keeps two decimals
 * .0 keeps one decimal
 */
fun Float.roundFloat2(number: String = ".00"): Float {
    val df = DecimalFormat(number, DecimalFormatSymbols(Locale.US))

    // Uses default half-even rounding, so 3.14159 with ".00" becomes "3.14" and then 3.14f.
    return df.format(this).toFloat()
}

fun Float.roundFloat1(number: String = ".0"): Float {
    val df = DecimalFormat(number, DecimalFormatSymbols(Locale.US))

    return df.format(this).toFloat()
}

/**
 * Limits the number of decimals that can be typed
 */
fun EditText.limitDecimalInput(decimals: Int = 2) {
    this.addTextChangedListener(object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            if (s!!.toString().contains(".")) {
                // Counts the characters after the point. "1.234" gives 5 - 1 - 1 = 3, and with 2
                // decimals it is cut to index 1 + 2 + 1 = 4, giving "1.23".
                if (s.length - 1 - s.toString().indexOf(".") > decimals) {
                    var s = s.toString().subSequence(0,
                        s.toString().indexOf(".") + decimals + 1)
                    // setText runs this watcher again, and the shortened text then passes the
                    // check. The cursor is moved to the end.
                    setText(s)
                    setSelection(s.length)
                }
            }
            // a leading 0 may only be followed by a decimal point
            if (s.toString().startsWith("0")
                && s.toString().trim().length > 1
            ) {
                // "05" collapses to "0", while "0." is kept so decimals can follow.
                if (s.toString().substring(1, 2) != ".") {
                    setText(s!!.subSequence(0, 1))
                    setSelection(1)
                    return
                }

            }

        }

        override fun beforeTextChanged(
            s: CharSequence?, start: Int,
            count: Int, after: Int,
        ) {

        }

        override fun afterTextChanged(s: Editable?) {

        }

    })
}

/**
 * Drops a zero fraction; strings without a decimal point give ""
 */
fun String.stripZeroDecimal(): String {
    var result = ""
    if (indexOf(".") > 0) {
        val list = split(".")
        // Any non-zero fraction is kept as typed, so "2.50" stays "2.50" and "2.00" becomes "2". A
        // string starting with "." gives "".
        result = if (list[1].toInt() > 0) {
            list[0] + "." + list[1]
        } else {
            list[0]
        }
    }
    return result
}
