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
import com.pelmebex.app.openWebPage
import com.pelmebex.app.requireLogin
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.R
import com.zenbeto.mango.activity.account.CreditListActivity
import com.zenbeto.mango.activity.help.HelpCenterActivity
import com.zenbeto.mango.activity.help.ReportHeapActivity
import com.zenbeto.mango.activity.account.VerifyActivity
import com.pelmebex.app.handleWebProtocol
import com.zenbeto.mango.activity.account.DrawerBannerActivity
import com.zenbeto.mango.activity.account.InvestFriendActivity
import com.zenbeto.mango.activity.account.ShareFriendActivity
import com.zenbeto.mango.activity.buy.JoinMangoBikeActivity
import com.zenbeto.mango.activity.order.OrderListActivity
import com.zenbeto.mango.activity.order.WriteReceiptActivity
import com.zenbeto.mango.activity.account.PersonalCenterActivity
import com.zenbeto.mango.activity.help.SetActivity
import com.zenbeto.mango.activity.study.StudyCenterActivity
import com.zenbeto.mango.activity.account.InformationActivity
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.component.location.LocationCallback
import com.zenbeto.mango.component.location.LocationHelper
import com.zenbeto.mango.component.location.MapOverlayManager
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.page.ServiceDialog
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.impl.MapInfoRepository
import com.zenbeto.mango.service.network.impl.UserInfoLoader
import com.zenbeto.mango.util.ActivityNavigator
import com.zenbeto.mango.util.MapHelper
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.startActivity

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
        main_btn_service.setDebouncedClickListener { showServiceDialog() }
        main_drawer_help.setDebouncedClickListener { startActivity<HelpCenterActivity>() }
        main_drawer_credit.setDebouncedClickListener { requireLogin { startActivity<CreditListActivity>() } }
        // Signed out, the user header starts the sign-in.
        main_drawer_user.setDebouncedClickListener { requireLogin { } }
        main_drawer_verify.setDebouncedClickListener { requireLogin { startActivity<VerifyActivity>() } }
        main_drawer_activity_centre.setDebouncedClickListener { startActivity<DrawerBannerActivity>() }
        // 开启返利时进入返利排行邀请页，否则为骑行券邀请页
        main_drawer_invite.setDebouncedClickListener {
            requireLogin {
                if (UserSession.flag) startActivity<InvestFriendActivity>("jumpType" to Constants.AD_SHARE_JUMP_TYPE_ENUMS.侧滑栏)
                else startActivity<ShareFriendActivity>("jumpType" to Constants.AD_SHARE_JUMP_TYPE_ENUMS.侧滑栏)
            }
        }
        // 还没加盟的用户看加盟网页，已加盟的进入加盟收益页
        main_drawer_join_bike.setDebouncedClickListener {
            requireLogin {
                if (UserSession.isJoinBikeH5) handleWebProtocol(AppConstants.joinBikeUrl, Constants.AD_SHARE_JUMP_TYPE_ENUMS.侧滑栏, getString(R.string.main_join_bike), 2)
                else startActivity<JoinMangoBikeActivity>()
            }
        }
        main_drawer_orders.setDebouncedClickListener { requireLogin { startActivity<OrderListActivity>() } }
        main_drawer_receipt.setDebouncedClickListener { requireLogin { startActivity<WriteReceiptActivity>() } }
        // Signed in, the user header opens the personal centre; signed out, the sign-in.
        main_drawer_user.setDebouncedClickListener { requireLogin { startActivity<PersonalCenterActivity>() } }
        main_drawer_set.setDebouncedClickListener { startActivity<SetActivity>() }
        main_tv_wallet.setDebouncedClickListener { requireLogin { ActivityNavigator.openWallet(this) } }
        main_drawer_study.setDebouncedClickListener { startActivity<StudyCenterActivity>() }
        main_drawer_message.setDebouncedClickListener { startActivity<InformationActivity>() }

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
        main_drawer_join_bike.setViewVisible(UserSession.isRegionJoinBike)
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

    /**
     * 客服面板：车辆堆积、违规停放、计费说明、其他问题、联系客服
     */
    private fun showServiceDialog() {
        ServiceDialog(this, ServiceDialog.ServiceListener { index ->
            when (index) {
                0 -> requireLogin { startActivity<ReportHeapActivity>() }
                1 -> requireLogin { openPage("ReportActivity?type=" + Constants.OP_WORK_ORDER_TYPE_MAP.违规举报 + "&summarize=10") }
                2 -> openWebPage("计价规则", AppConstants.pricingRulesUrl)
                3 -> startActivity<HelpCenterActivity>()
                4 -> openWebPage("在线客服", AppConstants.loginUrl + "&phone=" + UserSession.tel + "&region=" + UserSession.getRegionId())
            }
        }, "").show()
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
