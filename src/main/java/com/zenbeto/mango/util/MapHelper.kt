/*
 * Holds map helpers for the AMap SDK: it configures a map view, turns route and area point lists
 * into polylines, filled polygons and stop markers, picks marker icons from an order's or stock's
 * free, red-packet and discount state, and launches external navigation apps. The drawing methods
 * add objects to the AMap passed in, and some return only part of what they add, so the rest stays
 * on the map. Icons are loaded through BaseApp.instance resources, so the application must be
 * initialised before any drawing or icon call. Coordinates arrive as LatLonPoint from route search
 * results and are converted to LatLng before drawing.
 */
package com.zenbeto.mango.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.support.v4.content.ContextCompat
import com.amap.api.maps.AMap
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polygon
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.RidePath
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.BaseApp
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.service.network.bean.CustomPolygon
import com.zenbeto.mango.service.network.bean.Price
import com.zenbeto.mango.service.network.bean.RunningOrder
import com.zenbeto.mango.service.network.bean.Stock
import com.zenbeto.mango.service.network.bean.StockInDetail
import java.io.File

object MapHelper {
    /**
     * Entries repeat and are kept in declared order. getCityNames hands out this same mutable
     * array, so a caller that writes into it changes what every later caller sees.
     */
    private val cityNames: Array<String> = arrayOf(
            "大连市",// 辽宁大连
            "鄂州市",

            "成都市",// 四川成都
            "北京市",// 北京
            "中卫市",// 宁夏

            "天津市",// 天津
            "湖州市",
            "武汉市", // 湖北武汉

            "秦皇岛市",// 河北秦皇岛
            "龙岩市",// 福建龙岩
            "北京市",// 北京
            "绵阳市",// 四川绵阳
            "嘉兴市",// 浙江嘉兴
            "海口市",// 海南海口
            "赣州市",// 江西赣州
            "南昌市",// 江西南昌
            "武汉市",// 湖北武汉
            "荆州市",// 湖北荆州
            "重庆市",
            "无锡市",// 江苏无锡

            "北京市", // 北京市
            "衡阳市", // 湖南衡阳
            "鄂州市", // 湖北鄂州
            "宜昌市",// 湖北宜昌
            "九江市",// 江西九江
            "温州市",// 浙江温州
            "宁波市",  // 浙江宁波
            "武汉市", // 湖北武汉
            "海南省",// 海南省
            "台州市",// 浙江台州
            "湖州市",// 浙江湖州
            "绍兴市",// 浙江绍兴
            "铜陵市",// 安徽铜陵
            "襄阳市",// 湖北襄阳
            "马鞍山市",// 安徽马鞍山
            "鹰潭市",// 江西鹰潭
            "萍乡市",// 江西萍乡
            "杭州市", // 浙江杭州
            "北京市", // 北京
            "秦皇岛市",// 河北秦皇岛
            "汕头市",// 广东汕头
            "荆门市",// 湖北荆门

            "上海市", // 上海市
            "武汉市",
            "苏州市",
            "湖州市",
            "宜宾市  大连市",
            "鄂州市",

            "成都市",// 四川成都
            "北京市",// 北京
            "中卫市",// 宁夏

            "天津市",// 天津
            "武汉市", // 湖北武汉
            "武汉市", // 湖北武汉
            "武汉市", // 湖北武汉

            "荆州市",// 湖北荆州
            "重庆市",

            "宜昌市",// 湖北宜昌
            "九江市",// 江西九江
            "温州市",// 浙江温州
            "宁波市",  // 浙江宁波
            "武汉市", // 湖北武汉
            "海南省",// 海南省
            "台州市",// 浙江台州
            "湖州市",// 浙江湖州
            "铜陵市",// 安徽铜陵
            "武汉市", // 湖北武汉
            "苏州市",
            "湖州市",
            "宜宾市",
            "贵阳市"
    )

    fun toLatLng(latLonPoint: LatLonPoint): LatLng {
        return LatLng(latLonPoint.latitude, latLonPoint.longitude)
    }

    /**
     * Builds a new list in input order; an empty input gives an empty list.
     */
    fun toLatLngList(shapes: List<LatLonPoint>): ArrayList<LatLng> {
        val list = ArrayList<LatLng>()
        shapes.forEach {
            list.add(this.toLatLng(it))
        }
        return list
    }

    fun getCityNames(): Array<String> {
        return cityNames
    }

    /**
     * Disables the location button, rotation, zoom controls and tilt, so only panning and pinch
     * zoom stay active.
     */
    fun setupMap(mapview: TextureMapView) {
        val map = mapview.map
        map.uiSettings.isMyLocationButtonEnabled = false
        map.uiSettings.isRotateGesturesEnabled = false
        map.uiSettings.isZoomControlsEnabled = false
        map.uiSettings.isTiltGesturesEnabled = false
        map.isMyLocationEnabled = false

        // The style path is external storage, then AppConfig.instance.cacheFileName, then
        // style.data. The path is set before custom styling is switched on.
        map.setCustomMapStylePath(Environment.getExternalStorageDirectory().toString()
                + File.separator + AppConfig.instance.cacheFileName + File.separator + "style.data")
        map.setMapCustomEnable(true)

    }

    /**
     * The anchor (0.5, 1) puts the icon's bottom centre on latLng, so a pin-shaped icon points at
     * the spot. The bitmap is decoded from resources on every call.
     */
    fun createStopMarkerOptions(latLng: LatLng, iconRes: Int, visible: Boolean = true): MarkerOptions {
        val markerOptions = MarkerOptions()
        markerOptions.position(latLng).visible(visible).anchor(0.5f, 1f)
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(BaseApp.instance.resources, iconRes)))
        markerOptions.isFlat = true
        return markerOptions
    }

    /**
     * Adds exactly one marker and wraps it in a new list. isCurrent picks highlightIconRes over
     * normalIconRes; the anchor and flat settings match createStopMarkerOptions.
     */
    fun addStopMarker(map: AMap, latLng: LatLng, normalIconRes: Int, highlightIconRes: Int, visible: Boolean = true, isCurrent: Boolean): ArrayList<Marker> {
        val list = ArrayList<Marker>()
        val markerOptions = MarkerOptions()
        if (isCurrent) {
            markerOptions.position(latLng).visible(visible).anchor(0.5f, 1f)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(BaseApp.instance.resources, highlightIconRes)))
        } else {
            markerOptions.position(latLng).visible(visible).anchor(0.5f, 1f)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(BaseApp.instance.resources, normalIconRes)))
        }
        markerOptions.isFlat = true
        list.add(map.addMarker(markerOptions))
        return list
    }

    /**
     * Draws the same points twice: as a dotted outline, and as a filled polygon whose stroke is
     * transparent so only its fill shows. Both are returned together as one CustomPolygon, so the
     * caller can remove them as a pair.
     */
    fun drawDottedPolyline(datas: ArrayList<LatLng>, aMap: AMap): CustomPolygon {
        val polylineOptions = PolylineOptions()
        // zIndex 2.2 keeps the line above the polygon fill at 1.1.
        polylineOptions.addAll(datas)
                .zIndex(2.2f)
                .isDottedLine = true

        polylineOptions
                .visible(true)
                .width(BaseApp.instance.resources.getDimension(R.dimen.width_8))
                .color(Color.parseColor("#f96672"))

        val orgPolyline = aMap.addPolyline(polylineOptions)
        val orgPolygon = aMap.addPolygon(PolygonOptions().addAll(datas)
                .zIndex(1.1f)
                .visible(true)
                .fillColor(Color.parseColor("#4Dfbcbce"))
                .strokeColor(ContextCompat.getColor(BaseApp.instance, R.color.transparent))
        )
        val orgCustomPolygon = CustomPolygon(orgPolyline, orgPolygon)
        return orgCustomPolygon
    }

    /**
     * Each inner list becomes a textured outline, a filled polygon and one stop marker at its
     * first point. Only the markers are returned, one per inner list, in input order. An empty
     * inner list throws IndexOutOfBoundsException at it[0] after its line and polygon have already
     * been added.
     */
    fun drawRoutePolylines(datas: ArrayList<ArrayList<LatLng>>, aMap: AMap, b: Float): ArrayList<Marker> {
        val polylines = ArrayList<Polyline>()
        val polygons = ArrayList<Polygon>()
        val stopMarkers = ArrayList<Marker>()
        datas.forEach {
            val polylineOptions = PolylineOptions()
            polylineOptions.addAll(it).zIndex(2.2f)
                    .visible(true)
                    .width(BaseApp.instance.resources.getDimension(R.dimen.width_8))
                    .setUseTexture(true)
                    .customTexture = BitmapDescriptorFactory.fromResource(R.drawable.polyline_park_1)
            polylines.add(aMap.addPolyline(polylineOptions))
            polygons.add(aMap.addPolygon(PolygonOptions().addAll(it).zIndex(1.1f)
                    .visible(true)
                    .fillColor(ContextCompat.getColor(BaseApp.instance, R.color.color_50colorPrimary))
                    .strokeColor(ContextCompat.getColor(BaseApp.instance, R.color.transparent))
            ))
            stopMarkers.add(aMap.addMarker(MapHelper.createStopMarkerOptions(it[0], R.drawable.mk_stop_no_big)))
        }
        return stopMarkers
    }

    /**
     * Joins the ride steps into one polyline from start to end. zIndex 2.9 draws it above the
     * route outlines at 2.2. The whole build runs inside tryOrNull and that result is ignored, so
     * the returned list is empty unless the block reaches addPolyline.
     */
    fun drawRidePath(path: RidePath?, start: LatLonPoint?, end: LatLonPoint?, map: AMap): ArrayList<Polyline> {
        val polylines = ArrayList<Polyline>()
        tryOrNull {
            val polylineOption = PolylineOptions()
            polylineOption.zIndex(2.9f)
                    .width(BaseApp.instance.resources.getDimension(R.dimen.width_6))
                    .setUseTexture(true)
                    .customTexture = BitmapDescriptorFactory.fromResource(R.drawable.polyline_3)
            // For three steps, index 0 adds start and the first point of step 0, then all of step
            // 0; index 1 adds step 1; index 2 adds step 2, its last point again, and then end.
            // With a single step, index 0 is the last step, so start is never added.
            path!!.steps.forEachIndexed { index, step ->
                if (index < path.steps.size - 1) {
                    if (index == 0) {
                        polylineOption.add(MapHelper.toLatLng(start!!), MapHelper.toLatLng(step.polyline[0]))
                    }
                    polylineOption.addAll(MapHelper.toLatLngList(step.polyline))
                } else {
                    polylineOption.addAll(MapHelper.toLatLngList(step.polyline))
                    polylineOption.add(MapHelper.toLatLng(step.polyline[step.polyline.size - 1]), MapHelper.toLatLng(end!!))
                }
            }
            polylines.add(map.addPolyline(polylineOption))
        }
        return polylines
    }

    // A missing price falls back to a default Price instance
    fun getOrderIcon(order: RunningOrder, showGiftName: Boolean): BitmapDescriptor {
        // When showGiftName is false, free and red-packet orders get no special icon; only the
        // discount rate is checked.
        return if (!showGiftName) {
            // The rate is matched by exact Double equality against tenths, so 0.85 or 0.95 falls
            // through to the plain stock icon.
            when ((order.price ?: Price::class.java.newInstance()).stockDiscountRate) {
                0.9 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d9)
                0.8 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d8)
                0.7 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d7)
                0.6 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d6)
                0.5 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d5)
                0.4 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d4)
                0.3 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d3)
                0.2 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d2)
                0.1 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d1)
                else -> BitmapDescriptorFactory.fromResource(R.drawable.stock)
            }
        } else when {
            // The free check comes before the red-packet check, so an order that is both shows the
            // free icon.
            order.isFreeTrip -> BitmapDescriptorFactory.fromResource(R.drawable.stock_free)
            order.isRedPacket -> BitmapDescriptorFactory.fromResource(R.drawable.stock_red_packet)
            else -> when ((order.price ?: Price::class.java.newInstance()).stockDiscountRate) {
                0.9 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d9)
                0.8 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d8)
                0.7 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d7)
                0.6 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d6)
                0.5 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d5)
                0.4 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d4)
                0.3 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d3)
                0.2 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d2)
                0.1 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d1)
                else -> BitmapDescriptorFactory.fromResource(R.drawable.stock)
            }
        }
    }

    /**
     * Reads discountRate straight from the stock, with no fallback object, unlike the order and
     * detail variants.
     */
    fun getStockIcon(stock: Stock): BitmapDescriptor {
        return when {
            stock.isFree -> BitmapDescriptorFactory.fromResource(R.drawable.stock_free)
            stock.isRedPacket -> BitmapDescriptorFactory.fromResource(R.drawable.stock_red_packet)
            else -> when (stock.discountRate) {
                0.9 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d9)
                0.8 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d8)
                0.7 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d7)
                0.6 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d6)
                0.5 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d5)
                0.4 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d4)
                0.3 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d3)
                0.2 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d2)
                0.1 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d1)
                else -> BitmapDescriptorFactory.fromResource(R.drawable.stock)
            }
        }
    }

    /**
     * Same order of checks as getStockIcon, but the rate comes from the nested price, which falls
     * back to a default Price when null.
     */
    fun getStockDetailIcon(stock: StockInDetail): BitmapDescriptor {
        return when {
            stock.isFree -> BitmapDescriptorFactory.fromResource(R.drawable.stock_free)
            stock.isRedPacket -> BitmapDescriptorFactory.fromResource(R.drawable.stock_red_packet)
            else -> when ((stock.price ?: Price::class.java.newInstance()).stockDiscountRate) {
                0.9 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d9)
                0.8 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d8)
                0.7 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d7)
                0.6 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d6)
                0.5 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d5)
                0.4 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d4)
                0.3 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d3)
                0.2 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d2)
                0.1 -> BitmapDescriptorFactory.fromResource(R.drawable.stock_d1)
                else -> BitmapDescriptorFactory.fromResource(R.drawable.stock)
            }
        }
    }

    fun openBaiduNavigation(context: Context, start: LatLng, end: LatLng) {
        try {
            // Coordinates are formatted with %s, which uses Double.toString, so the decimal point
            // is a dot in any locale. Origin and destination are each written as
            // latitude,longitude.
            val uri = String.format("baidumap://map/direction?origin=%s,%s&destination=%s,%s&mode=riding&src=com.34xian.demo",
                    start.latitude, start.longitude, end.latitude, end.longitude)
            // No action or package is set, so resolution relies on the baidumap URI scheme alone.
            val intent = Intent()
            intent.data = Uri.parse(uri)
            // Only ActivityNotFoundException is caught, and it is ignored without notice; any
            // other exception reaches the caller.
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    fun openAmapNavigation(context: Context, address: String, end: LatLng) {
        try {
            // The address is URI-encoded and, like the coordinates, formatted into the query with
            // %s.
            val uri = String.format("amapuri://route/plan/?dlat=%s&dlon=%s&dname=%s&dev=0&t=3",
                    end.latitude, end.longitude, Uri.encode(address))
            val intent = Intent()
            intent.action = "android.intent.action.VIEW"
            intent.addCategory("android.intent.category.DEFAULT")
            intent.data = Uri.parse(uri)
            // Limiting the intent to this package means that when the app is absent, startActivity
            // throws ActivityNotFoundException rather than offering another handler.
            intent.setPackage("com.autonavi.minimap")
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Unlike the Baidu variant, a missing app here produces a toast prompting the user to
            // install it.
            toast(context, "请安装高德地图")
        }
    }
}
