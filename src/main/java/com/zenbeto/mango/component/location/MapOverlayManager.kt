/*
 * Tracks the markers, polylines and polygons drawn on an AMap, grouping each under a caller-chosen
 * type string so they can be shown, hidden or removed by type. setMap must run before any add or
 * append call, because those methods dereference the map with !! and throw while it is null. Add
 * methods first remove every overlay of their kind with the same type, while append methods keep
 * the existing ones. Each kind keeps its own list, created lazily by its getter and dropped by
 * clear, which also forgets the map. Removal takes each overlay off the map and then drops its
 * wrapper from the list.
 */
package com.zenbeto.mango.component.location

import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polygon
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.zenbeto.mango.app.bean.WqMarker
import com.zenbeto.mango.app.bean.WqPolygon
import com.zenbeto.mango.app.bean.WqPolyline
import com.zenbeto.mango.core.app.orEmptyList

class MapOverlayManager {
    /**
     * Null until setMap is called, and again after clear.
     */
    private var map: AMap? = null
    /**
     * These backing fields stay null until the matching getter first runs, and clear sets them
     * back to null.
     */
    private var markers: MutableList<WqMarker>? = null
    private var polylines: MutableList<WqPolyline>? = null
    private var polygons: MutableList<WqPolygon>? = null

    fun setMap(map: AMap) {
        this.map = map
    }

    /**
     * Only the wrapper lists are emptied here; no overlay gets destroy or remove, so anything
     * still drawn stays on the map. Touching the getters may allocate a list just before it is set
     * to null, which does no harm.
     */
    fun clear() {
        map = null
        markerList.clear()
        polylineList.clear()
        polygonList.clear()
        markers = null
        polylines = null
        polygons = null
    }

    /**
     * Lazily creates the list, so callers never see null; the same list is returned until clear,
     * and callers may change it directly.
     */
    val markerList: MutableList<WqMarker>
        get() {
            if (markers == null) {
                markers = ArrayList()
            }
            return markers!!
        }

    val polylineList: MutableList<WqPolyline>
        get() {
            if (polylines == null) {
                polylines = ArrayList()
            }
            return polylines!!
        }

    val polygonList: MutableList<WqPolygon>
        get() {
            if (polygons == null) {
                polygons = ArrayList()
            }
            return polygons!!
        }

    /**
     * For each type, the matching wrappers are collected, their markers destroyed, then the
     * wrappers dropped. Example: types a, b, a in the list and types = ["a"] destroys two markers
     * and leaves only b. A type repeated in the array matches nothing on its second pass, and an
     * empty array does nothing.
     */
    fun removeMarkers(types: Array<String>) {
        for (type in types) {
            val removers = markerList.filter {
                it.type == type
            }.orEmptyList()
            for (e in removers) {
                // A wrapper with a null marker is skipped here but still removed from the list
                // below.
                e.marker?.destroy()
            }
            markerList.removeAll(removers)
        }
    }

    fun removePolylines(types: Array<String>) {
        for (type in types) {
            val removers = polylineList.filter {
                it.type == type
            }.orEmptyList()
            for (e in removers) {
                // Polylines are taken off with remove, whereas markers use destroy.
                e.polyline?.remove()
            }
            polylineList.removeAll(removers)
        }
    }

    fun removePolygons(types: Array<String>) {
        for (type in types) {
            val removers = polygonList.filter {
                it.type == type
            }.orEmptyList()
            for (e in removers) {
                // Polygons are likewise taken off with remove before their wrappers are dropped.
                e.polygon?.remove()
            }
            polygonList.removeAll(removers)
        }
    }

    fun setMarkersVisible(types: Array<String>, visible: Boolean) {
        for (type in types) {
            val markers = markerList.filter {
                it.type == type
            }.orEmptyList()
            for (e in markers) {
                // Writes only on a change. For a null overlay the left side is null, which never
                // equals a Boolean, but the safe call on the next line then does nothing.
                if (e.marker?.isVisible != visible) {
                    e.marker?.isVisible = visible
                }
            }
        }
    }

    fun setPolylinesVisible(types: Array<String>, visible: Boolean) {
        for (type in types) {
            val polylines = polylineList.filter {
                it.type == type
            }.orEmptyList()
            for (e in polylines) {
                if (e.polyline?.isVisible != visible) {
                    e.polyline?.isVisible = visible
                }
            }
        }
    }

    fun setPolygonsVisible(types: Array<String>, visible: Boolean) {
        for (type in types) {
            val polygons = polygonList.filter {
                it.type == type
            }.orEmptyList()
            for (e in polygons) {
                if (e.polygon?.isVisible != visible) {
                    e.polygon?.isVisible = visible
                }
            }
        }
    }

    // Replaces any markers already shown for this type.
    fun addMarker(
        type: String,
        latLng: LatLng,
        bitmapDescriptor: BitmapDescriptor,
        zIndex: Float,
        anchorU: Float? = 0.5f,
        anchorV: Float? = 1.0f,
        rotateAngle: Float? = 0.0f,
        visible: Boolean? = true
    ) {
        // Runs before the map check, so with no map set the old markers of this type are still
        // destroyed before the !! below throws.
        removeMarkers(arrayOf(type))
        val markers = markerList
        val wqMarker = WqMarker()
        // Throws NullPointerException if setMap was never called or clear ran since.
        val map = map!!
        val markerOptions = MarkerOptions()
        markerOptions.position(latLng)
        markerOptions.zIndex(zIndex)
        // The nullable parameters have defaults, but an explicit null throws at these !! checks.
        markerOptions.visible(visible!!)
        // With the defaults 0.5 and 1.0, the bottom centre of the icon sits on latLng.
        markerOptions.anchor(anchorU!!, anchorV!!)
        markerOptions.icon(bitmapDescriptor)
        markerOptions.rotateAngle(rotateAngle!!)
        // The type string is also used as the marker title.
        markerOptions.title(type)
        val marker = map.addMarker(markerOptions)
        wqMarker.type = type
        // The wrapper stores the id the map assigned, together with the live marker.
        wqMarker.id = marker.id
        wqMarker.marker = marker
        markers.add(wqMarker)
    }

    // Replaces any polylines already shown for this type.
    fun addPolyline(
        type: String,
        bitmapDescriptor: BitmapDescriptor,
        zIndex: Float,
        width: Float,
        nodes: List<LatLng>,
        visible: Boolean? = true
    ) {
        // Textured and dotted polylines share one list, so this also removes dotted polylines of
        // the same type.
        removePolylines(arrayOf(type))
        val polylines = polylineList
        val wqPolyline = WqPolyline()
        val map = map!!
        val polylineOptions = PolylineOptions()
        polylineOptions.zIndex(zIndex)
        polylineOptions.width(width)
        // The texture must be switched on for customTexture to be used instead of a plain colour.
        polylineOptions.isUseTexture = true
        polylineOptions.customTexture = bitmapDescriptor
        polylineOptions.addAll(nodes)
        polylineOptions.visible(visible!!)
        val polyline = map.addPolyline(polylineOptions)
        wqPolyline.polyline = polyline
        wqPolyline.id = polyline.id
        wqPolyline.type = type
        polylines.add(wqPolyline)
    }

    // Replaces any polylines already shown for this type.
    fun addDottedPolyline(
        type: String,
        color: Int,
        zIndex: Float,
        width: Float,
        nodes: List<LatLng>,
        dotted: Boolean? = true,
        visible: Boolean? = true
    ) {
        // Shares the polyline list with addPolyline, so a textured polyline of this type is
        // removed too.
        removePolylines(arrayOf(type))
        val polylines = polylineList
        val wqPolyline = WqPolyline()
        val map = map!!
        val polylineOptions = PolylineOptions()
        polylineOptions.addAll(nodes)
        polylineOptions.zIndex(zIndex)
        polylineOptions.visible(visible!!)
        polylineOptions.width(width)
        // The dotted flag is nullable; passing null throws here.
        polylineOptions.setDottedLine(dotted!!)
        polylineOptions.color(color)
        val polyline = map.addPolyline(polylineOptions)
        wqPolyline.polyline = polyline
        wqPolyline.id = polyline.id
        wqPolyline.type = type
        polylines.add(wqPolyline)
    }

    // Replaces any polygons already shown for this type.
    fun addPolygon(
        type: String,
        bgColor: Int,
        strokeColor: Int,
        zIndex: Float,
        nodes: List<LatLng>,
        visible: Boolean? = true
    ) {
        // Removes earlier polygons of this type; if the map is unset, they are still removed
        // before the !! below throws.
        removePolygons(arrayOf(type))
        val polygons = polygonList
        val wqPolygon = WqPolygon()
        val map = map!!
        val polygonOptions = PolygonOptions()
        polygonOptions.addAll(nodes)
        polygonOptions.zIndex(zIndex)
        polygonOptions.visible(visible!!)
        polygonOptions.fillColor(bgColor)
        polygonOptions.strokeColor(strokeColor)
        // The polygon is built from nodes in order, filled with bgColor and outlined with
        // strokeColor.
        val polygon = map.addPolygon(polygonOptions)
        wqPolygon.polygon = polygon
        wqPolygon.id = polygon.id
        wqPolygon.type = type
        polygons.add(wqPolygon)
    }

    // Adds alongside existing markers of the same type.
    fun appendMarker(
        type: String,
        latLng: LatLng,
        bitmapDescriptor: BitmapDescriptor,
        zIndex: Float,
        anchorU: Float? = 0.5f,
        anchorV: Float? = 1.0f,
        rotateAngle: Float? = 0.0f,
        visible: Boolean? = true
    ) {
        // Nothing is removed first, so one type can hold many markers; a later addMarker for that
        // type destroys all of them.
        val markers = markerList
        val wqMarker = WqMarker()
        val map = map!!
        val markerOptions = MarkerOptions()
        markerOptions.position(latLng)
        markerOptions.zIndex(zIndex)
        markerOptions.visible(visible!!)
        markerOptions.anchor(anchorU!!, anchorV!!)
        markerOptions.icon(bitmapDescriptor)
        markerOptions.rotateAngle(rotateAngle!!)
        markerOptions.title(type)
        val marker = map.addMarker(markerOptions)
        wqMarker.type = type
        wqMarker.id = marker.id
        wqMarker.marker = marker
        markers.add(wqMarker)
    }

    // Adds alongside existing polylines of the same type.
    fun appendPolyline(
        type: String,
        bitmapDescriptor: BitmapDescriptor,
        zIndex: Float,
        width: Float,
        nodes: List<LatLng>,
        visible: Boolean? = true
    ) {
        // Same options as addPolyline but without the removal step, so polylines of one type build
        // up until removed.
        val polylines = polylineList
        val wqPolyline = WqPolyline()
        val map = map!!
        val polylineOptions = PolylineOptions()
        polylineOptions.zIndex(zIndex)
        polylineOptions.width(width)
        polylineOptions.isUseTexture = true
        polylineOptions.customTexture = bitmapDescriptor
        polylineOptions.addAll(nodes)
        polylineOptions.visible(visible!!)
        val polyline = map.addPolyline(polylineOptions)
        wqPolyline.polyline = polyline
        wqPolyline.id = polyline.id
        wqPolyline.type = type
        polylines.add(wqPolyline)
    }

    // Adds alongside existing polylines of the same type.
    fun appendDottedPolyline(
        type: String,
        color: Int,
        zIndex: Float,
        width: Float,
        nodes: List<LatLng>,
        dotted: Boolean? = true,
        visible: Boolean? = true
    ) {
        // Like addDottedPolyline without the removal step.
        val polylines = polylineList
        val wqPolyline = WqPolyline()
        val map = map!!
        val polylineOptions = PolylineOptions()
        polylineOptions.addAll(nodes)
        polylineOptions.zIndex(zIndex)
        polylineOptions.visible(visible!!)
        polylineOptions.width(width)
        polylineOptions.setDottedLine(dotted!!)
        polylineOptions.color(color)
        val polyline = map.addPolyline(polylineOptions)
        wqPolyline.polyline = polyline
        wqPolyline.id = polyline.id
        wqPolyline.type = type
        polylines.add(wqPolyline)
    }

    // Adds alongside existing polygons of the same type.
    fun appendPolygon(
        type: String,
        bgColor: Int,
        strokeColor: Int,
        zIndex: Float,
        nodes: List<LatLng>,
        visible: Boolean? = true
    ) {
        // Like addPolygon without the removal step; removePolygons with this type later removes
        // every polygon added this way.
        val polygons = polygonList
        val wqPolygon = WqPolygon()
        val map = map!!
        val polygonOptions = PolygonOptions()
        polygonOptions.addAll(nodes)
        polygonOptions.zIndex(zIndex)
        polygonOptions.visible(visible!!)
        polygonOptions.fillColor(bgColor)
        polygonOptions.strokeColor(strokeColor)
        val polygon = map.addPolygon(polygonOptions)
        wqPolygon.polygon = polygon
        wqPolygon.id = polygon.id
        wqPolygon.type = type
        polygons.add(wqPolygon)
    }
}
