/*
 * Tags an AMap Marker with type, id and optional string extras.
 */
package com.zenbeto.mango.app.bean

import com.amap.api.maps.model.Marker

class WqMarker {
    var marker:Marker? = null
    var type:String = ""
    var id:String = ""
    var extraMsg:HashMap<String,String>? = null
}
