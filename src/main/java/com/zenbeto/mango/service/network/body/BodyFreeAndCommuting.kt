/*
 * Holds a channel and a regionId, with an amount that defaults to 139.
 */
package com.zenbeto.mango.service.network.body

/**
 *包月通勤
 */
class BodyFreeAndCommuting {
    var channel: String? = null
    var amount: Number = 139
    var regionId:String? = null
}
