/*
 * Holds one order together with its track, stored as a list of GPS locations.
 */
package com.zenbeto.mango.service.network.bean

import com.zenbeto.mango.core.service.bean.Location

class OrderDetail {
    var order: Order? = null
    var path: List<PathBean>? = null//轨迹

    class PathBean {
        var gps: Location? = null
    }
}
