package com.zenbeto.mango.core.util

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 精确运算
 */
object PreciseMath {
    /** 除法，保留两位小数（四舍五入） */
    fun divide2(a: Double, b: Double): Double =
            BigDecimal(a.toString()).divide(BigDecimal(b.toString()), 2, RoundingMode.HALF_UP).toDouble()
}
