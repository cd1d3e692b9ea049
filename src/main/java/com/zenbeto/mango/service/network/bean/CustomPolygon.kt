package com.zenbeto.mango.service.network.bean

import com.amap.api.maps.model.Polygon
import com.amap.api.maps.model.Polyline

/**
 * @param polyline 边界线
 * @param polygon 面
 */

data class CustomPolygon(var polyline: Polyline? = null, var polygon: Polygon? = null)
