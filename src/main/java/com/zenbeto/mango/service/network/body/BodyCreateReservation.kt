package com.zenbeto.mango.service.network.body

/**
 * 创建预约
 * 用于参数
 */
class BodyCreateReservation {
    /**
     * 车架号
     */
    var stock: String? = null
}
