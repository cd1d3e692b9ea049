/*
 * Simple coupon with a name, an amount and an expiry string.
 */
package com.zenbeto.mango.service.network.bean

class Coupon {

    var name: String = ""

    var amount: Number = 0

    var expires: String = ""

}
