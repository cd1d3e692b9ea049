/*
 * Extends Stock with bike type and style, battery, price, priceTrans and discountRateTrans fields,
 * and is itself Serializable.
 */
package com.zenbeto.mango.service.network.bean

import java.io.Serializable

class StockInDetail : Stock(), Serializable {
    var bikeType: String? = null
    var battery: Battery? = null
    var bikeStyle: String? = null
    var price: Price? = null
    var priceTrans: PriceTrans? = null
    var discountRateTrans: String? = null
}
