/*
 * Holds one integer deadLine value, zero unless set.
 */
package com.zenbeto.mango.core.service.bean

class CreditLimits {
    var deadLine: Int = 0
}
