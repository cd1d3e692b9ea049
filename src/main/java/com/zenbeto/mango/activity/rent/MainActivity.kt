package com.zenbeto.mango.activity.rent

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.view.GravityCompat
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.location.AMapLocation
import com.pelmebex.app.AppConstants
import com.pelmebex.app.requireLogin
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.R
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.component.location.LocationCallback
import com.zenbeto.mango.component.location.LocationHelper
import com.zenbeto.mango.component.location.MapOverlayManager
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.impl.MapInfoRepository
import com.zenbeto.mango.service.network.impl.UserInfoLoader
import com.zenbeto.mango.util.ActivityNavigator
import com.zenbeto.mango.util.MapHelper
import kotlinx.android.synthetic.main.activity_main.*

/**
 * 首页：地图上的运营区域、附近车辆与停车点，侧滑栏进入各个页面
 */
class MainActivity : WqUmengActivity() {

    private val mapRepository = MapInfoRepository()
    private val userInfoLoader = UserInfoLoader()
    private val overlayManager = MapOverlayManager()

    /**
     * The stock the scan page suggested instead of an unusable one; centred once it is on the map.
     */
    private var availableStockId = ""

    /** The user's position from the last location fix. */
    private var located: LatLng? = null

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun createTitleView(): Any? = null

    override fun createHandler(): Handler? = ActivityHandler(this)

    override fun onMessage(msg: Message) {
        when (msg.what) {
            MSG_REGIONS_LOADED -> {
                drawRegions()
                loadStocks(located ?: main_map.map.cameraPosition.target, DEFAULT_ZOOM)
            }
            MSG_STOCKS_LOADED -> drawStocks()
            MSG_USER_LOADED -> showUser()
            MSG_ERROR -> toast(this, msg.data.getString("msg") ?: "")
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        main_map.onCreate(savedInstanceState)
        MapHelper.setupMap(main_map)
        overlayManager.setMap(main_map.map)
        main_map.map.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(position: CameraPosition?) {}

            override fun onCameraChangeFinish(position: CameraPosition?) {
                // Bikes are looked up around the new centre once the regions are known.
                if (position != null && mapRepository.isNearRegionsLoaded()) {
                    loadStocks(position.target, position.zoom)
                }
            }
        })
        availableStockId = intent.getStringExtra("availableStockId") ?: ""

        main_btn_menu.setDebouncedClickListener { main_drawer.openDrawer(GravityCompat.START) }
        main_btn_location.setDebouncedClickListener { LocationHelper.startLocationFor(localClassName) }
        main_tv_wallet.setDebouncedClickListener { requireLogin { ActivityNavigator.openWallet(this) } }

        DingRegistry.addWhos(localClassName, AppConfig.needRefreshUserInfoKey, AppConfig.needRequestUserInfoKey)
        LocationHelper.addCallback(localClassName, object : LocationCallback {
            override fun onLocationSuccess(location: AMapLocation?) {
                if (location != null && location.errorCode == 0) {
                    onLocated(LatLng(location.latitude, location.longitude))
                } else {
                    onLocationFailed()
                }
            }

            override fun onLocationFailed() {
                sendMessage(MSG_ERROR, "定位失败，请检查定位权限和GPS开关")
            }
        })
        LocationHelper.startLocationFor(localClassName)
        showUser()
        requestUserInfo()
    }

    private fun onLocated(latLng: LatLng) {
        located = latLng
        main_map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM))
        mapRepository.loadNearRegions(object : Callback {
            override fun onFinish() {
                sendEmptyMessage(MSG_REGIONS_LOADED)
            }

            override fun onError(reason: String, code: Int) {
                sendMessage(MSG_ERROR, reason)
            }
        })
    }

    private fun drawRegions() {
        val regions = mapRepository.getNearRegions().regions ?: emptyList()
        main_tv_city.text = mapRepository.getSelectedRegion().city.ifEmpty { getString(R.string.app_name) }
        regions.forEach { region ->
            val ring = region.path?.coordinates?.firstOrNull() ?: return@forEach
            overlayManager.appendPolygon(REGION_KEY, getColorCompat(R.color.region_fill),
                    getColorCompat(R.color.region_stroke), 1f, ring.map { LatLng(it[1], it[0]) })
        }
    }

    private fun loadStocks(center: LatLng, zoom: Float) {
        val region = mapRepository.getSelectedRegion()
        val regionIds = (mapRepository.getNearRegions().regions ?: emptyList()).map { it._id }
        mapRepository.loadNearRegionsByPosition(object : Callback {
            override fun onFinish() {
                sendEmptyMessage(MSG_STOCKS_LOADED)
            }

            override fun onError(reason: String, code: Int) {
                sendMessage(MSG_ERROR, reason)
            }
        }, region.stockSearchRadius, region.parkingPattern, zoom, regionIds, listOf(center.longitude, center.latitude))
    }

    private fun drawStocks() {
        val stockAndPark = mapRepository.getStockAndPark()
        overlayManager.removeMarkers(arrayOf(AppConstants.markerNearStockKey))
        overlayManager.removePolygons(arrayOf(AppConstants.polygonNearParkKey))
        (stockAndPark.stocks ?: emptyList()).forEach { stock ->
            val lngLat = stock.location?.lngLat ?: return@forEach
            overlayManager.appendMarker(AppConstants.markerNearStockKey, LatLng(lngLat[1], lngLat[0]),
                    MapHelper.getStockIcon(stock), 10f)
            overlayManager.markerList.last().extraMsg = hashMapOf("stockId" to stock._id)
        }
        (stockAndPark.parkingLots ?: emptyList()).forEach { lot ->
            val ring = lot.pathLine?.gcj02Geometry?.coordinates ?: return@forEach
            overlayManager.appendPolygon(AppConstants.polygonNearParkKey, getColorCompat(R.color.park_fill),
                    getColorCompat(R.color.park_stroke), 5f, ring.map { LatLng(it[1], it[0]) })
        }
        (stockAndPark.oldParkingLots ?: emptyList()).forEach { park ->
            val ring = park.path?.coordinates?.firstOrNull() ?: return@forEach
            overlayManager.appendPolygon(AppConstants.polygonNearParkKey, getColorCompat(R.color.park_fill),
                    getColorCompat(R.color.park_stroke), 5f, ring.map { LatLng(it[1], it[0]) })
        }
        showAvailableStock()
    }

    /**
     * Centres the map on the stock the scan page suggested, once its marker exists.
     */
    private fun showAvailableStock() {
        if (availableStockId.isEmpty()) return
        val wqMarker = overlayManager.markerList.firstOrNull { it.extraMsg?.get("stockId") == availableStockId } ?: return
        availableStockId = ""
        wqMarker.marker?.let {
            main_map.map.animateCamera(CameraUpdateFactory.newLatLngZoom(it.position, DEFAULT_ZOOM))
            it.showInfoWindow()
        }
    }

    private fun requestUserInfo() {
        if (!UserSession.isLoggedIn) return
        userInfoLoader.fetchUserInfo(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(MSG_USER_LOADED)
            }

            override fun handleError(reason: String, code: Int) {
                sendEmptyMessage(MSG_USER_LOADED)
            }
        })
    }

    /**
     * The drawer header shows the signed-in account, or asks to sign in.
     */
    private fun showUser() {
        if (UserSession.isLoggedIn) {
            main_tv_nickname.text = UserSession.nickname.ifEmpty { UserSession.tel }
            main_tv_tel.text = UserSession.tel
        } else {
            main_tv_nickname.text = getString(R.string.main_login)
            main_tv_tel.text = ""
        }
    }

    override fun onResume() {
        super.onResume()
        main_map.onResume()
        // Other pages ask for fresh user data through DingRegistry; each message is read once.
        val refresh = DingRegistry.getMsg(localClassName, AppConfig.needRefreshUserInfoKey).notReadYet
        val request = DingRegistry.getMsg(localClassName, AppConfig.needRequestUserInfoKey).notReadYet
        if (refresh || request) {
            showUser()
            requestUserInfo()
        }
    }

    override fun onPause() {
        super.onPause()
        main_map.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        main_map.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        if (main_drawer.isDrawerOpen(GravityCompat.START)) {
            main_drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocationHelper.removeCallback(localClassName)
        DingRegistry.removeHub(localClassName)
        NetworkUtils.closeFields(mapRepository)
        NetworkUtils.closeFields(userInfoLoader)
        overlayManager.clear()
        main_map.onDestroy()
    }

    private fun getColorCompat(res: Int) = resources.getColor(res, theme)

    companion object {
        private const val MSG_REGIONS_LOADED = 0
        private const val MSG_STOCKS_LOADED = 1
        private const val MSG_USER_LOADED = 2
        private const val MSG_ERROR = 3
        private const val DEFAULT_ZOOM = 16f
        private const val REGION_KEY = "polygon_region"
    }
}
