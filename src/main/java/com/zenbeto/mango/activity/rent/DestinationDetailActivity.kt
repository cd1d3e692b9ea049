/*
 * Shows either a chosen destination or a scanned bike on an AMap view, and guides the user to a
 * parking area or to unlocking the bike. The "from" extra picks the mode. In destination mode the
 * app asks the server about the spot, and when it is in service it draws parking lots and walking
 * routes. In scan mode it binds the bike's pricing and offers a chartered card paid through WeChat
 * or Alipay. Network and payment callbacks post numbered messages to the activity handler instead
 * of touching views, and onMessage acts on them. initData must set the mode and nearRegions before
 * initMap, because drawing reads both.
 */
package com.zenbeto.mango.activity.rent

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.maps.model.animation.ScaleAnimation
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.route.WalkPath
import com.amap.api.services.route.WalkRouteResult
import com.google.gson.Gson
import com.zenbeto.mango.R
import com.zenbeto.mango.activity.account.OpenLockActivity
import com.pelmebex.app.AppConstants
import com.zenbeto.mango.app.bean.WqMarker
import com.zenbeto.mango.app.bean.WqPolygon
import com.zenbeto.mango.app.bean.WqPolyline
import com.pelmebex.app.formatMileageCompact
import com.pelmebex.app.formatYuan
import com.pelmebex.app.openWebPage
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.app.BaseApp
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.orNewInstance
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.time.formatTrimmed
import com.zenbeto.mango.core.time.hideScaled
import com.zenbeto.mango.core.time.showScaled
import com.zenbeto.mango.core.service.bean.NearRegions
import com.zenbeto.mango.core.service.bean.Park
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.core.util.DisplayUtil
import com.zenbeto.mango.page.WqDialog
import com.zenbeto.mango.service.network.impl.TicketOrderService
import com.zenbeto.mango.service.network.bean.DestinationTestBean
import com.zenbeto.mango.service.network.bean.PayResult
import com.zenbeto.mango.service.network.bean.ScanStockDetail
import com.zenbeto.mango.service.network.body.BodyCancelUseBike
import com.zenbeto.mango.service.network.body.BodyCharteredEbikeCard
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.util.DialogUtils
import com.zenbeto.mango.util.MapHelper
import com.zenbeto.mango.util.PageTracker
import com.zenbeto.mango.util.PayStateListener
import com.zenbeto.mango.util.PermissionUtil
import com.zenbeto.mango.wxapi.WqPaymentActivity
import kotlinx.android.synthetic.main.activity_destination_detail.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.json.JSONArray
import java.text.MessageFormat
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.zenbeto.mango.core.app.setViewVisible

/**
 * Registers itself as the RouteSearch listener in initMode; only walking results are handled, and
 * the other route callbacks are left empty.
 */
class DestinationDetailActivity : WqUmengActivity(), RouteSearch.OnRouteSearchListener {


    /**
     * Scan-mode bike details, taken from the "scanData" extra or from scan result 200.
     */
    private var scanDetail: ScanStockDetail? = null
    /**
     * Set to the user's location when a destination is chosen. After the first walk result it is
     * replaced by the destination, so later marker-tap routes end at the destination.
     */
    private lateinit var startPoint: LatLonPoint
    /**
     * This list and the two below are created lazily by their getters. Each entry carries a type
     * string that the remove helpers and the camera listener filter on.
     */
    private var polylines: ArrayList<WqPolyline>? = null
    private var polygons: ArrayList<WqPolygon>? = null
    private var markers: ArrayList<WqMarker>? = null
    private var apiClient: TicketOrderService? = null
    private lateinit var destination: LatLng
    /**
     * Starts at 16.5 and is replaced on every finished camera move. drawNoParkingAreas reads it
     * when drawing, and it is passed to MapHelper.drawRoutePolylines.
     */
    private var zoomLevel = 16.5f
    /**
     * The last marker whose info window was built; a tap on the map hides its window.
     */
    private var selectedMarker: com.amap.api.maps.model.Marker? = null
    private lateinit var map: AMap
    private var destName: String = ""
    private lateinit var nearRegions: NearRegions
    private var scanned = false
    /**
     * Only created in initMode for status 2. searchWalkRoute dereferences it with !!, so any walk
     * search before that point throws.
     */
    private var routeSearch: RouteSearch? = null
    /**
     * Parking paths and their photos are appended in the same order, so photos[i] belongs to
     * parkingPaths[i]; drawParkingMarkers relies on that.
     */
    private var parkingPaths = ArrayList<ArrayList<LatLng>>()
    private var destinationTests = ArrayList<DestinationTestBean>()
    private var photos = ArrayList<String>()
    /**
     * Stays 0 until the first walk result has been handled; onWalkRouteSearched uses it to tell
     * the first search apart from later ones.
     */
    private var routeQueryCount = 0
    private lateinit var destinationMarker: Marker

    /**
     * Tracks whether the chartered-card row is selected, and decides whether the start button pays
     * first or unlocks straight away.
     */
    private var charteredChecked = false
    /**
     * The payment channel returned by the pay dialog; onMessage code 2 matches it against
     * Constants.PayType.WX and "alipay".
     */
    private var channel: String = ""
    /**
     * Session region id, sent as the region of a chartered-card purchase.
     */
    private var cityCode: String = ""

    /**
     * The walking-route lines currently drawn; each new routed result removes them before drawing
     * its own.
     */
    private var routePolylines = ArrayList<Polyline>()
    /**
     * Markers returned by MapHelper.drawRoutePolylines; tapping one of them starts a walk search.
     */
    private var parkingMarkers = ArrayList<com.amap.api.maps.model.Marker>()
    /**
     * From the "stockNum" extra in scan mode, and sent by cancelUse.
     */
    private var stockNo: String = ""

    override fun getLayoutId(): Int = R.layout.activity_destination_detail

    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)


    /**
     * Messages posted through this handler are delivered to onMessage.
     */
    override fun createHandler(): Handler = ActivityHandler(this)

    /**
     * Message codes: 0 and 1 are a failed or finished destination query. 2 and 3 are a
     * chartered-card charge that was created or that failed. 4 verifies a payment, and 6 and 7 are
     * the outcome of that check. 10 and 11 are a finished or failed cancel, and 14 is the Alipay
     * result. Codes 5 and 11 only toast their text.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            11 -> toast(msg.data.getString("msg").nullToEmpty())
            10 -> finish()
            0 -> {
                val msgStr = msg.data.getString("msg").nullToEmpty()
                // An empty error text is replaced with a generic server-error message.
                val message = if (msgStr.isEmpty()) "服务器开小差了！" else msgStr
                // Failure dialog: the negative button closes the screen, and the positive button
                // repeats the destination query.
                WqDialog(this).setTitle("获取目的地信息失败")
                        .setMessage(message)
                        .setNegativeButton("", View.OnClickListener {
                            finish()
                        })
                        .setPositiveButton("", View.OnClickListener {
                            fetchDestinationDetail()
                        })
            }

            1 -> {
                // In scan mode the bike panel is hidden first, so that the destination result can
                // take over the screen.
                if (scanned) {
                    ll_top.setViewVisible(false)
                    rl_page2.hideScaled()
                }

                // The status the server returned for the destination decides the layout in
                // initMode.
                val state = getApiClient().requireDestinationDetial().status
                initMode(state)
            }

            2 -> {
                when (channel) {
                    // WeChat: the charge object is serialized to JSON and handed to
                    // WqPaymentActivity under request 1096, and its outcome comes back in
                    // onActivityResult.
                    Constants.PayType.WX -> {
                        toast(getString(R.string.wait))
                        startActivityForResult(Intent(this@DestinationDetailActivity, WqPaymentActivity::class.java)
                                .putExtra("charge", Gson().toJson(getApiClient().requireTicketCharge().charge)), 1096)
                    }
                    "alipay" -> launchAlipay(getApiClient().requireTicketCharge().charge as String)
                    else -> toast(getString(R.string.recharge_unknown_channel))
                }
            }

            3 -> toast(String.format(getString(R.string.recharge_get_ticket_fail), msg.data.getString("msg").nullToEmpty()))

            4 -> {
                toast(getString(R.string.recharge_checking_result))
                // Verifies the payment by passing the ticket id of the created charge.
                submitPayment(getApiClient().requireTicketCharge().ticket.orNewInstance()._id)
            }

            5 -> toast(msg.data.getString("msg").nullToEmpty())

            6 -> {
                toast(getString(R.string.recharge_success))
                // Only a paid ticket leads to the unlock screen for this bike; otherwise the
                // check-failed message 7 is posted.
                if (getApiClient().requirePendingTicketCharge().paid) {
                    // 跳转打开锁车页面
                    startActivity<OpenLockActivity>("stock" to scanDetail.orNewInstance().stock.orNewInstance()._id)
                    finish()
                } else sendEmptyMessage(7)
            }

            7 -> toast(getString(R.string.recharge_check_fail))
            14 -> {
                // msg.obj is the map that PayTask.payV2 returned on the worker thread started in
                // launchAlipay.
                val payResult = PayResult(msg.obj as Map<String, String>)
                val resultStatus = payResult.resultStatus
                if (resultStatus == "9000") {
                    // 充值成功后，检查结果
                    sendEmptyWaitMessage(4)
                } else {
                    // 判断resultStatus 为非"9000"则代表可能支付失败
                    sendMessage(5, getString(R.string.recharge_fail))
                }
            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        // AMap's MapView needs the activity lifecycle forwarded to it; the other callbacks are
        // forwarded in onResume, onPause, onSaveInstanceState and onDestroy.
        map_view.onCreate(savedInstanceState)
        (getContentView() as TitleBackBtnCenterTvView).setCenterText("")
        hideWaiting()
        fromSource = intent.getStringExtra("from")
        cityCode = UserSession.getRegionId()

        // Scan mode never reads destination or startPoint, so those lateinit fields stay unset
        // here. initMap skips the destination marker for this reason.
        if (fromSource == "scan") {
            to_sacn.setCompoundDrawables(null, null, null, null)
            to_sacn.text = "我已知晓，开始用车"
            scanned = true
            scanDetail = intent.getSerializableExtra("scanData") as ScanStockDetail
            stockNo = intent.getStringExtra("stockNum")
        } else {
            // Destination mode starts from the user's current session location and queries the
            // server at once; the result is handled in onMessage code 1, which relies on map and
            // nearRegions set below.
            main_view_center.setViewVisible(false)
            btn_destination.setViewVisible(false)
            destination = intent.getParcelableExtra("destination")
            destName = intent.getStringExtra("name")
            startPoint = LatLonPoint(UserSession.getLatitude(), UserSession.getLongitude())
            fetchDestinationDetail()
        }

        // Required in both modes; a missing extra fails this cast.
        nearRegions = intent.getSerializableExtra("data") as NearRegions
        // Must run after scanned is set, because drawRegions and the destination-marker check both
        // read it.
        initMap()
        initListeners()
        showDispatchTip()
    }

    /**
     * Chooses the parking notice by the session region's operation pattern: paid parking shows the
     * dispatch fee, no parking shows that the bike cannot be returned outside parking areas, and
     * free parking hides the notice. Other values leave the view as laid out.
     */
    private fun showDispatchTip() {
        val opType = UserSession.regionOperationPattern
        when (opType) {
            Constants.OP_REGION_OPERATION_PATTERN.可停收费 -> {
                tv_desPatch.setViewVisible(true)
                tv_desPatch.text = "" + formatYuan(UserSession.regionDispatchCost.toString()) + ""
            }
            Constants.OP_REGION_OPERATION_PATTERN.不可停 -> {
                tv_desPatch.setViewVisible(true)
                tv_desPatch.text = "停车区外将无法还车"
            }
            Constants.OP_REGION_OPERATION_PATTERN.可停不收费 -> {
                tv_desPatch.setViewVisible(false)
            }
        }
    }

    /**
     * "scan" selects scan mode in initData; any other value selects destination mode.
     */
    private var fromSource: String = ""

    private fun initListeners() {
        btn_destination.setOnClickListener {
            // A pick returned from DestinationActivity as result 505 under request 888 is handled
            // in onActivityResult.
            startActivityForResult<DestinationActivity>(888)
            overridePendingTransition(0, 0)
        }

        // In scan mode this button goes straight to unlocking, and only when the bike has a stock
        // id. Otherwise it asks for camera permission and opens the scanner, whose result 200
        // arrives under request 888.
        to_sacn.setOnClickListener {
            if (scanned) {
                if (scanDetail.orNewInstance().stock.orNewInstance()._id.isNotEmpty()) {
                    // 跳转到开锁页面
                    startActivity<OpenLockActivity>("stock" to scanDetail.orNewInstance().stock.orNewInstance()._id)
                    finish()
                }
            } else {
                // The granted callback fires through onRequestPermissionsResult, which forwards to
                // PermissionUtil.
                PermissionUtil.requestPermissions(this, AppConstants.resultCodeB,
                        arrayOf(Manifest.permission.CAMERA), true, object : PermissionUtil.PermissionGrantedListener {
                    override fun onGranted() {
                        startActivityForResult<ScanCodeActivity>(888)
                    }
                })
            }
        }

        start.setDebouncedClickListener {
            // The price is the first chartered-card configuration's amount, or 0 when there is no
            // configuration.
            var price: Number = 0
            if (!scanDetail.orNewInstance().charteredEbikeCard.orNewInstance().config.isNullOrEmpty()) {
                price = scanDetail.orNewInstance().charteredEbikeCard.orNewInstance().config.orEmptyList()[0].amount
            }
            // With the chartered card selected, the pay dialog runs first. A charge is only
            // requested once a channel is chosen and a configuration exists.
            if (charteredChecked) {
                DialogUtils.showPayDialog(this, object : PayStateListener() {
                    override fun onPayState(state: String) {
                        super.onPayState(state)
                        this@DestinationDetailActivity.channel = state
                        if (this@DestinationDetailActivity.channel.isEmpty()) {
                            toast(getString(R.string.recharge_choose_channel))
                        } else {
                            if (scanDetail.orNewInstance().charteredEbikeCard.orNewInstance().config.orEmptyList().isNotEmpty()) {
                                requestCharteredBike(this@DestinationDetailActivity.channel, price, cityCode)
                            }
                        }
                    }
                }, false, price.formatTrimmed().toFloat())
            } else {
                // Without the chartered card, the screen unlocks directly when the bike has a
                // stock id.
                if (scanDetail.orNewInstance().stock.orNewInstance()._id.isNotEmpty()) {
                    // 跳转到开锁页面
                    startActivity<OpenLockActivity>("stock" to scanDetail.orNewInstance().stock.orNewInstance()._id)
                    finish()

                }
            }
        }

    }

    /**
     * Sends the destination as [longitude, latitude]; for example, latitude 31.2 and longitude
     * 121.5 are sent as [121.5, 31.2]. Success posts message 1 and failure posts message 0 with
     * the error text.
     */
    private fun fetchDestinationDetail() {
        showWaiting()
        val coords = JSONArray()
        coords.put(destination.longitude)
        coords.put(destination.latitude)
        getApiClient().queryDestinationByLngLat(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(1)
            }

            override fun handleError(error: String, statusCode: Int) {
                sendMessage(0, error)
            }
        }, coords)
    }

    /**
     * Switches the Alipay SDK to its production environment before every payment.
     */
    private fun launchAlipay(charge: String) {
        // 支付宝正式环境入口
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE)

        // payV2 blocks until the payment UI returns, so it runs on a new thread, and only the
        // handler message comes back to the UI.
        val payRunnable = Runnable {
            //构造PayTask 对象
            val alipay = PayTask(this)
            //调用支付接口，获取支付结果
            val result = alipay.payV2(charge, true)
            // The message is built by hand so that obj can carry the result map and the data
            // bundle can carry the "wait" flag.
            val msg = Message()
            msg.what = 14
            val bundle = Bundle()
            bundle.putBoolean("wait", true)
            msg.data = bundle
            msg.obj = result
            handler.sendMessage(msg)
        }

        Thread(payRunnable).start()
    }

    /**
     * The argument is the ticket id from the created charge. Success posts 6, which checks the
     * paid flag, and failure posts 7.
     */
    private fun submitPayment(charge: String) {
        showWaiting()
        getApiClient().queryTicketCharge(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(6)
            }

            override fun handleError(error: String, statusCode: Int) {
                sendMessage(7, error)
            }
        }, charge)
    }

    /**
     * Sends the stock number and reason code; a description is attached only for reason 3. Success
     * posts 10, which closes the screen, and failure posts 11 with the error.
     */
    private fun cancelUse(reason: Int, reasonDescription: String) {
        showWaiting()
        getApiClient().cancelUseBike(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(10)
            }

            override fun handleError(error: String, statusCode: Int) {
                sendMessage(11, error)
            }
        }, BodyCancelUseBike().apply {
            this.stockNo = this@DestinationDetailActivity.stockNo
            this.reason = reason
            if (reason == 3) this.description = reasonDescription
        })
    }

    /**
     * Creates a chartered-card charge for the chosen channel, amount and region. Success posts 2
     * to start payment, and failure posts 3.
     */
    private fun requestCharteredBike(channel: String, amount: Number, region: String) {
        showWaiting()
        getApiClient().payCharteredEbikeCard(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(2)
            }

            override fun handleError(error: String, statusCode: Int) {
                sendMessage(3, error)
            }
        }, BodyCharteredEbikeCard().apply {
            this.channel = channel
            this.amount = amount
            this.region = region
        })
    }

    /**
     * Statuses 0 and 1 mean the destination is outside the service area, and 2 means it is inside.
     * The route searcher is only created for 2, and any other status changes nothing.
     */
    private fun initMode(state: Int) {
        when (state) {
            0, 1 -> {
                tv_title.text = "目的地超出服务范围"
                state_out_service.setViewVisible(true)
                renderMode(state)
            }
            2 -> {
                routeSearch = RouteSearch(this)
                routeSearch!!.setRouteSearchListener(this)
                renderMode(state)
            }

        }
    }

    private fun renderMode(state: Int) {
        when (state) {
            0, 1 -> {
                // The camera fit runs after the panel is shown and laid out, so moveCameraToBounds
                // reads a real measured height for the bottom padding.
                rl_page1.showScaled {
                    rl_page1.post {
                        val regions = nearRegions.regions.orEmptyList().toMutableList()
                        val builder = LatLngBounds.Builder()
                        builder.include(destination)
                        for (region in regions) {
                            for (ring in region.path.orNewInstance().coordinates.orEmptyList()) {
                                for (latlng in ring) {
                                    // Each point is [longitude, latitude], so entries with fewer
                                    // than two numbers are skipped. For example, [121.5, 31.2]
                                    // becomes LatLng(31.2, 121.5).
                                    if (latlng == null || latlng.size <= 1) continue
                                    val point = LatLng(latlng[1].toDouble(), latlng[0].toDouble())
                                    builder.include(point)
                                }
                            }
                        }
                        val bounds = builder.build()
                        moveCameraToBounds(bounds)
                    }
                }
            }
            2 -> {
                destinationTests.clear()
                // 附近停车区
                for (tests in getApiClient().requireDestinationDetial().parkingLots.orNewInstance().near.orEmptyList()) {
                    parkingPaths.add(ArrayList<LatLng>().apply {
                        for (p in tests.path.orEmptyList()) {
                            add(LatLng(p[1].toDouble(), p[0].toDouble()))
                        }
                    })
                    photos.add(tests.photo)
                }
                // 最后加上远程停车区
                for (tests in getApiClient().requireDestinationDetial().parkingLots.orNewInstance().far.orEmptyList()) {
                    parkingPaths.add(ArrayList<LatLng>().apply {
                        for (p in tests.path.orEmptyList()) {
                            add(LatLng(p[1].toDouble(), p[0].toDouble()))
                        }
                    })
                    photos.add(tests.photo)
                }
                val builder = LatLngBounds.Builder()
                for (path in parkingPaths) {
                    for (latLng in path) {
                        builder.include(latLng)
                    }
                }
                val bounds = builder.build()
                // The title depends only on whether any near lot exists.
                if (getApiClient().requireDestinationDetial().parkingLots.orNewInstance().near.orEmptyList().isNotEmpty()) {
                    tv_title.text = "请在停车区（P点）还车"
                } else {
                    tv_title.text = "目的地停车区较远"
                }

                // Draws the areas, then one marker per lot, then whatever markers
                // MapHelper.drawRoutePolylines returns. Those returned markers are the ones that
                // react to taps.
                drawStopAreas(parkingPaths)
                drawParkingMarkers(parkingPaths)
                parkingMarkers.addAll(MapHelper.drawRoutePolylines(parkingPaths, map, zoomLevel))
                moveCameraToBounds(bounds)
                // The waiting indicator stays up until onWalkRouteSearched hides it.
                showWaiting()
                // 规划从起点到目的地的步行路线
                searchWalkRoute(startPoint, LatLonPoint(destination.latitude, destination.longitude))
            }
        }
    }

    private fun initMap() {
        map_view.run {
            MapHelper.setupMap(this)
        }
        map = map_view.map

        drawRegions(nearRegions.regions.orEmptyList().toMutableList())
        drawNoParkingAreas(nearRegions.prohibitedAreas.orEmptyList().toMutableList())
        drawLockMarkers(nearRegions.prohibitedAreas.orEmptyList().toMutableList())

        // Only destination mode has a destination to mark.
        if (!scanned) destinationMarker = map.addMarker(MapHelper.createStopMarkerOptions(destination, R.drawable.orderdetail_end))

        // Returning true consumes every marker tap, so info windows only open where this handler
        // calls showInfoWindow, which is for markers titled with the near-stock key.
        map.setOnMarkerClickListener { marker ->
            //这里判断点击的是不是停车区的Marker
            if (parkingMarkers.contains(marker)) {
                // Routes from the tapped marker to startPoint, which is the destination once the
                // first walk result has been handled.
                searchWalkRoute(LatLonPoint(marker.position.latitude, marker.position.longitude), startPoint)
            }

            if (marker.title.nullToEmpty() == AppConstants.markerNearStockKey) {
                marker.showInfoWindow()
            }
            true
        }

        map.setOnMapClickListener { selectedMarker?.hideInfoWindow() }

        // Custom windows come from DestinationInfoWindowAdapter, which only builds them for
        // parking-lot markers.
        map.setInfoWindowAdapter(DestinationInfoWindowAdapter())

        map.setOnCameraChangeListener(object : com.amap.api.maps.AMap.OnCameraChangeListener {
            override fun onCameraChange(p0: CameraPosition?) {

            }

            // For example, at zoom 12 both the region polygons and the padlocks are visible, at
            // zoom 10 only the regions are, and at 16.5 only the padlocks are.
            override fun onCameraChangeFinish(p0: CameraPosition?) {
                p0?.let {
                    zoomLevel = it.zoom

                    // 缩放级别小于13时显示超级区域
                    val show = zoomLevel < 13

                    for (polygon in getPolygons()) {
                        if (polygon.type == "polygon_super_region") polygon.polygon?.isVisible = show
                    }

                    for (marker in lockMarkers) {
                        marker.isVisible = zoomLevel >= 11
                    }
                }
            }
        })
    }

    /**
     * Asynchronous; every result arrives in onWalkRouteSearched, which tells the first search
     * apart from later ones by routeQueryCount.
     */
    private fun searchWalkRoute(from: LatLonPoint, to: LatLonPoint) {
        val line = RouteSearch.FromAndTo(from, to)
        val query = RouteSearch.WalkRouteQuery(line, RouteSearch.WalkDefault)
        routeSearch!!.calculateWalkRouteAsyn(query)
    }

    /**
     * Pads 100 px left and right and 50 px at the top. The bottom padding is the visible panel's
     * measured height plus 73, so a 400 px panel gives 473 and the fitted area stays above it.
     * Null bounds are ignored.
     */
    private fun moveCameraToBounds(bounds: LatLngBounds?) {
        bounds?.let {
            val map = map_view.map

            val bottom = if (rl_page2.visibility == View.VISIBLE)
                rl_page2.measuredHeight + 73
            else
                rl_page1.measuredHeight + 73

            map.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(it, 100, 100, 50, bottom))
        }
    }

    /**
     * Joins the steps into one textured line. The first step is prefixed with a segment from
     * startPoint, and the last step ends with a segment to targetPoint. A one-step path only takes
     * the last-step branch, so it gets no start segment.
     */
    private fun drawWalkPath(path: WalkPath, startPoint: LatLonPoint?, targetPoint: LatLonPoint?) {
        tryOrNull {
            val options = PolylineOptions().apply {
                zIndex(2.9f)
                width(BaseApp.getInstance().resources.getDimension(R.dimen.width_6))
                setUseTexture(true)
                setCustomTexture(BitmapDescriptorFactory.fromResource(R.drawable.polyline_3))
                path.steps.forEachIndexed { index, step ->
                    if (index < path.steps.size - 1) {
                        if (index == 0) add(MapHelper.toLatLng(startPoint!!), MapHelper.toLatLng(step.polyline.first()))
                        addAll(MapHelper.toLatLngList(step.polyline))
                    } else {
                        addAll(MapHelper.toLatLngList(step.polyline))
                        add(MapHelper.toLatLng(step.polyline.last()), MapHelper.toLatLng(targetPoint!!))
                    }
                }
            }

            // Kept in routePolylines so the next routed result can remove the line and fit the
            // camera to its points.
            routePolylines.add(map.addPolyline(options))
        }
    }




    /**
     * Replaces earlier lot markers with one marker per path, placed at its first point and
     * anchored at the bottom centre. The marker stores the matching photo in extraMsg for the info
     * window. It needs each path to be non-empty and needs at least as many photos as paths.
     */
    private fun drawParkingMarkers(paths: ArrayList<ArrayList<LatLng>>) {
        removeMarkers(arrayOf(AppConstants.markerNearStockKey))
        var index = 0
        for (path in paths) {
            getMarkers().add(WqMarker().apply {
                marker = map.addMarker(MarkerOptions()
                        .position(path[0])
                        .zIndex(3.3f)
                        .anchor(0.5f, 1f).visible(true)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.mk_stop_no_big))
                        .title(AppConstants.markerNearStockKey))
                type = AppConstants.markerNearStockKey
                id = marker!!.id
                extraMsg = HashMap<String, String>().apply {
                    this["photo"] = photos[index++]
                }

                // The marker grows from nothing to full size in 206 ms.
                val animation = ScaleAnimation(0f, 1f, 0f, 1f)
                animation.setDuration(206L)
                animation.setInterpolator(LinearInterpolator())
                marker!!.setAnimation(animation)
                marker!!.startAnimation()
            })
        }
    }

    /**
     * 绘制停车区
     * */

    private fun drawStopAreas(paths: ArrayList<ArrayList<LatLng>>) {
        // Draws each parking path twice, as a textured outline and as a translucent filled
        // polygon, and registers both with the type "detain_stop_area". polyList is reused and
        // refilled for each path.
        var polyList = ArrayList<LatLng>()
        removePolylines(arrayOf(AppConstants.lineNearParkKey))
        removePolygons(arrayOf(AppConstants.polygonNearParkKey))
        for (path in paths) {
            polyList.clear()
            polyList.addAll(path)
            getPolylines().add(WqPolyline().apply {
                polyline = map.addPolyline(PolylineOptions().apply {
                    addAll(polyList)
                    zIndex(2.2f)          //停车区外边框层级
                    visible(true)
                    width(resources.getDimension(R.dimen.pd_10))
                    setUseTexture(true)
                    setCustomTexture(BitmapDescriptorFactory.fromResource(R.drawable.polyline_park_1))
                })
                id = polyline!!.id
                this@DestinationDetailActivity.setTitle("detain_stop_area")
                type = "detain_stop_area"
            })

            getPolygons().add(WqPolygon().apply {
                polygon = map.addPolygon(PolygonOptions()
                        .addAll(polyList)
                        .zIndex(1.1f)   //停车区底部框层级
                        .visible(true)
                        .fillColor(ContextCompat.getColor(this@DestinationDetailActivity, R.color.color_50colorPrimary))
                        .strokeColor(ContextCompat.getColor(this@DestinationDetailActivity, R.color.transparent)))
                id = polygon!!.id
                this@DestinationDetailActivity.setTitle("detain_stop_area")
                type = "detain_stop_area"
            })
        }
    }

    /**
     * 获取所有标记点
     * @return List<WqMarker>
     * */
    private fun getMarkers(): MutableList<WqMarker> {
        // The getters create their lists on first use, so callers never see null.
        if (markers == null) markers = ArrayList()
        return markers!!
    }


    /**
     * 移除图形标记
     * @param markers 标记类型的集合
     * */
    private fun removeMarkers(markers: Array<String>) {
        // For each type, the matching map objects are removed from the map first and then dropped
        // from the list. A type with no matches does nothing.
        for (type in markers) {
            val targets = getMarkers().filter { it.type == type }
            for (marker in targets) marker.marker?.remove()
            getMarkers().removeAll(targets)
        }
    }

    /**
     * 移除多边形
     * @param types 多边形类型的集合
     * */
    private fun removePolygons(types: Array<String>) {
        for (type in types) {
            val targets = getPolygons().filter { it.type == type }
            for (polygon in targets) polygon.polygon?.remove()
            getPolygons().removeAll(targets)
        }
    }

    /**
     * 移除折线
     * @param types 折线类型的集合
     * */
    private fun removePolylines(types: Array<String>) {
        for (type in types) {
            val targets = getPolylines().filter { it.type == type }
            for (polyline in targets) polyline.polyline?.remove()
            getPolylines().removeAll(targets)
        }
    }

    private var lockMarkers = ArrayList<com.amap.api.maps.model.Marker>()
    /**
     * Draws each ring of every prohibited area as a grey fill plus a textured outline, both typed
     * "polyline_cant_ride". The outline's visibility depends on the zoom at draw time, which is
     * 16.5 when initMap runs, so it starts visible.
     */
    private fun drawNoParkingAreas(areas: List<Park>) {
        for (area in areas) {
            for (path in area.path.orNewInstance().coordinates.orEmptyList()) {
                val available = ArrayList<LatLng>()
                for (latlng in path) {
                    if (latlng == null || latlng.size <= 1) continue
                    val point = LatLng(latlng[1].toDouble(), latlng[0].toDouble())
                    available.add(point)
                }

                getPolygons().add(WqPolygon().apply {
                    polygon = map_view.map.addPolygon(PolygonOptions()
                            .addAll(available)
                            .zIndex(1.2f)   //不可骑行区域层级
                            .fillColor(ContextCompat.getColor(this@DestinationDetailActivity, R.color.polyline_gray_light))
                            .strokeColor(ContextCompat.getColor(this@DestinationDetailActivity, R.color.transparent)))
                    id = polygon!!.id
                    type = "polyline_cant_ride"
                })
                getPolylines().add(WqPolyline().apply {
                    polyline = map_view.map.addPolyline(PolylineOptions().apply {
                        addAll(available)
                        zIndex(2.3f)   //不可骑行区域层级
                        width(resources.getDimension(R.dimen.width_5))
                        visible(zoomLevel > 11)
                        setUseTexture(true)
                        setCustomTexture(BitmapDescriptorFactory.fromResource(R.drawable.polyline_1))
                    })
                    id = polyline!!.id
                    type = "polyline_cant_ride"
                })
            }
        }
    }
    /**
     * Places one padlock marker per extra point of each prohibited area. The camera listener later
     * shows these only at zoom 11 and above.
     */
    private fun drawLockMarkers(parks: List<Park>) {
        lockMarkers.clear()
        for (park in parks) {
            if (park.extraPoints != null) {
                for (point in park.extraPoints!!) {
                    // lngLat is [longitude, latitude], so index 1 is the latitude; it needs at
                    // least two values.
                    val latlng = LatLng(point.lngLat.orEmptyList()[1].toDouble(), point.lngLat.orEmptyList()[0].toDouble())
                    lockMarkers.add(map_view.map.addMarker(MapHelper.createStopMarkerOptions(latlng, R.drawable.marker_padlock)))
                }
            }
        }
    }
    /**
     * Fills and outlines each region ring. The fills are typed "polygon_super_region", which the
     * camera listener and the scan-mode camera fit look for. Layer order, bottom to top: the fills
     * are 1.01 for regions, 1.1 for parking and 1.2 for no-ride areas. The outlines are 2.1, 2.2
     * and 2.3, the walking route is 2.9, and the parking markers are 3.3.
     */
    private fun drawRegions(regions: List<NearRegions.Region>) {
        for (region in regions) {
            for (path in region.path.orNewInstance().coordinates.orEmptyList()) {
                val available = ArrayList<LatLng>()
                for (latlng in path) {
                    if (latlng == null || latlng.size <= 1) continue
                    val point = LatLng(latlng[1].toDouble(), latlng[0].toDouble())
                    available.add(point)
                }
                getPolygons().add(WqPolygon().apply {
                    polygon = map_view.map.addPolygon(PolygonOptions()
                            .addAll(available).zIndex(1.01f)
                            .visible(true)
                            .fillColor(ContextCompat.getColor(this@DestinationDetailActivity, R.color.polyline_blue_light))
                            .strokeColor(ContextCompat.getColor(this@DestinationDetailActivity, R.color.transparent)))
                    id = polygon!!.id
                    type = "polygon_super_region"
                })
                getPolylines().add(WqPolyline().apply {
                    polyline = map_view.map.addPolyline(PolylineOptions().apply {
                        addAll(available)
                        zIndex(2.1f)   //标记点特殊区域外边框
                        width(resources.getDimension(R.dimen.width_6))
                        visible(true)
                        setUseTexture(true)
                        setCustomTexture(BitmapDescriptorFactory.fromResource(R.drawable.polyline_2))
                    })
                    id = polyline!!.id
                    type = "polyline_super_region"
                })
            }
        }
        // Scan mode swaps the first panel for the bike panel, binds the bike and fits the camera
        // to the region polygons. It runs here because initMap is called once, after scanned is
        // set.
        if (scanned) {
            ll_top.setViewVisible(true)
            rl_page1.hideScaled {
                rl_page2.showScaled {
                    bindScanDetail(scanDetail!!)
                    val builder = LatLngBounds.Builder()
                    // 添加超级区域点
                    for (poly in getPolygons()) {
                        if (poly.type == "polygon_super_region") {
                            for (point in poly.polygon!!.points) {
                                builder.include(point)
                            }
                        }
                    }
                    moveCameraToBounds(builder.build())
                }
            }
        }
    }

    private fun bindScanDetail(scanDetail: ScanStockDetail) {


        // The flags below set which pricing rows and labels are shown.
        val isCard = scanDetail.isFreeRideCard
        val isOpenCompleted = scanDetail.charteredEbikeCard.orNewInstance().hasCard
        val isFree = scanDetail.stock.orNewInstance().isFree
        val isRedPacket = scanDetail.stock.orNewInstance().isRedPacket
        val price = scanDetail.stock.orNewInstance().price.orNewInstance()
        val priceTrans = scanDetail.stock.orNewInstance().priceTrans.orNewInstance()
        val chanter = scanDetail.charteredEbikeCard.orNewInstance()
        val discountRateTrans = scanDetail.stock.orNewInstance().discountRateTrans


        with(tv_instr) {
            // Underlined because these labels act as links that open pages or dialogs.
            paint.flags = Paint.UNDERLINE_TEXT_FLAG
            paint.isAntiAlias = true
        }
        tv_chartered_bike.apply {
            paint.flags = Paint.UNDERLINE_TEXT_FLAG
            paint.isAntiAlias = true
        }
        // Free-card and free bikes hide the normal-ride row and clear the chartered selection.
        if (isCard || isFree) {
            rl_ride_bike.setViewVisible(false)
            check_chartered_bike.isChecked = false
        }
        // Without a chartered configuration, neither the chartered row nor the normal-ride check
        // can be offered.
        if (!(chanter.config != null && !chanter.config!!.isEmpty())) {
            rl_chartered_bike.setViewVisible(false)
            check_instr.setViewVisible(false)
        }

        car_type.setViewVisible(true)
        // The badge follows the first matching case: owned chartered card, free-ride card, free
        // bike, red packet, new-user offer, then discount. With none of these it is hidden, and
        // the normal ride is preselected.
        if (isOpenCompleted) {
            car_type.text = ""
            rl_chartered_bike.setViewVisible(false)
            rl_ride_bike.setViewVisible(false)
        } else if (isCard) {
            car_type.text = ""
        } else if (isFree) {
            car_type.text = ""
        } else if (isRedPacket) {
            car_type.text = ""
        } else if (UserSession.isNewUserFree) {
            car_type.text = ""
        } else if (!discountRateTrans.isNullOrEmpty()) {
            car_type.text = discountRateTrans + ""
            check_chartered_bike.isChecked = false
            check_instr.isChecked = true
        } else {
            car_type.setViewVisible(false)
            check_chartered_bike.isChecked = false
            check_instr.isChecked = true
        }


        // Pattern 1 shows the nearest region's dispatch fee, pattern 2 asks the user to check the
        // service area, and any other pattern clears the text.
        when (nearRegions.nearestRegion.orNewInstance().operationPattern) {
            1 -> {
                tv_title2.text = "${formatYuan(nearRegions.nearestRegion.orNewInstance().dispatchCost.toString())}"
            }
            2 -> {
                tv_title2.text = "请查看目的地是否在服务范围内"
            }
            else -> {
                tv_title2.text = ""
            }
        }


        tv_chartered_bike.setDebouncedClickListener {
            openWebPage(this, "", AppConstants.charteredCarUrl)
        }
        iv_chartered_bike.setDebouncedClickListener {
            openWebPage(this, "", AppConstants.charteredCarUrl)
        }
        // Free and red-packet bikes open their rule pages. Other bikes show a price dialog, except
        // for new users with a free first ride.
        tv_instr.setDebouncedClickListener {
            if (isFree) {
                openWebPage(this@DestinationDetailActivity, "", AppConstants.freeRideBikeUrl)
            } else if (isRedPacket) {
                openWebPage(this@DestinationDetailActivity, "", AppConstants.redPacketBikeUrl)
            } else {
                if (!UserSession.isNewUserFree) {
                    val dialog = AlertDialog.Builder(this@DestinationDetailActivity, R.style.ShareDialogAnim).create()
                    with(dialog) {
                        // The dialog is shown before its window is configured, so the window
                        // exists when its width is set to full screen width and its content view
                        // is set.
                        show()
                        setCancelable(false)
                        with(window!!) {
                            decorView.setPadding(0, 0, 0, 0)
                            val params = attributes
                            params.width = ViewGroup.LayoutParams.MATCH_PARENT
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                            this.attributes = params
                            setContentView(R.layout.dialog_invoicing)
                            setWindowAnimations(R.style.ShareDialogAnim)
                            findViewById<ImageView>(R.id.close).setDebouncedClickListener { dismiss() }
                            findViewById<TextView>(R.id.title).text = "" + UserSession.regionCity.replace("", "")
                            if (UserSession.isEnableMangoBalance()) {
                                // When there is no mileage charge, the text uses time cost per
                                // base unit; for example, a timeUnit of 0.5 and a baseTimeUnit of
                                // 10 give formatYuan("5.0"). Otherwise it shows the mileage and
                                // time rates through the price string resource.
                                findViewById<TextView>(R.id.content1).text = if (priceTrans.mileageUnit.toInt() == 0) {
                                    "每" + price.baseTimeUnit + "" +
                                            formatYuan((priceTrans.timeUnit.toDouble() * price.baseTimeUnit.toInt()).toString()) + "" +
                                            price.baseTimeUnit + "" + price.baseTimeUnit + "" +
                                            formatYuan(price.floorCost.toString()) + ""
                                } else {
                                    "里程费 + 时间费\n" +
                                            MessageFormat.format(getString(R.string.main_price_d_gb),
                                                    formatYuan(priceTrans.mileageUnit.toString()),
                                                    formatYuan(priceTrans.timeUnit.toString())) +
                                            "\n" + "" + formatYuan(price.floorCost.toString()) + ""
                                }
                            } else {
                                findViewById<TextView>(R.id.content1).text = if (priceTrans.mileageUnit.toInt() == 0) {
                                    "每" + price.baseTimeUnit + "" +
                                            formatYuan((priceTrans.timeUnit.toDouble() * price.baseTimeUnit.toInt()).toString()) + "" +
                                            price.baseTimeUnit + "" + price.baseTimeUnit + "" +
                                            formatYuan(price.floorCost.toString()) + "元"
                                } else {
                                    "里程费 + 时间费\n" +
                                            MessageFormat.format(getString(R.string.main_price_d),
                                                    formatYuan(priceTrans.mileageUnit.toString()),
                                                    formatYuan(priceTrans.timeUnit.toString())) +
                                            "\n" + "" + formatYuan(price.floorCost.toString()) + "元"
                                }
                            }
                        }
                    }
                }
            }
        }
        // The label always describes the first chartered configuration.
        if (chanter.config != null && !chanter.config!!.isEmpty()) tv_chartered_bike.text = "" + chanter.config.orEmptyList()[0].validDuration + "" + formatYuan(chanter.config.orEmptyList()[0].amount.toString()) + "元"
        // Selecting the chartered row unchecks the normal ride. Deselecting it leaves both
        // unchecked.
        rl_chartered_bike.setDebouncedClickListener {
            with(check_chartered_bike) {
                if (!isChecked) {
                    check_chartered_bike.isChecked = true
                    check_instr.isChecked = false
                    charteredChecked = true
                } else {
                    check_chartered_bike.isChecked = false
                    charteredChecked = false
                }
            }
        }
        // Any tap on the normal-ride row turns the chartered selection off.
        rl_ride_bike.setDebouncedClickListener {
            with(check_instr) {
                if (!isChecked) {
                    check_chartered_bike.isChecked = false
                    check_instr.isChecked = true
                } else {
                    check_instr.isChecked = false
                }
            }
            charteredChecked = false
        }

        val battery = scanDetail.stock.orNewInstance().battery.orNewInstance()
        battery_meter.text = "" + formatMileageCompact(battery.mileage.toString()) + ""
        val batteryLevel = scanDetail.stock.orNewInstance().battery.orNewInstance().batteryLevel.toInt()
        var iconResId = R.drawable.icon_battery_lv4
        // Levels 0 to 3 have their own icons, and every other value shows the full-battery icon.
        when (batteryLevel) {
            0 -> iconResId = R.drawable.icon_battery_lv0
            1 -> iconResId = R.drawable.icon_battery_lv1
            2 -> iconResId = R.drawable.icon_battery_lv2
            3 -> iconResId = R.drawable.icon_battery_lv3
        }
        with(battery_meter) {
            val size = DisplayUtil.dpToPx(context, 13f)
            // setCompoundDrawables draws using the drawable's own bounds, so they are set to a 13
            // dp square first.
            setCompoundDrawables(null, null, ContextCompat.getDrawable(context, iconResId)!!.apply { setBounds(0, 0, size, size) }, null)
        }

        val des = tv_instr
        // Chooses the first match among free bike, red packet and new-user offer; otherwise it
        // builds the price text.
        val description: CharSequence = if (isFree) Html.fromHtml("" + scanDetail.freeTripTimes + "内享受免单优惠，超出后正常计费") else if (isRedPacket) resources.getString(R.string.main_red_packet_bike_description) else if (UserSession.isNewUserFree) "新用户首单免费" else {

            if (priceTrans.mileageUnit.toInt() == 0) {
                "" + price.baseTimeUnit + "" + formatYuan((priceTrans.timeUnit.toDouble() * price.baseTimeUnit.toInt()).toString()) + "" + formatYuan(price.floorCost.toString()) + ""
            } else {
                // With insurance enabled, the floor cost includes it; for example, a floor of 2
                // plus insurance of 1 shows 3. Both are converted with toLong before adding.
                val floorCost = if (price.enableInsurance) (price.floorCost.toLong() + price.insurance.toLong()).toString() else price.floorCost.toString()
                "${(MessageFormat.format(getString(if (UserSession.isEnableMangoBalance()) R.string.main_price_a_gb else R.string.main_price_a), formatYuan(priceTrans.timeUnit.toString()), formatYuan(priceTrans.mileageUnit.toString())))}" +
                        "${if (discountRateTrans.isNullOrEmpty()) " " + (MessageFormat.format(getString(if (UserSession.isEnableMangoBalance()) R.string.main_price_b_gb else R.string.main_price_b), formatYuan(floorCost))) else "" + discountRateTrans + "）" + (MessageFormat.format(getString(if (UserSession.isEnableMangoBalance()) R.string.main_price_b_gb else R.string.main_price_b), formatYuan(floorCost)))}"
            }
        }
        des.text = description
    }


    private fun getPolygons(): MutableList<WqPolygon> {
        if (polygons == null) polygons = ArrayList()
        return polygons!!
    }

    private fun getPolylines(): MutableList<WqPolyline> {
        if (polylines == null) polylines = ArrayList()
        return polylines!!
    }

    private fun getDestinationTests(): MutableList<DestinationTestBean> {
        return destinationTests
    }

    /**
     * One service instance is created on first use and reused; its stored responses are read back
     * by onMessage and renderMode.
     */
    private fun getApiClient(): TicketOrderService {
        if (apiClient == null) apiClient = TicketOrderService()
        return apiClient!!
    }

    override fun onDestroy() {
        super.onDestroy()
        map_view.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        map_view.onResume()
    }

    override fun onPause() {
        super.onPause()
        map_view.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        map_view.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without data are ignored.
        if (resultCode != RESULT_CANCELED && data != null) {

            // Only request 1096 with result 1097 is read as a WeChat payment outcome. A 1096 with
            // any other result code falls through to the final toast.
            if (requestCode == 1096 && resultCode == 1097) {
                val result = data.getExtras().getString("pay_result")
                val `val` = data.getExtras().getString("error_msg")

                if (result == "success") sendEmptyWaitMessage(4)
                else {
                    // 支付中断提示失败
                    sendMessage(5, `val`)
                }
            } else if (requestCode == 888) {
                when (resultCode) {
                    // A destination picked in DestinationActivity restarts destination mode: a
                    // marker is added, the start point is reset to the user's location and the
                    // server is queried again.
                    505 -> {
                        main_view_center.setViewVisible(false)
                        btn_destination.setViewVisible(false)


                        destination = data.getParcelableExtra("destination")

                        destinationMarker = map.addMarker(MapHelper.createStopMarkerOptions(destination, R.drawable.orderdetail_end))
                        destName = data.getStringExtra("name")
                        startPoint = LatLonPoint(UserSession.getLatitude(), UserSession.getLongitude())
                        fetchDestinationDetail()
                    }
                    // A scan result switches to scan mode. The bike is bound after the panel is
                    // shown and laid out.
                    200 -> {
                        scanned = true
                        scanDetail = data.getSerializableExtra("data") as ScanStockDetail
                        ll_top.setViewVisible(true)
                        rl_page1.hideScaled {
                            rl_page2.showScaled {
                                rl_page2.post {
                                    bindScanDetail(scanDetail!!)
                                }
                            }
                        }
                    }
                }
            } else {
                toast(getString(R.string.recharge_may_has_problem))
            }
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // PermissionUtil must see the result first so that its granted listener can start the
        // scanner.
        PermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onBackPressed() {
        PageTracker.onBack()
        super.onBackPressed()
    }

    override fun onBusRouteSearched(p0: BusRouteResult?, p1: Int) {
    }

    override fun onDriveRouteSearched(p0: DriveRouteResult?, p1: Int) {
    }

    private var walkDistance = 0.0

    /**
     * The error code is ignored apart from success, and the waiting indicator is hidden either
     * way.
     */
    override fun onWalkRouteSearched(walkResult: WalkRouteResult?, errorCode: Int) {
        hideWaiting()
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            if (walkResult != null && walkResult.paths != null && walkResult.paths.size > 0) {
                // The distance is summed over every step of every returned path; for example,
                // steps of 120 m and 35.6 m give 155.6, which the info window shows as 156.
                walkDistance = 0.0
                for (path in walkResult.paths) {
                    for (step in path.steps) {
                        step.duration
                        walkDistance += step.distance.toDouble()
                    }
                }

                // Results after the first replace the drawn walking route and fit the camera to
                // it.
                if (routeQueryCount != 0) {
                    // 从停车区绘制步行线路到目标
                    for (polyline in routePolylines) {
                        polyline.remove()
                    }
                    routePolylines.clear()

                    drawWalkPath(walkResult.paths[0], walkResult.startPos, walkResult.targetPos)
                    val builder = LatLngBounds.Builder()
                    for (polyline in routePolylines) {
                        polyline.points.forEach { builder.include(it) }
                    }

                    moveCameraToBounds(builder.build())
                } else {
                    // The first result, from the user to the destination, is not drawn. It shows
                    // the panel, makes the destination the new start point, and searches from the
                    // first parking lot's first point to the destination.
                    routeQueryCount++
                    rl_page1.showScaled()
                    dest_name.text = destName
                    startPoint = LatLonPoint(destination.latitude, destination.longitude)

                    // 第一个停车区的起始位置
                    val targetPoint = LatLonPoint(parkingPaths[0][0].latitude, parkingPaths[0][0].longitude)
                    // 开始查询第一段步行路径
                    searchWalkRoute(targetPoint, startPoint)
                }
            }
        }
    }

    override fun onRideRouteSearched(result: RideRouteResult?, p1: Int) {}


    /**
     * Builds info windows only for parking-lot markers, using the photo stored with the matching
     * WqMarker.
     */
    inner class DestinationInfoWindowAdapter : AMap.InfoWindowAdapter {
        override fun getInfoContents(p0: Marker?): View? {
            return null
        }

        override fun getInfoWindow(marker: Marker?): View? {
            marker?.let {
                if (it.title == null)
                    return null
                // Remembered so that a tap on the map can close this window.
                selectedMarker = it
                if (it.title == AppConstants.markerNearStockKey) {
                    // Finds the marker data by map id; without a match the marker gets no custom
                    // window.
                    val list = getMarkers().filter { m -> m.id == it.id }
                    if (list.isEmpty())
                        return null
                    val view = layoutInflater.inflate(R.layout.layout_destination_stop_photo, null, false)
                    val photo = list[0].extraMsg?.get("photo")
                    val ll = view.findViewById<View>(R.id.ll_photo) as LinearLayout
                    val ivPhoto = view.findViewById<View>(R.id.iv_stop_photo) as ImageView
                    val tv = view.findViewById<View>(R.id.tv_distance) as TextView
                    val tvNoPhoto = view.findViewById<View>(R.id.tv_no_photo) as TextView
                    // Without a photo the window shows a no-photo text instead of the image and
                    // distance.
                    if (photo == null || photo.isEmpty()) {
                        setViewVisible(ll, false)
                        setViewVisible(tvNoPhoto, true)
                    } else {
                        setViewVisible(ll, true)
                        setViewVisible(tvNoPhoto, false)
                        Glide.with(this@DestinationDetailActivity).load(photo).into(ivPhoto)
                        // The distance is the total from the most recent walk result, not
                        // necessarily one measured to this marker.
                        tv.text = "距离约" + String.format("%.0f", walkDistance) + "米"
                    }
                    ivPhoto.setOnClickListener(PhotoClickListener(photo, list))
                    return view
                }
            }
            return null
        }

        /**
         * Opens an enlarged photo dialog when a photo URL exists; taps without a URL do nothing.
         */
        inner class PhotoClickListener(private val url: String?, private val list: List<WqMarker>) : View.OnClickListener {
            override fun onClick(v: View?) {
                if (url != null)
                    DialogUtils.instance.showScalePhotoDialog(url, this@DestinationDetailActivity)
            }
        }
    }

    /**
     * Wraps a dialog so that it can be passed as a no-argument function that dismisses it.
     */
    private class DismissDialogAction(private val dialog: AlertDialog) : () -> Unit {
        override fun invoke() {
            dialog.dismiss()
        }
    }
}
