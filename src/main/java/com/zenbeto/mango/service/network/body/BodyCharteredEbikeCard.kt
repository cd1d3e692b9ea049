package com.zenbeto.mango.service.network.body

/**
 *长租电单车
 * channel: 支付渠道：wxpay 微信支付 aliPay 支付宝(仅支持app微信支付和支付宝)
 */
class BodyCharteredEbikeCard {
    var channel: String? = null
    var region: String? = null
    /**
     * Defaults to 29.9 and is sent as-is unless the caller overwrites it.
     */
    var amount: Number = 29.9
}
