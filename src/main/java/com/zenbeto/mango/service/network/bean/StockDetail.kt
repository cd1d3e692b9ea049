/*
 * Holds a stock lookup response with state, error text, a succeed flag, an optional StockInDetail,
 * and coupon-issue fields.
 */
package com.zenbeto.mango.service.network.bean

import java.io.Serializable

class StockDetail : Serializable {
    var state: Number = 5
    var error: String? = null
    var succeed: Boolean = false
    var stock: StockInDetail? = null

    var issuedCoupon: Boolean = false
    var issuedCouponDescription: String? = null
    var time: Number? = 0
}
