/*
 * Holds a planned route with distance, nullable start and end locations, an in-park flag, planned
 * distance and a cross-area value.
 */
package com.zenbeto.mango.service.network.bean

import com.zenbeto.mango.core.service.bean.Location

import java.io.Serializable

/**
 * The explicit no-arg constructor lets it be created empty and then filled field by field.
 */
class Route constructor() : Serializable {

    /**
     * 距离
     */
    var distance: Number = 0

    /**
     * 起点
     */
    var start: Location? = null

    /**
     * 终点
     */
    var end: Location? = null

    //是否在停车区内
    var inPark: Boolean = false

    //规划距离
    var calculateDistance: Number = 0

    //是否跨区
    var intersectPolygon: String = ""
}
