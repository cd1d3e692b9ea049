package com.zenbeto.mango.activity.rent

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.view.GravityCompat
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.location.AMapLocation
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.pelmebex.app.AppConstants
import com.pelmebex.app.openWebPage
import com.pelmebex.app.formatMileageCompact
import com.pelmebex.app.formatYuan
import com.pelmebex.app.handleWebProtocol
import com.pelmebex.app.requireLogin
import com.pelmebex.app.setDebouncedClickListener
import com.pelmebex.navigation.MapNavigator
import com.zenbeto.mango.R
import com.zenbeto.mango.activity.account.CreditListActivity
import com.zenbeto.mango.activity.help.HelpCenterActivity
import com.zenbeto.mango.activity.help.ReportHeapActivity
import com.zenbeto.mango.activity.account.VerifyActivity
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
import com.zenbeto.mango.activity.account.OpenSelfCameraActivity
import com.zenbeto.mango.activity.order.FinishOrderActivity
import com.zenbeto.mango.activity.order.PhotoExampleActivityNew
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.component.location.LocationCallback
import com.zenbeto.mango.component.location.LocationHelper
import com.zenbeto.mango.component.location.MapOverlayManager
import com.zenbeto.mango.component.service.MangoOrderService
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.orNewInstance
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.time.parseGmtMillis
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.page.ServiceDialog
import com.zenbeto.mango.core.wegdit.shapeview.callback.CountdownListener
import com.zenbeto.mango.page.ActivityAnnouncementDialogFragment
import com.zenbeto.mango.page.ActivityAnnouncementDialogFragment2
import com.zenbeto.mango.page.AnnouncementDialogFragment
import com.zenbeto.mango.page.MainTipFragment
import com.zenbeto.mango.page.OrderCreateResultDialogFragment
import com.zenbeto.mango.page.OrderRetryResultDialogFragment
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.bean.NoticeBean
import com.zenbeto.mango.service.network.bean.StockInDetail
import com.zenbeto.mango.service.network.body.BodyCancelUseBike
import com.zenbeto.mango.service.network.body.BodyCreateReservation
import com.zenbeto.mango.service.network.body.BodyFinishClick
import com.zenbeto.mango.service.network.body.BodyUploadPhoto
import com.zenbeto.mango.service.network.impl.AccountLoader
import com.zenbeto.mango.service.network.impl.BikeFinishHandler
import com.zenbeto.mango.service.network.impl.FinishOrderRepository
import com.zenbeto.mango.service.network.impl.MapInfoRepository
import com.zenbeto.mango.service.network.impl.OrderManager
import com.zenbeto.mango.service.network.impl.OrderService
import com.zenbeto.mango.service.network.impl.PhotoUploader
import com.zenbeto.mango.service.network.impl.UserInfoLoader
import com.zenbeto.mango.util.ActivityNavigator
import com.zenbeto.mango.service.network.impl.VehicleQueryRepository
import com.zenbeto.mango.util.DialogUploadPhoto
import com.zenbeto.mango.util.DialogUtils
import com.zenbeto.mango.util.MapHelper
import com.zenbeto.mango.util.PayStateListener
import com.zenbeto.mango.util.PermissionUtil
import com.zenbeto.mango.util.SharedPrefListCache
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * 首页：地图上的运营区域、附近车辆与停车点，侧滑栏进入各个页面
 */
class MainActivity : WqUmengActivity() {

    private val mapRepository = MapInfoRepository()
    private val userInfoLoader = UserInfoLoader()
    private val accountLoader = AccountLoader()
    private val overlayManager = MapOverlayManager()
    private val orderManager = OrderManager()
    private val stockRepository = VehicleQueryRepository()
    private val orderService = OrderService()
    private val finishRepository = FinishOrderRepository()
    private val photoUploader = PhotoUploader()
    private val finishClickHandler = BikeFinishHandler()

    /** The bike whose card is open after a tap on its marker. */
    private var selectedStockId = ""

    /** How the ride is being ended: the friendlyFinish type and the finish page's finishType. */
    private var finishType = "shutdown"
    private var finishPageType = 0
    private var finishProgress: android.app.AlertDialog? = null
    private var uploadDialog: DialogUploadPhoto? = null
    private var photoPath = ""
    private var homePopupsShown = false

    /** Polls the running order while a ride is on. */
    private val ridePoll = Runnable { loadOrder() }

    /**
     * A tap on a bike's marker opens its card. The map is native, so this is kept in a field where a
     * tap is handed in.
     */
    private val markerClickListener = AMap.OnMarkerClickListener { marker -> onMarkerClicked(marker) }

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
                showHomePopups()
                loadStocks(located ?: main_map.map.cameraPosition.target, DEFAULT_ZOOM)
            }
            MSG_STOCKS_LOADED -> drawStocks()
            MSG_USER_LOADED -> showUser()
            MSG_ERROR -> toast(this, msg.data.getString("msg") ?: "")
            MSG_STOCK_LOADED -> showStock(stockRepository.getStockDetail().stock.orNewInstance())
            MSG_ORDER_LOADED -> showOrder()
            MSG_RESERVED -> {
                toast(this, "预约成功，车辆将为您保留15分钟")
                main_panel_stock.setViewVisible(false)
                showOrder()
            }
            MSG_RESERVATION_CANCELLED -> {
                toast(this, "已取消预约")
                showOrder()
                located?.let { loadStocks(it, DEFAULT_ZOOM) }
            }
            MSG_RANG -> toast(this, "车辆正在响铃，请留意声音")
            MSG_LOCKED -> {
                toast(this, "已临时锁车，计费继续")
                loadOrder()
            }
            MSG_UNLOCKED -> showUnlockResult(true, "")
            MSG_UNLOCK_FAILED -> showUnlockResult(false, msg.data.getString("msg") ?: "")
            MSG_RETRIED -> showRetryResult()
            MSG_RETRY_FAILED -> showRetryResult(msg.data.getString("msg") ?: "")
            MSG_BAD_ORDER -> {
                toast(this, "已结束用车，本次行程不计费")
                loadOrder()
            }
            MSG_SNAP -> showParkingState()
            MSG_FINISHED -> onRideFinished()
            MSG_FINISH_ERROR -> {
                finishProgress?.dismiss()
                DialogUtils.showFinishRetry(this, msg.data.getString("msg"), { finishRide(finishType, finishPageType) })
            }
            MSG_PHOTO_UPLOADED -> submitPhoto()
            MSG_PHOTO_SUBMITTED -> {
                uploadDialog?.dismiss()
                finishRide("shutdown", 1)
            }
            MSG_PAID -> {
                toast(this, "支付成功")
                requestUserInfo()
            }
            MSG_TIPS_LOADED -> showMainTips()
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
        main_map.map.setOnMarkerClickListener(markerClickListener)
        initRideViews()

        DingRegistry.addWhos(localClassName, AppConfig.needRefreshUserInfoKey, AppConfig.needRequestUserInfoKey,
                AppConfig.checkBrakeKey)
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
        overlayManager.removePolygons(arrayOf(REGION_KEY))
        regions.forEach { region ->
            val ring = region.path?.coordinates?.firstOrNull() ?: return@forEach
            overlayManager.appendPolygon(REGION_KEY, getColorCompat(R.color.polyline_blue_light),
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
        // 账户信息（手机号等）
        accountLoader.refreshAccount(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(MSG_USER_LOADED)
            }

            override fun handleError(reason: String, code: Int) {}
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
        val brake = DingRegistry.getMsg(localClassName, AppConfig.checkBrakeKey)
        if (brake.notReadYet && (brake.msg?.getInt("brake") ?: 0) != 0) {
            DialogUtils.showStopBike(this)
        }
        loadOrder()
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
        NetworkUtils.closeFields(accountLoader)
        NetworkUtils.closeFields(stockRepository)
        orderManager.resetOrderState()
        main_tv_reservation_time.cancelCountdown()
        overlayManager.clear()
        main_map.onDestroy()
    }

    //**********************   首页弹窗   ********************************************************/

    /**
     * 区域公告、活动弹窗、首页气泡，首次进入时的地图图例
     */
    private fun showHomePopups() {
        // 每次定位都会重新拉取区域，弹窗只在首次进入时出现
        if (homePopupsShown) return
        homePopupsShown = true
        val region = mapRepository.getSelectedRegion()
        val notice = region.notice
        val closed = SharedPrefListCache.getObjectList("SP_NOTICE", NoticeBean::class.java)
        if (notice != null && notice.contents.orEmptyList().isNotEmpty() && !closed.contains(NoticeBean(notice._id))) {
            AnnouncementDialogFragment().apply {
                arguments = Bundle().apply { putString("announcement", Gson().toJson(notice)) }
            }.show(supportFragmentManager, "announcement")
        }
        val active = region.activityAnnouncement
        val pictures = active?.contents.orEmptyList().filter { it.enableSrc }
        if (active != null && active.enable && pictures.isNotEmpty()) {
            // 多张图带页码圆点，单张图只有关闭按钮
            val dialog = if (pictures.size > 1) ActivityAnnouncementDialogFragment2() else ActivityAnnouncementDialogFragment()
            dialog.arguments = Bundle().apply { putString("active", Gson().toJson(active)) }
            dialog.show(supportFragmentManager, "active")
        }
        showHomeSide(region.homeSideEntrance)
        if (!UserSession.isTipShown) {
            mapRepository.loadStockAndPark(object : Callback {
                override fun onFinish() {
                    sendEmptyMessage(MSG_TIPS_LOADED)
                }

                override fun onError(reason: String, code: Int) {
                    sendEmptyMessage(MSG_TIPS_LOADED)
                }
            })
        }
    }

    private fun showMainTips() {
        if (UserSession.isTipShown) return
        UserSession.isTipShown = true
        MainTipFragment().apply {
            arguments = Bundle().apply { putSerializable("data", mapRepository.getMainTips()) }
        }.show(supportFragmentManager, "tips")
    }

    private fun showHomeSide(entrance: com.zenbeto.mango.core.service.bean.NearRegions.Region.HomeSide?) {
        if (entrance == null || !entrance.enable || entrance.src.isEmpty()) {
            main_iv_side.setViewVisible(false)
            return
        }
        main_iv_side.setViewVisible(true)
        val side = Ref.ObjectRef<com.zenbeto.mango.core.service.bean.NearRegions.Region.HomeSide>().apply { element = entrance }
        if (entrance.src.endsWith(".gif")) {
            Glide.with(this).load(entrance.src).asGif().listener(HomeSideGifListener(side)).into(main_iv_side)
        } else {
            Glide.with(this).load(entrance.src).listener(HomeSideDrawableListener(side)).into(main_iv_side)
        }
        main_iv_side.setDebouncedClickListener {
            handleWebProtocol(side.element.link, Constants.AD_SHARE_JUMP_TYPE_ENUMS.首页飘窗, side.element.name, side.element.linkType)
        }
    }

    //**********************   用车入口、车辆、预约   ****************************************************/

    private fun initRideViews() {
        main_btn_scan.setDebouncedClickListener { requireLogin { toScan() } }
        main_btn_destination.setDebouncedClickListener {
            if (mapRepository.isNearRegionsLoaded()) {
                startActivity<DestinationActivity>("data" to mapRepository.getNearRegions())
            } else {
                toast(this, "正在获取运营区域，请稍候")
            }
        }
        main_btn_stock_close.setDebouncedClickListener { main_panel_stock.setViewVisible(false) }
        main_tv_stock_rules.setDebouncedClickListener { DialogUtils.showPriceRules(this, stockRepository.getStockDetail().stock.orNewInstance()) }
        main_btn_stock_navigate.setDebouncedClickListener { navigateTo("车辆位置", stockRepository.getStockDetail().stock.orNewInstance().location?.lngLat) }
        main_btn_reserve.setDebouncedClickListener { requireLogin { reserve() } }
        main_tv_reservation_rules.setDebouncedClickListener { DialogUtils.showPriceRules(this, orderManager.stockInDetail) }
        main_btn_reservation_navigate.setDebouncedClickListener { navigateTo("车辆位置", orderManager.stockInDetail.location?.lngLat) }
        main_btn_ring.setDebouncedClickListener { ring() }
        main_btn_cancel_reservation.setDebouncedClickListener {
            DialogUtils.showCancelSubscribe(this, object : PayStateListener() {
                override fun onSelected(type: Int, reason: String) {
                    cancelReservation(type)
                }
            })
        }
        main_tv_reservation_time.setOnCountDownListener(object : CountdownListener {
            override fun onTick(time: Long) {
                main_tv_reservation_time.text = String.format("保留时间 %02d:%02d", time / 60000, time / 1000 % 60)
                // 预约到时，服务器已释放车辆
                if (time == 0L) loadOrder()
            }
        })
        main_btn_ride_lock.setDebouncedClickListener {
            if (orderManager.getRunningOrder().lock?.isLocked == true) {
                unlockBike()
            } else {
                DialogUtils.showTemporaryLockBike(this, null, { lockBike() })
            }
        }
        main_btn_ride_retry.setDebouncedClickListener { retryStart() }
        main_btn_ride_cancel.setDebouncedClickListener { showBadBike() }
        main_btn_ride_navigate.setDebouncedClickListener { navigateToPark() }
        main_btn_ride_finish.setDebouncedClickListener { checkParking() }
    }

    /**
     * 扫码：有未支付行程先支付，否则请求相机权限后进入扫码页
     */
    private fun toScan() {
        if (UserSession.hasUnpaidOrder) {
            DialogUtils.showNotPay(this) { payUnpaidOrder() }
            return
        }
        PermissionUtil.requestPermissions(this, AppConstants.resultCodeB, arrayOf(Manifest.permission.CAMERA), true,
                object : PermissionUtil.PermissionGrantedListener {
                    override fun onGranted() {
                        startActivity<ScanCodeActivity>("from" to "main", "data" to mapRepository.getNearRegions())
                    }
                })
    }

    private fun payUnpaidOrder() {
        showWaiting()
        orderService.loadCreateOrderResult(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(MSG_PAID)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_ERROR, reason)
            }
        })
    }

    private fun onMarkerClicked(marker: Marker): Boolean {
        val wqMarker = overlayManager.markerList.firstOrNull { it.marker == marker } ?: return false
        val stockId = wqMarker.extraMsg?.get("stockId") ?: return false
        // 骑行或预约中只看当前车辆
        if (orderManager.isOrderRunning() || orderManager.isRideEnded()) return true
        selectedStockId = stockId
        stockRepository.requestStockDetail(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(MSG_STOCK_LOADED)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_ERROR, reason)
            }
        }, stockId)
        return true
    }

    private fun showStock(stock: StockInDetail) {
        main_panel_stock.setViewVisible(true)
        main_tv_stock_no.text = "车辆编号：${stock.number?.custom ?: ""}"
        main_tv_stock_info.text = "预计续航${formatMileageCompact((stock.battery?.mileage ?: 0).toString())}公里"
        main_tv_stock_price.text = priceText(stock)
    }

    /** 每 baseTimeUnit 分钟的价格与最低消费 */
    private fun priceText(stock: StockInDetail): String {
        val price = stock.price.orNewInstance()
        val unit = if (UserSession.isEnableMangoBalance()) "果币" else "元"
        return "每${price.baseTimeUnit}分钟${formatYuan((price.timeUnit.toLong() * price.baseTimeUnit.toLong()).toString())}$unit，" +
                "最低消费${formatYuan(price.floorCost.toString())}$unit" + (stock.discountRateTrans?.let { "（$it）" } ?: "")
    }

    private fun reserve() {
        showWaiting()
        orderManager.createReservation(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(MSG_RESERVED)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_ERROR, reason)
            }
        }, BodyCreateReservation().apply { stock = selectedStockId })
    }

    private fun ring() {
        orderManager.loadOrderByNo(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(MSG_RANG)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_ERROR, reason)
            }
        }, orderManager.stockInDetail._id)
    }

    private fun cancelReservation(type: Int) {
        showWaiting()
        orderManager.loadOrderByType(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(MSG_RESERVATION_CANCELLED)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_ERROR, reason)
            }
        }, type)
    }

    /**
     * 用外部地图导航；没有安装地图应用时打开网页版或复制链接
     */
    private fun navigateTo(name: String, lngLat: List<Double>?) {
        val from = located ?: return toast(this, "正在定位，请稍候")
        if (lngLat == null || lngLat.size < 2) return
        MapNavigator.navigateAmap(this, "我的位置", from.latitude.toString(), from.longitude.toString(),
                name, lngLat[1].toString(), lngLat[0].toString())
    }

    private fun navigateToPark() {
        val from = located ?: return toast(this, "正在定位，请稍候")
        val nearest = mapRepository.getStockAndPark().parkingLots.orEmptyList()
                .mapNotNull { it.popPoint?.gcj02Geometry?.coordinates }
                .minByOrNull { (it[0] - from.longitude) * (it[0] - from.longitude) + (it[1] - from.latitude) * (it[1] - from.latitude) }
        if (nearest == null) {
            toast(this, "附近没有停车点")
        } else {
            navigateTo("停车点", nearest)
        }
    }

    //**********************   骑行中   ****************************************************/

    /**
     * 当前订单与预约；骑行中定时刷新，并由 MangoOrderService 在后台跟踪
     */
    private fun loadOrder() {
        handler?.removeCallbacks(ridePoll)
        if (!UserSession.isLoggedIn) {
            orderManager.clearOrderState()
            orderManager.pauseOrderTimer()
            showOrder()
            return
        }
        orderManager.loadOrderAndReservation(object : Callback {
            override fun onFinish() {
                sendEmptyMessage(MSG_ORDER_LOADED)
            }

            override fun onError(reason: String, code: Int) {
                sendMessage(MSG_ERROR, reason)
            }
        })
    }

    private fun showOrder() {
        val riding = orderManager.isOrderRunning()
        val reserved = !riding && orderManager.isRideEnded()
        main_panel_ride.setViewVisible(riding)
        main_panel_reservation.setViewVisible(reserved)
        main_bar.setViewVisible(!riding)
        main_btn_destination.setViewVisible(!reserved)
        if (riding) {
            main_panel_stock.setViewVisible(false)
            showRide()
            startService(Intent(this, MangoOrderService::class.java))
            handler?.postDelayed(ridePoll, POLL_INTERVAL)
        } else {
            stopService(Intent(this, MangoOrderService::class.java))
        }
        if (reserved) {
            main_panel_stock.setViewVisible(false)
            val stock = orderManager.stockInDetail
            main_tv_reservation_stock.text = "已预约：${stock.number?.custom ?: ""}  ${priceText(stock)}"
            val left = orderManager.getReservation2().expires.parseGmtMillis() - (System.currentTimeMillis() + UserSession.expireTime)
            main_tv_reservation_time.startCountDown(Math.max(0L, left))
        } else {
            main_tv_reservation_time.cancelCountdown()
        }
    }

    private fun showRide() {
        val order = orderManager.getRunningOrder()
        val locked = order.lock?.isLocked == true
        // 开锁后车辆没有启动：车锁着，也没有临时锁车记录
        val notStarted = locked && order.lock?.times.orEmptyList().isEmpty()
        main_tv_ride_stock.text = "骑行中：${order.stockNo}"
        main_tv_ride_info.text = "已骑行${order.lease?.totalDuration ?: 0}分钟 · ${formatMileageCompact((order.route?.distance ?: 0).toString())}公里"
        main_tv_ride_cost.text = "当前费用${formatYuan((order.payInfo?.totalAmount ?: 0).toString())}${if (UserSession.isEnableMangoBalance()) "果币" else "元"}"
        main_tv_ride_state.setViewVisible(locked)
        main_tv_ride_state.text = if (notStarted) "车辆未启动，请点击重新启动" else "临时锁车中，计费继续"
        main_btn_ride_retry.setViewVisible(notStarted)
        main_btn_ride_lock.setViewVisible(!notStarted)
        main_btn_ride_lock.setText(if (locked) R.string.main_unlock else R.string.main_temporary_lock)
    }

    private fun lockBike() {
        showWaiting()
        orderManager.endRide(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(MSG_LOCKED)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_ERROR, reason)
            }
        })
    }

    private fun unlockBike() {
        showWaiting()
        orderManager.startRide(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(MSG_UNLOCKED)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_UNLOCK_FAILED, reason)
            }
        })
    }

    /** 临时锁车后开锁的结果；失败可重试 */
    private fun showUnlockResult(success: Boolean, reason: String) {
        val dialog = OrderCreateResultDialogFragment()
        dialog.arguments = Bundle().apply {
            putBoolean("isSuccess", success)
            putBoolean("isFree", orderManager.getRunningOrder().isFreeTrip)
            putString("reason", reason)
        }
        dialog.setDismissListener(object : OrderCreateResultDialogFragment.ClickListener {
            override fun onConfirm() {
                loadOrder()
            }

            override fun onRetry() {
                unlockBike()
            }
        })
        dialog.show(supportFragmentManager, "unlock")
        loadOrder()
    }

    private fun retryStart() {
        showWaiting()
        orderService.createOrderByNo(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(MSG_RETRIED)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_RETRY_FAILED, reason)
            }
        }, orderManager.getRunningOrder()._id)
    }

    /** 重新启动的结果：成功继续用车，失败可重试或结束用车 */
    private fun showRetryResult(error: String? = null) {
        val result = orderService.getCreateOrderResultCache()
        val success = error == null && result.startSuccess
        val dialog = OrderRetryResultDialogFragment()
        dialog.arguments = Bundle().apply {
            putBoolean("isSuccess", success)
            putBoolean("isFree", orderManager.getRunningOrder().isFreeTrip)
            putString("reason", error ?: result.error)
        }
        dialog.setDismissListener(object : OrderRetryResultDialogFragment.ResultActionListener {
            override fun onRetry() {
                if (success) loadOrder() else retryStart()
            }

            override fun onFinish() {
                showBadBike()
            }
        })
        dialog.show(supportFragmentManager, "retry")
        loadOrder()
    }

    /** 车辆故障：选原因后结束用车，本次不计费 */
    private fun showBadBike() {
        DialogUtils.showCancelUseBike(this, "车辆有问题？", "结束用车后本次行程不计费", "车辆有损坏", "车辆没电了",
                object : PayStateListener() {
                    override fun onSelected(type: Int, reason: String) {
                        val order = orderManager.getRunningOrder()
                        showWaiting()
                        orderManager.cancelUseBike(object : SessionErrorHandler() {
                            override fun onFinish() {
                                sendEmptyMessage(MSG_BAD_ORDER)
                            }

                            override fun handleError(reason: String, code: Int) {
                                sendMessage(MSG_ERROR, reason)
                            }
                        }, order._id, BodyCancelUseBike().apply {
                            stockNo = order.stockNo
                            this.reason = type
                            if (type == 4) description = reason
                        })
                    }
                })
    }

    //**********************   结束行程   ****************************************************/

    /**
     * 结束行程先看停车状态：停车区内可直接还车，区外需拍照，服务区外另收调度费
     */
    private fun checkParking() {
        finishClickHandler.recordFinishClick(object : Callback {
            override fun onFinish() {}
            override fun onError(reason: String, code: Int) {}
        }, BodyFinishClick().apply {
            order = orderManager.getRunningOrder()._id
            opAt = System.currentTimeMillis() + UserSession.expireTime
            clickType = 0
            polygon = ""
        })
        showWaiting()
        orderManager.loadReservation(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(MSG_SNAP)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_ERROR, reason)
            }
        })
    }

    private fun showParkingState() {
        val status = orderManager.finishOrderStatus
        if (status.parkingInfo?.info?.buttons.orEmptyList().isEmpty()) return
        DialogUtils.showRegionInfo(this, status, object : PayStateListener() {
            override fun onPayState(state: String) {
                when (state) {
                    "finish" -> finishRide("shutdown", 0)
                    "outofservice" -> finishRide("outofservice", 1)
                    "photo" -> showUploadPhoto()
                }
            }
        })
    }

    private fun finishRide(type: String, pageType: Int) {
        finishType = type
        finishPageType = pageType
        finishProgress = DialogUtils.showFinishOrderProgress(this, object : PayStateListener() {
            override fun onPayState(state: String) {
                finishRepository.loadFinishOrderByNo(object : SessionErrorHandler() {
                    override fun onFinish() {
                        sendEmptyMessage(MSG_FINISHED)
                    }

                    override fun handleError(reason: String, code: Int) {
                        sendMessage(MSG_FINISH_ERROR, reason)
                    }
                }, orderManager.finishOrderStatus.parkingLot, type)
            }
        })
    }

    private fun onRideFinished() {
        finishProgress?.dismiss()
        val result = finishRepository.getFinishOrderBean()
        val order = orderManager.getRunningOrder()
        finishClickHandler.confirmFinishClick(object : Callback {
            override fun onFinish() {}
            override fun onError(reason: String, code: Int) {}
        }, BodyFinishClick().apply {
            this.order = order._id
            opAt = System.currentTimeMillis() + UserSession.expireTime
            clickType = 0
            polygon = orderManager.finishOrderStatus.parkingLot
            succeed = result.succeed
            lockSuccess = result.orderFinished
            orderFinished = result.orderFinished
            error = result.error
        })
        if (!result.succeed || !result.orderFinished) {
            DialogUtils.showFinishRetry(this, result.error, { finishRide(finishType, finishPageType) })
            return
        }
        // 停车区内还车为合格停放
        if (finishPageType == 0) finishRepository.clearFinishOrderNo(order.stockNo) else finishRepository.setFinishOrderNo(order.stockNo)
        startActivity<FinishOrderActivity>("order" to result, "finishType" to finishPageType)
        loadOrder()
    }

    /**
     * 停车区外拍照还车：拍照、上传、提交照片后结束行程
     */
    private fun showUploadPhoto() {
        photoPath = ""
        uploadDialog = DialogUploadPhoto(this)
                .setStopHelpClickListener { startActivity<PhotoExampleActivityNew>() }
                .setUploadPhotoEndClickListener { startActivityForResult<OpenSelfCameraActivity>(REQUEST_PHOTO) }
                .setUploadFinishClickListener {
                    if (photoPath.isEmpty()) toast(this, "请先拍摄车辆停放照片") else uploadPhoto()
                }
                .setStopBikeArea("返回停车区还车") { }
        uploadDialog!!.show()
    }

    private fun uploadPhoto() {
        showWaiting()
        photoUploader.requestUpload(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyWaitMessage(MSG_PHOTO_UPLOADED)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_ERROR, reason)
            }
        }, photoPath)
    }

    private fun submitPhoto() {
        photoUploader.uploadPhoto(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(MSG_PHOTO_SUBMITTED)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_ERROR, reason)
            }
        }, BodyUploadPhoto().apply {
            orderId = orderManager.getRunningOrder()._id
            photos = listOf(photoUploader.getUploadUrl())
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PHOTO && resultCode == 606) {
            photoPath = data?.getStringExtra("data") ?: ""
            uploadDialog?.getUploadPhotoEnd()?.let { Glide.with(this).load(File(photoPath)).into(it) }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        PermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun getColorCompat(res: Int) = resources.getColor(res, theme)

    companion object {
        private const val MSG_REGIONS_LOADED = 0
        private const val MSG_STOCKS_LOADED = 1
        private const val MSG_USER_LOADED = 2
        private const val MSG_ERROR = 3
        private const val MSG_STOCK_LOADED = 4
        private const val MSG_ORDER_LOADED = 5
        private const val MSG_RESERVED = 6
        private const val MSG_RESERVATION_CANCELLED = 7
        private const val MSG_RANG = 8
        private const val MSG_LOCKED = 9
        private const val MSG_UNLOCKED = 10
        private const val MSG_UNLOCK_FAILED = 11
        private const val MSG_RETRIED = 12
        private const val MSG_RETRY_FAILED = 13
        private const val MSG_BAD_ORDER = 14
        private const val MSG_SNAP = 15
        private const val MSG_FINISHED = 16
        private const val MSG_FINISH_ERROR = 17
        private const val MSG_PHOTO_UPLOADED = 18
        private const val MSG_PHOTO_SUBMITTED = 19
        private const val MSG_PAID = 20
        private const val MSG_TIPS_LOADED = 21
        private const val REQUEST_PHOTO = 607
        private const val POLL_INTERVAL = 10_000L
        private const val DEFAULT_ZOOM = 16f
        private const val REGION_KEY = "polygon_region"
    }
}
