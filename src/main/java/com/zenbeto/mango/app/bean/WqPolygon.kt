/*
 * Tags an AMap Polygon with a type and an id string.
 */
package com.zenbeto.mango.app.bean

import com.amap.api.maps.model.Polygon

class WqPolygon {
    var polygon:Polygon? = null
    var type:String = ""
    var id:String = ""
}
