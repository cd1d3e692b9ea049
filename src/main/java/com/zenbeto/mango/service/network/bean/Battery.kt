/*
 * Serializable battery data; power defaults to -1 and mileage to 0.
 */
package com.zenbeto.mango.service.network.bean

import java.io.Serializable

class Battery : Serializable {
    var power: Number = -1

    /**
     * 可骑行里程
     */
    var mileage: Number = 0
}
