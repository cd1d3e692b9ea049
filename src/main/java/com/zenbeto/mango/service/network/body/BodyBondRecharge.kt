/*
 * Holds a channel and a freeRideCardId for a recharge order, both nullable.
 */
package com.zenbeto.mango.service.network.body

/**
 * 创建充值订单
 */
class BodyBondRecharge {
    var channel: String? = null
    var freeRideCardId: String? = null
}
