/*
 * Tags an AMap Polyline with a type and an id string.
 */
package com.zenbeto.mango.app.bean

import com.amap.api.maps.model.Polyline

class WqPolyline {
    var polyline:Polyline? = null
    var type:String = ""
    var id:String = ""
}
