/*
 * One balance entry: a signal string, an amount and a creation time string.
 */
package com.zenbeto.mango.service.network.bean

class BalanceDetailedBean {
    /**
     * 余额信号
     */
    var  signal: String = ""

    /**
     * 交易金额
     */
    var amount: Number = 0

    /**
     * 交易时间戳
     */
    var createdAt: String = ""

}
