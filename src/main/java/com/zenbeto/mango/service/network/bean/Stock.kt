/*
 * Open base record for a vehicle, holding its number, location, id and two flags, with
 * discountRate defaulting to 1.0 when never set.
 */
package com.zenbeto.mango.service.network.bean

import com.zenbeto.mango.core.service.bean.Location
import java.io.Serializable

open class Stock : Serializable {

    var number: BikeNumber? = null
    var location: Location? = null
    var _id: String = ""
    var isRedPacket: Boolean = false//是 红包车

    var isFree: Boolean = false//是 免费车

    // 折扣率
    var discountRate = 1.0
}
