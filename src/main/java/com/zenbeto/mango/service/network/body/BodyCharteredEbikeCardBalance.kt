/*
 * Holds a region and an amount that defaults to 29.9, with no channel field.
 */
package com.zenbeto.mango.service.network.body

/**
 *长租电单车余额支付
 */
class BodyCharteredEbikeCardBalance {
    var region: String? = null
    var amount: Number = 29.9
}
