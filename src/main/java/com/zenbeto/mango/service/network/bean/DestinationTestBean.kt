/*
 * Holds a photo string and nested lists of LatLng points, starting empty.
 */
package com.zenbeto.mango.service.network.bean

import com.amap.api.maps.model.LatLng
import java.util.ArrayList

class DestinationTestBean {
    var photo: String = ""
    var parking: ArrayList<ArrayList<LatLng>> = ArrayList()
}
