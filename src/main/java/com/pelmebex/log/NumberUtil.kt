package com.pelmebex.log

import java.math.BigDecimal
import java.text.DecimalFormat

/**
 * 金额格式化（单位：分）
 */
object NumberUtil {
    /** 分转元，保留两位小数："1234" -> "12.34" */
    fun d100To0_00(fen: String): String =
            DecimalFormat("0.00").format(BigDecimal(fen.trim().ifEmpty { "0" }).divide(BigDecimal(100)))

    /** 去掉小数末尾的 0 和小数点："12.30" -> "12.3"，"12.00" -> "12" */
    fun remove0(number: String): String =
            if (number.contains(".")) number.trimEnd('0').trimEnd('.') else number
}
