package com.zenbeto.mango.service.network.body

/**
 * 创建订单
 * 用于参数
 */
class BodyCreateOrder {
    /**
     * 车架号
     */
    var stock: String? = null
}
