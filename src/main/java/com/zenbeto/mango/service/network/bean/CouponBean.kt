/*
 * Coupon with an id, original and valid amounts, start and expiry strings, and an availability
 * flag that defaults to false.
 */
package com.zenbeto.mango.service.network.bean

class CouponBean {

    var _id: String = "" // 优惠券id

    var name: String = ""

    var originalAmount: Number = 0

    var validAmount: Number = 0

    var startTime: String = ""

    var expires: String = ""

    var available: Boolean = false

}
