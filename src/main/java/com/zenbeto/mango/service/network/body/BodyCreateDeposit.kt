/*
 * Holds a nullable Long amount and a channel, with a separate depositAmount that defaults to 299.
 */
package com.zenbeto.mango.service.network.body

/**
 * 创建押金订单
 */
class BodyCreateDeposit {
    var amount: Long? = null
    var channel: String? = null
    var depositAmount: Number = 299
}
