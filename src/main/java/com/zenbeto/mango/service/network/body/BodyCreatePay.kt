package com.zenbeto.mango.service.network.body

/**
 * 创建充值订单参数
 */
class BodyCreatePay {
    /**
     * 充值金额
     */
    var amount: Number? = null
    /**
     * 支付渠道
     */
    var channel: String? = null
    /**
     * 优惠券id 此处值为 rechargeRule下coupon 的id
     */
    var rechargeCouponId: String? = null
    /**
     * 充值规则id
     * 此处值为 rechargeRule下的id
     */
    var rechargePresentId: String? = null
}
