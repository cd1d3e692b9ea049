package com.zenbeto.mango.service.network.bean

/**
 * 团购券
 */
class BillGift {
    /**
     * 套餐名称
     */
    var name: String = ""
    /**
     * 购买用户ID
     */
    var user: String = ""
    /**
     * 购买时间
     */
    var createdAt: String = ""

    /**
     * 订单ID
     */
    var order: String = ""
    /**
     * 库存ID
     */
    var stock: String = ""

    /**
     * 类型
     */
    var type = -1

    /**
     * 订单价格
     */
    var amount: Number = 0.0

}
