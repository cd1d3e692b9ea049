package com.zenbeto.mango.core.service.bean

import java.io.Serializable

/**
 * 定位信息
 *
 */
open class Location : Serializable {
    /**
     * 坐标，格式为 [longitude, latitude]
     */
    var lngLat: List<Double>? = null
}
