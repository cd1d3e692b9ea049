package com.zenbeto.mango.service.network.body

/**
 * 创建支付
 * @param order 订单号
 * @param channel 支付渠道：wxpay 微信支付 aliPay 支付宝
 */
class BodRequstAdPay {
    /**
     * channel takes wxpay or aliPay per the class comment. amount is not described there and is
     * null until set.
     */
    var order: String? = null
    var amount: Number? = null
    var channel: String? = null
}
