/*
 * Shows a map of study stations passed in as JSON in the launching intent's data URI, together
 * with the user's current position and an accuracy circle around it. initData parses the stations,
 * sets up the map, registers a location callback and draws the station markers, while the camera
 * is framed around them. Location fixes arrive through the callback, which stores the coordinates
 * and reports code 0 or 1, and onMessage then redraws the position marker and recenters once if
 * the location button asked for it. Every marker drawn is kept in one WqMarker list tagged by
 * type, so each group can be removed and redrawn on its own, and tapping a station marker offers a
 * choice of navigation apps. The lifecycle overrides forward to the map view and start or stop
 * location updates.
 */
package com.zenbeto.mango.activity.study

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.widget.TextView

import com.amap.api.location.AMapLocation
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelmebex.navigation.MapNavigator
import com.zenbeto.mango.R
import com.zenbeto.mango.app.bean.WqMarker
import com.zenbeto.mango.component.location.LocationCallback
import com.zenbeto.mango.component.location.LocationHelper
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.bean.StudyCenterList
import kotlinx.android.synthetic.main.activity_study_station.*

class StudyStationActivity : WqUmengTouchActivity() {

    // Type tags stored on each WqMarker, used to remove one group of markers without touching the
    // other and to tell station markers apart in the click handler.
    private val nowMarkerType = "marker_location_now"
    private val stationMarkerType = "marker_location_station"
    // Zoom level shared by the recenter after a location tap and by the single-station camera
    // move.
    private val defaultZoom = 15.5f

    // Created lazily by getStations, so callers never see null even when no stations were parsed.
    private var stations: MutableList<StudyCenterList>? = null
    private var markers: MutableList<WqMarker>? = null

    private var locationListener: LocationCallback? = null
    // Kept so showNowMarker can remove the previous circle before drawing a new one.
    private var accuracyCircle: Circle? = null

    // Set by the location button and cleared on the next successful fix, so one tap recenters the
    // camera only once.
    private var shouldCenterOnLocation = false
    private var currentLatLng: LatLng? = null
    // Radius in metres of the accuracy circle, copied from each successful fix; it stays 0.0 until
    // the first one.
    private var locationAccuracy: Double = 0.toDouble()

    override fun getLayoutId() = R.layout.activity_study_station

    override fun createTitleView(): Any{
        return TitleBackBtnCenterTvView(this)
    }

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    // 0: location updated, 1: location failed
    override fun onMessage(msg: Message) {
        // For example, a fix with errorCode 0 leads to case 0, which redraws the marker, while a
        // null fix or a nonzero errorCode leads to case 1, which only shows the toast.
        when (msg.what) {
            0 -> {
                showNowMarker(getNowLatLng())
                if (shouldCenterOnLocation) {
                    shouldCenterOnLocation = false
                    // getNowLatLng returns the cached currentLatLng here, so the camera goes to
                    // the same point the marker was just drawn at.
                    study_map.map.animateCamera(CameraUpdateFactory.newLatLngZoom(getNowLatLng(), defaultZoom))
                }
            }
            1 -> toast("定位失败，请检查网络设置")
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        (getContentView() as TitleBackBtnCenterTvView).setCenterText("培训所分布")

        study_map.onCreate(savedInstanceState)

        // If the data URI, the "stations" parameter or the JSON is missing or malformed, addAll
        // never runs and the station list stays empty.
        tryOrNull {
            getStations().addAll(Gson().fromJson<MutableList<StudyCenterList>>(
                    intent.data.getQueryParameter("stations"),
                    object : TypeToken<MutableList<StudyCenterList>>() {}.type))
        }

        // These steps run after parsing because initMap frames the camera around the parsed
        // stations and showStationMarkers draws one marker for each of them.
        initLocationButton()
        initMap()
        showStationMarkers()
    }

    private fun initLocationButton() {
        study_btn_location.setOnClickListener {
            shouldCenterOnLocation = true
            // Location requests and callbacks use localClassName as their key, which ties this
            // request to the callback registered in initMap.
            LocationHelper.startLocationFor(localClassName)
        }
    }

    private fun initMap() {
        val aMap = study_map.map
        aMap.uiSettings.isMyLocationButtonEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.isMyLocationEnabled = false
        // Finds the tapped marker by id in the tracked list; only station markers react. Returning
        // true marks the tap as handled, so the map does not run its own click behaviour.
        aMap.setOnMarkerClickListener { marker ->

            getMarkers().filter {
                it.id == marker.id && it.type == stationMarkerType
            }.let {
                if (it.isNotEmpty()) {
                    // The name comes from the extraMsg that showStationMarkers stored; a blank
                    // name shows an error toast in place of the dialog.
                    val stationName = it[0].extraMsg?.get("name").nullToEmpty()
                    if (stationName.isNotEmpty()) {
                        showNavigationDialog(marker.position, stationName)
                    } else {
                        toast("当前培训点信息有误，请重试")
                    }
                }
            }

            true
        }

        zoomToStations(getStations())

        // Registered under the same key that onDestroy later uses to remove it.
        LocationHelper.addCallback(localClassName, getLocationListener())
    }

    override fun onResume() {
        super.onResume()
        study_map.onResume()
        // Requests a fresh fix on every resume, so the position marker is redrawn whenever the
        // screen comes back.
        LocationHelper.startLocationFor(localClassName)
    }

    override fun onPause() {
        super.onPause()
        study_map.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        study_map.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The callback is unregistered before the map is destroyed, so later fixes no longer reach
        // this activity.
        LocationHelper.removeCallback(localClassName)
        study_map.onDestroy()

    }

    // Builds the listener once and returns the same instance afterwards.
    private fun getLocationListener(): LocationCallback {
        if (null == locationListener) {
            locationListener = object : LocationCallback {
                override fun onLocationSuccess(aMapLocation: AMapLocation?) {
                    // Success needs a non-null location with errorCode 0; in every other case only
                    // failure code 1 is reported.
                    if (aMapLocation != null && aMapLocation.errorCode == 0) {
                        locationAccuracy = aMapLocation.accuracy.toDouble()
                        setCurrentLatLng(aMapLocation.latitude, aMapLocation.longitude)
                        sendEmptyWaitMessage(0)
                    } else {
                        sendEmptyWaitMessage(1)
                    }
                }

                override fun onLocationFailed() {}
            }
        }
        return locationListener!!
    }

    // Before any fix it uses the last known location, or the fixed fallback point, and caches that
    // value until setCurrentLatLng replaces it.
    private fun getNowLatLng(): LatLng {
        if (null == currentLatLng) {
            currentLatLng = getLastKnownLatLng()
        }
        return currentLatLng!!
    }

    private fun setCurrentLatLng(latitude: Double, longitude: Double) {
        currentLatLng = LatLng(latitude, longitude)
    }

    // Falls back to central Beijing when no location is known yet
    private fun getLastKnownLatLng(): LatLng {
        return if (null == LocationHelper.getLastLocation()) {
            LatLng(39.908692, 116.397477)
        } else {
            LatLng(LocationHelper.getLastLocation().latitude,
                    LocationHelper.getLastLocation().longitude)
        }
    }

    private fun getMarkers(): MutableList<WqMarker> {
        if (null == markers) {
            markers = ArrayList()
        }
        return markers!!
    }

    // Removes the old position marker and circle first, so at most one of each is on the map.
    private fun showNowMarker(latLng: LatLng) {
        removeMarkersByType(nowMarkerType)
        accuracyCircle?.remove()

        val target = LatLng(latLng.latitude, latLng.longitude)
        accuracyCircle = study_map.map.addCircle(
                CircleOptions()
                        .center(target)
                        .radius(locationAccuracy)
                        .zIndex(1.9f)
                        .fillColor(ContextCompat.getColor(this, R.color.now_circle))
                        .strokeColor(ContextCompat.getColor(this, R.color.transparent))
                        .strokeWidth(0f))

        getMarkers().add(
                WqMarker().apply {
                    val mk = study_map.map.addMarker(
                            MarkerOptions().apply {
                                position(target)
                                zIndex(3.9f)
                                // A centred anchor puts the dot right on the position, while the
                                // station pins use a bottom-centre anchor (0.5, 1) so their tip
                                // marks the spot.
                                anchor(0.5f, 0.5f)
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_now))
                            }
                    )
                    type = nowMarkerType
                    id = mk.id
                    marker = mk
                }
        )
    }

    private fun showStationMarkers() {
        removeMarkersByType(stationMarkerType)

        for (station in getStations()) {
            getMarkers().add(
                    WqMarker().apply {
                        val mk = study_map.map.addMarker(
                                MarkerOptions().apply {
                                    // lngLat holds [longitude, latitude]
                                    position(LatLng(station.lngLat.orEmptyList(listOf(0.0, 0.0))[1],
                                            station.lngLat.orEmptyList(listOf(0.0, 0.0))[0]))
                                    zIndex(3.2f)
                                    // Coordinates fall back to the pair [0.0, 0.0] when lngLat is
                                    // missing; for example lngLat [116.40, 39.91] gives
                                    // LatLng(39.91, 116.40).
                                    anchor(0.5f, 1f)
                                    visible(true)
                                    icon(
                                            BitmapDescriptorFactory.fromView(
                                                    layoutInflater.inflate(R.layout.layout_marker_study_station, null).apply {
                                                        findViewById<TextView>(R.id.layout_marker_study_station_tv_1).apply {
                                                            text = station.name
                                                            paint.isFakeBoldText = true
                                                        }
                                                        findViewById<TextView>(R.id.layout_marker_study_station_tv_2).apply {
                                                            text = station.address
                                                        }
                                                        findViewById<TextView>(R.id.layout_marker_study_station_tv_3).apply {
                                                            paint.isFakeBoldText = true
                                                        }
                                                    }
                                            ))
                                }
                        )
                        // The name is stored here so the marker click handler can find the
                        // navigation target.
                        extraMsg = HashMap<String, String>().apply {
                            put("name", station.name)
                        }
                        type = stationMarkerType
                        id = mk.id
                        marker = mk
                    }
            )
        }

    }

    // filter returns a new list, so markers are taken off the map and then out of the tracked list
    // without changing the list being iterated.
    private fun removeMarkersByType(vararg types: String) {
        for (type in types) {
            val needRemove = getMarkers().filter { it.type == type }.orEmptyList()
            for (marker in needRemove) {
                marker.marker?.remove()
            }
            getMarkers().removeAll(needRemove)
        }
    }

    private fun zoomToStations(stations: List<StudyCenterList>) {
        // With two or more stations the camera fits their bounds with 191 px padding on each side;
        // a single station is centred at defaultZoom, and an empty list leaves the camera
        // unchanged.
        if (1 < stations.size) {
            val cameraDis = 191
            val aMap = study_map.map
            val builder = LatLngBounds.Builder()
            for (station in stations) {
                builder.include(
                        LatLng(station.lngLat.orEmptyList(listOf(0.0, 0.0))[1],
                                station.lngLat.orEmptyList(listOf(0.0, 0.0))[0])
                )
            }
            aMap.animateCamera(
                    CameraUpdateFactory.newLatLngBoundsRect(
                            builder.build(),
                            cameraDis, cameraDis,
                            cameraDis, cameraDis))
        } else if (1 == stations.size) {
            study_map.map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    LatLng(stations[0].lngLat.orEmptyList(listOf(0.0, 0.0))[1],
                            stations[0].lngLat.orEmptyList(listOf(0.0, 0.0))[0]),
                    defaultZoom))
        }
    }

    // Dialog index 0, 1 or 2 matches the order of routes; the trip starts at getNowLatLng, which
    // may be the fallback point if no fix has arrived yet.
    private fun showNavigationDialog(latLng: LatLng, targetName: String) {

        val routes = ArrayList<String>().apply {
            add("高德导航")
            add("腾讯导航")
            add("百度导航")
        }

        AlertDialog.Builder(this).setItems(
                routes.toTypedArray()
        ) { _, which ->
            when (which) {
                0 -> MapNavigator.navigateAmap(this,
                        "当前位置",
                        getNowLatLng().latitude.toString(),
                        getNowLatLng().longitude.toString(),
                        targetName,
                        latLng.latitude.toString(),
                        latLng.longitude.toString())
                1 -> MapNavigator.navigateTencent(this,
                        "当前位置",
                        getNowLatLng().latitude.toString(),
                        getNowLatLng().longitude.toString(),
                        targetName,
                        latLng.latitude.toString(),
                        latLng.longitude.toString())
                2 -> MapNavigator.navigateBaidu(this,
                        "当前位置",
                        getNowLatLng().latitude.toString(),
                        getNowLatLng().longitude.toString(),
                        targetName,
                        latLng.latitude.toString(),
                        latLng.longitude.toString())
            }
        }.show()

    }

    // Created lazily, like getMarkers, so initData and zoomToStations can use it before any
    // stations are added.
    private fun getStations(): MutableList<StudyCenterList> {
        if (null == stations) {
            stations = ArrayList()
        }
        return stations!!
    }


}
