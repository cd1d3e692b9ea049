/*
 * Holds only the time and mileage unit rates, serializable as a whole.
 */
package com.zenbeto.mango.service.network.bean

import java.io.Serializable

class PriceTrans : Serializable {
    var timeUnit: Number = 0//时长费用(分/分钟)
    var mileageUnit: Number = 0//里程费用(分/公里)
}
