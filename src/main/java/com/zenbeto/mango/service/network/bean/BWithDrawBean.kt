/*
 * Describes one withdrawal: its amount, an integer state, the channel name and a creation time
 * kept as a string.
 */
package com.zenbeto.mango.service.network.bean

class BWithDrawBean {
    /**
     * 提现金额
     */
    var amount: Number = 0
    /**
     * 提现状态
     */
    var state: Int = 0

    /**
     * 提现渠道
     */
    var channel: String = ""

    /**
     * 提现时间戳
     */
    var createdAt: String = ""

}
