/*
 * Shows one finished trip: it reads the order id from the launching URI's "orderId" query
 * parameter, loads the detail, then fills in the cost views and draws the ridden route on an AMap
 * view. Network callbacks never touch views directly; they post numbered messages that onMessage
 * handles on the activity's handler (2 loaded, 3 load failed, 4 shared, plus 0 and 1 for rating
 * results). Sharing starts at the title bar's right button and goes through ShareDialog, showShare
 * and the Umeng listener, which then reports the share back through shareOrder. Both network
 * services are created lazily and closed in onDestroy.
 */
package com.zenbeto.mango.activity.order

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.zenbeto.mango.R
import com.pelmebex.app.formatMileage
import com.pelmebex.app.formatYuan
import com.zenbeto.mango.component.location.LocationHelper
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.bean.Location
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.page.ShareDialog
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.OrderDetailApi
import com.zenbeto.mango.service.network.api.ShareApi
import com.zenbeto.mango.service.network.bean.Lease
import com.zenbeto.mango.service.network.bean.Order
import com.zenbeto.mango.service.network.bean.OrderDetail
import com.zenbeto.mango.service.network.bean.PayInfo
import com.zenbeto.mango.service.network.bean.Price
import com.zenbeto.mango.service.network.bean.Route
import com.zenbeto.mango.service.network.body.BodyShareOrder
import com.zenbeto.mango.service.network.impl.InviteRepository
import com.zenbeto.mango.service.network.impl.OrderDetailLoader
import java.io.File

class OrderDetailActivity : WqUmengActivity() {

    /**
     * Created on first use by getDetailService() and kept so that onMessage can read the
     * orderDetail the loader filled in; onDestroy closes it and sets it back to null.
     */
    private var detailService: OrderDetailApi? = null
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null
    private var orderId = ""
    /**
     * Points of the drawn polyline, in map order. drawRoute appends to it each time it runs, and
     * nothing in this class clears it.
     */
    private val routePoints = ArrayList<LatLng>()

    private var shareService: ShareApi? = null
    private var shareText = ""
    /**
     * The order matters: showShare indexes this array with the dialog's target, and the listener's
     * onResult maps each platform back to the same index (WEIXIN 0 through QZONE 3) as the share
     * channel.
     */
    private val sharePlatforms: Array<SHARE_MEDIA> = arrayOf(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
    /**
     * Built once by initShareListener() and passed to every ShareAction, so initData must run
     * before the first share.
     */
    private var shareListener: UMShareListener? = null

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvRightTvView(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_order_detail
    }

    override fun createHandler(): ActivityHandler<OrderDetailActivity> {
        return ActivityHandler(this)
    }

    /**
     * Message codes: 0 and 1 are rating results, 2 means the detail loaded, 3 means loading
     * failed, and 4 means the share was recorded. Error text is read from the "msg" key of the
     * message data.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {

                // 评价成功
                toast(this, "感谢您的评价")

                showPage()
                // Rebinds only the text and cost views from the detail already held by the loader;
                // the route is not redrawn here.
                bindOrderDetail(getDetailService().orderDetail)
            }
            1 -> {

                // 评价失败
                toast(this, "评价失败，${msg.data.getString("msg").extractCode()}")

            }
            2 -> {

                // 展示最新详情
                showPage()
                // The views are bound before the route is drawn, and both read the same
                // orderDetail held by the detail service.
                bindOrderDetail(getDetailService().orderDetail)
                drawRoute(getDetailService().orderDetail)

            }
            3 -> {

                // 获取详情失败
                showError()
                setErrorText("获取行程信息失败，${msg.data.getString("msg").extractCode()}")
                // Retry uses the orderId field stored in initData and goes through the same path
                // again, so a later success still arrives as message 2.
                setErrorClickListener(View.OnClickListener {

                    showLoading()
                    requestOrderDetail(orderId)

                })

            }
            4 -> {

                // 分享成功
                toast(this, "分享成功")
            }
        }
    }

    /**
     * The title view must be configured first because the share button's dialog gives the target
     * index that showShare uses against sharePlatforms.
     */
    override fun initData(bundle: Bundle?) {
        val view = contentView as TitleBackBtnCenterTvRightTvView
        view.setCenterText("行程详情")
                .setRightText("分享")
                .setRightClickListener(View.OnClickListener { ShareDialog(this, object: ShareDialog.ShareListener {
                    override fun onShareTargetSelected(target: Int) {
                        showShare(target)
                    }
                }).show() })

        // A missing URI or query parameter makes this block fail, which leaves orderId as the
        // empty string that the check below treats as "no order".
        tryOrNull {

            orderId = intent.data.getQueryParameter("orderId").extractCode()
        }

        if (orderId.isNotEmpty()) {

            showLoading()
            requestOrderDetail(orderId)
        }
        else {

            // No retry listener is set on this path because there is no id to request again.
            showError()
            setErrorText("获取失败，请重试")
        }

        val mapView = findViewById<TextureMapView>(R.id.order_detail_map)
        // The map view has to receive onCreate before configureMap reads mapView.map and before
        // drawRoute adds overlays.
        mapView.onCreate(bundle)
        configureMap()
        bindClickListeners()
        initShareListener()
    }

    // ---------- 地图 ----------

    private fun configureMap() {
        val mapView = findViewById<TextureMapView>(R.id.order_detail_map)
        val map = mapView.map//获取amap对象

        //设置中心点
        val target = currentLatLng()
        // The camera starts at the last known location, or at currentLatLng's fixed fallback, at
        // zoom 15.5 until zoomToRoute moves it once the route arrives.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 15.5f))

        val ui = map.uiSettings
        ui.isMyLocationButtonEnabled = false //隐藏默认的定位按钮
        ui.isRotateGesturesEnabled = false //禁止旋转
        ui.isZoomControlsEnabled = false // 隐藏缩放控制视图
        ui.isTiltGesturesEnabled = false // 禁止倾斜变化手势
        ui.isCompassEnabled = false

        map.isMyLocationEnabled = false //关闭定位图层

        //设置自定义地图样式
        map.setCustomMapStylePath(Environment.getExternalStorageDirectory().toString() + File.separator + AppConfig.cacheFileName + File.separator + "style.data")
        // The style file is read from a path under external storage built from
        // AppConfig.cacheFileName; custom styling is switched on only after the path is set.
        map.setMapCustomEnable(true)
    }

    /**
     * Expects at least one point; drawRoute guarantees this by adding start and end when no path
     * points were parsed.
     */
    private fun zoomToRoute(routePoints: List<LatLng>) {

        // 缩放到轨迹点
        val centerPoint = LatLng((routePoints[0].latitude + routePoints[routePoints.size - 1].latitude) / 2, (routePoints[0].longitude + routePoints[routePoints.size - 1].longitude) / 2)
        val latLngBoundsBuilder = LatLngBounds.Builder()
        routePoints.forEach {

            latLngBoundsBuilder.include(it)
        }

        // Two corners 0.0003 degrees either side of the midpoint of the first and last points give
        // the bounds some size even when every point is the same. For example, with endpoints
        // (30.0, 120.0) and (30.0, 120.0), the bounds still span (29.9997, 119.9997) to (30.0003,
        // 120.0003).
        latLngBoundsBuilder.include(LatLng(centerPoint.latitude + 0.0003, centerPoint.longitude + 0.0003))
        latLngBoundsBuilder.include(LatLng(centerPoint.latitude - 0.0003, centerPoint.longitude - 0.0003))

        val bounds = latLngBoundsBuilder.build()
        val mapView = findViewById<TextureMapView>(R.id.order_detail_map)
        // The padding is in pixels: 50 on two sides and 100 on the other two, keeping the markers
        // clear of the view edges.
        mapView.map.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(bounds, 50, 50, 100, 100))
    }

    override fun onDestroy() {
        findViewById<TextureMapView>(R.id.order_detail_map).onDestroy()
        super.onDestroy()

        // getDetailService() creates a loader if none exists yet, so a service is always handed to
        // closeFields before the field is cleared.
        NetworkUtils.closeFields(getDetailService())
        detailService = null

        NetworkUtils.closeFields(getShareService())
        shareService = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results from the platform apps to the Umeng SDK so that it can call
        // shareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    /**
     * 请求分享行程
     */
    private fun shareOrder(orderId: String, target: Int) {

        // The waiting state is followed by message 4 on success. On failure the handler posts
        // message 5 with the error text.
        showWaiting()
        getShareService().shareOrder(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(4)
            }

            override fun handleError(msg: String, status: Int) {
                sendMessage(5, msg)
            }
        }, orderId, BodyShareOrder().apply {
            this.channel = target
        })
    }

    private fun initShareListener() {
        if (shareListener == null) {
            shareListener = object : UMShareListener {
                override fun onResult(platform: SHARE_MEDIA) {
                    // The id comes from the loaded detail, not from the orderId field; before the
                    // detail loads, the reflected default Order gives its default _id.
                    val orderId = (getDetailService().orderDetail.order ?: Order::class.java.newInstance())._id.extractCode()
                    // The channel numbers match the positions in sharePlatforms; any other
                    // platform is sent as 4.
                    val target = when (platform) {

                        SHARE_MEDIA.WEIXIN -> 0;
                        SHARE_MEDIA.WEIXIN_CIRCLE -> 1
                        SHARE_MEDIA.QQ -> 2
                        SHARE_MEDIA.QZONE -> 3
                        else -> 4
                    }

                    shareOrder(orderId, target)
                }

                override fun onCancel(platform: SHARE_MEDIA) {

                    toast(this@OrderDetailActivity, "分享取消")
                }

                override fun onError(platform: SHARE_MEDIA, t: Throwable) {

                    toast(this@OrderDetailActivity, "分享失败")
                }

                override fun onStart(platform: SHARE_MEDIA?) {
                }
            }
        }
    }

    /**
     * 分享到所选平台
     */
    private fun showShare(target: Int) {
        // Index 1 is WEIXIN_CIRCLE, which gets the slogan as its title and no description. The
        // other platforms get the short title with the slogan as description. Targets outside 0..3
        // throw when indexing the array.
        if (target == 1) {
            ShareAction(this)
                    .setPlatform(sharePlatforms[target])
                    .setCallback(shareListener)
                    .withText(shareText)
                    .withMedia(UMWeb(AppConfig.qqStoreUrl).apply {
                        this.title = "我在骑示例出行，快来试试吧！"
                        this.setThumb(UMImage(this@OrderDetailActivity, R.drawable.logo_new))
                    })
                    .share()
        }
        else {

            ShareAction(this)
                    .setPlatform(sharePlatforms[target])
                    .setCallback(shareListener)
                    .withText(shareText)
                    .withMedia(UMWeb(AppConfig.qqStoreUrl).apply {
                        this.title = "示例出行"
                        this.setThumb(UMImage(this@OrderDetailActivity, R.drawable.logo_new))
                        this.description = "我在骑示例出行，快来试试吧！"
                    })
                    .share()
        }
    }

    // ---------- 点击事件 ----------

    private fun bindClickListeners() {
        // 查看明细
        findViewById<LinearLayout>(R.id.order_detail_rel_money_container).setOnClickListener {

            // Falls back to a reflected empty Order so the page still opens before the detail has
            // loaded, using that default's _id.
            openPage(this, "CostDetailActivity?orderId=${(getDetailService().orderDetail.order ?: Order::class.java.newInstance())._id}")
        }

        // 更多问题
        findViewById<LinearLayout>(R.id.order_detail_lin_more_question).setOnClickListener {

            val order = getDetailService().orderDetail.order ?: Order::class.java.newInstance()
            val orderId = order._id.extractCode()

            // Passes the vehicle number, stock id and order id, plus the fixed order-problem
            // work-order type from Constants.
            openPage(this, "WorkOrderCreateActivity?stockNumber=${order.stockNo.extractCode()}&stockId=${order.stock.extractCode()}&orderId=$orderId&type=${Constants.OP_WORK_ORDER_TYPE_MAP.订单问题}")
        }
    }

    /**
     * 请求该页面所需的所有信息
     */
    private fun requestOrderDetail(orderId: String) {

        // The callback runs off the view path, so it only posts message 2 on success or 3 with the
        // error text; onMessage does the UI work.
        getDetailService().loadOrderDetail(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(2)
            }

            override fun handleError(msg: String, status: Int) {
                sendMessage(3, msg)
            }
        }, orderId)
    }

    // ---------- 绘制订单详情 ----------

    private fun currentLatLng(): LatLng {

        // Used both for the initial camera and as the default start and end in drawRoute. Without
        // a last location it returns a fixed coordinate.
        return if (LocationHelper.getLastLocation() == null) {

            LatLng(39.908692, 116.397477)
        }
        else {

            LatLng(LocationHelper.getLastLocation().latitude, LocationHelper.getLastLocation().longitude)
        }
    }

    /**
     * Every nested bean that can be null is replaced with a reflected default instance, so missing
     * fields show default values instead of failing. The checks run in this order: free trip, free
     * ride card, commuting card, then the regular priced case.
     */
    private fun bindOrderDetail(orderDetail: OrderDetail) {

        // Only swaps the cost label string; the amount below is formatted with formatYuan either
        // way.
        if (UserSession.instance.isEnableMangoBalance) {

            findViewById<TextView>(R.id.cf).text = getString(R.string.order_detail_cost_gb)
        }

        // 订单详情
        val order = orderDetail.order ?: Order::class.java.newInstance()
        // Distance and duration are shown as received: distance goes through formatMileage and
        // duration is printed raw.
        findViewById<TextView>(R.id.order_detail_tv_number).text = order.stockNo.extractCode()
        findViewById<TextView>(R.id.order_detail_tv_distance).text = formatMileage((order.route ?: Route::class.java.newInstance()).distance.toString())
        findViewById<TextView>(R.id.order_detail_tv_time).text = (order.lease ?: Lease::class.java.newInstance()).totalDuration.toString()

        // money
        if (order.isFreeTrip) {

            findViewById<TextView>(R.id.order_detail_tv_money).visibility = View.VISIBLE
            findViewById<TextView>(R.id.order_detail_tv_free).visibility = View.GONE
            // A free trip is the one case that disables the cost container, so its click-through
            // to the cost detail page is off.
            findViewById<LinearLayout>(R.id.order_detail_rel_money_container).isEnabled = false
            findViewById<LinearLayout>(R.id.order_detail_lin_discount).visibility = View.GONE
            // With a zero total, the label replaces the amount and the currency cap is hidden.
            // Otherwise the amount is shown with the cap. The arrow's visibility is set the
            // opposite way to the cap's.
            if ((order.payInfo ?: PayInfo::class.java.newInstance()).totalAmount==0) {
                findViewById<LinearLayout>(R.id.order_detail_lin_money_cap).visibility = View.GONE
                findViewById<TextView>(R.id.order_detail_tv_money).text = getString(R.string.str_order_free)
                findViewById<ImageView>(R.id.iv_arrow).visibility = View.VISIBLE
            }else{
                findViewById<LinearLayout>(R.id.order_detail_lin_money_cap).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_arrow).visibility = View.GONE
                findViewById<TextView>(R.id.order_detail_tv_money).text = formatYuan((order.payInfo ?: PayInfo::class.java.newInstance()).totalAmount.toString())
            }
        }
        else if (order.isFreeRideCard){
            // Same layout rules as the free-trip branch, but the cost container stays clickable
            // and the zero-total label is the ride-card string.
            findViewById<TextView>(R.id.order_detail_tv_money).visibility = View.VISIBLE
            findViewById<TextView>(R.id.order_detail_tv_free).visibility = View.GONE
            findViewById<LinearLayout>(R.id.order_detail_rel_money_container).isEnabled = true
            findViewById<LinearLayout>(R.id.order_detail_lin_discount).visibility = View.GONE
            if ((order.payInfo ?: PayInfo::class.java.newInstance()).totalAmount==0) {
                findViewById<LinearLayout>(R.id.order_detail_lin_money_cap).visibility = View.GONE
                findViewById<TextView>(R.id.order_detail_tv_money).text = getString(R.string.str_free_ride_card)
                findViewById<ImageView>(R.id.iv_arrow).visibility = View.VISIBLE
            }else{
                findViewById<LinearLayout>(R.id.order_detail_lin_money_cap).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_arrow).visibility = View.GONE
                findViewById<TextView>(R.id.order_detail_tv_money).text = formatYuan((order.payInfo ?: PayInfo::class.java.newInstance()).totalAmount.toString())
            }
        }
        else if (order.isCommutingCardOrder){
            // Same as the ride-card branch except that the zero-total label is the commuting-card
            // string.
            findViewById<TextView>(R.id.order_detail_tv_money).visibility = View.VISIBLE
            findViewById<TextView>(R.id.order_detail_tv_free).visibility = View.GONE
            findViewById<LinearLayout>(R.id.order_detail_rel_money_container).isEnabled = true
            findViewById<LinearLayout>(R.id.order_detail_lin_discount).visibility = View.GONE
            if ((order.payInfo ?: PayInfo::class.java.newInstance()).totalAmount==0) {
                findViewById<LinearLayout>(R.id.order_detail_lin_money_cap).visibility = View.GONE
                findViewById<TextView>(R.id.order_detail_tv_money).text = getString(R.string.str_free_ride_card_commutes)
                findViewById<ImageView>(R.id.iv_arrow).visibility = View.VISIBLE
            }else{
                findViewById<LinearLayout>(R.id.order_detail_lin_money_cap).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_arrow).visibility = View.GONE
                findViewById<TextView>(R.id.order_detail_tv_money).text = formatYuan((order.payInfo ?: PayInfo::class.java.newInstance()).totalAmount.toString())
            }
        }
        else {

            // A regular order always shows the amount and the currency cap, with the container
            // clickable; only the discount tag depends on the price.
            findViewById<TextView>(R.id.order_detail_tv_money).visibility = View.VISIBLE
            findViewById<TextView>(R.id.order_detail_tv_free).visibility = View.GONE
            findViewById<LinearLayout>(R.id.order_detail_rel_money_container).isEnabled = true
            findViewById<LinearLayout>(R.id.order_detail_lin_discount).visibility = View.GONE
            findViewById<LinearLayout>(R.id.order_detail_lin_money_cap).visibility = View.VISIBLE
            findViewById<TextView>(R.id.order_detail_tv_money).text = formatYuan((order.payInfo ?: PayInfo::class.java.newInstance()).totalAmount.toString())
            // A rate of exactly 1.0 means no discount, so the tag is hidden.
            if ((order.price ?: Price::class.java.newInstance()).stockDiscountRate != 1.0) {

                findViewById<LinearLayout>(R.id.order_detail_lin_discount).visibility = View.VISIBLE
                findViewById<TextView>(R.id.order_detail_tv_discount).visibility = View.VISIBLE
                // Rates are matched by exact double equality: 0.5 gives the half-price label, 0.8
                // the eighty-percent label, and a rate such as 0.75 falls to the generic discount
                // text.
                findViewById<TextView>(R.id.order_detail_tv_discount).text = when ((order.price ?: Price::class.java.newInstance()).stockDiscountRate) {

                    0.1 -> "一折骑行"
                    0.2 -> "二折骑行"
                    0.3 -> "三折骑行"
                    0.4 -> "四折骑行"
                    0.5 -> "半价骑行"
                    0.6 -> "六折骑行"
                    0.7 -> "七折骑行"
                    0.8 -> "八折骑行"
                    0.9 -> "九折骑行"
                    else -> "骑行优惠"
                }
            } else {

                findViewById<TextView>(R.id.order_detail_tv_discount).visibility = View.GONE
            }

            findViewById<TextView>(R.id.order_detail_tv_in_park).visibility = View.GONE

        }

        // Runs after every branch and shows the tag only when the order's baojia flag is set.
        findViewById<TextView>(R.id.order_detail_tv_baojioa).visibility =
                if ((order.baojia ?: Order.Baojia::class.java.newInstance()).isBaojia) View.VISIBLE else View.GONE
    }

    /**
     * 绘制轨迹
     */
    private fun drawRoute(orderDetail: OrderDetail) {

        // These stay at the current-location defaults unless the block below assigns them.
        var start = currentLatLng()
        var end = currentLatLng()
        tryOrNull {
            val points = orderDetail.path

            // Coordinates are stored longitude first, hence LatLng(it[1], it[0]). The first and
            // last path points win; the order's route start and end are used only when the path is
            // null or empty.
            if (!points.isNullOrEmpty()) {

                (points[0].gps ?: Location::class.java.newInstance()).lngLat.orEmptyList(listOf(0.0, 0.0)).also { start = LatLng(it[1], it[0]) }
                (points[points.size - 1].gps ?: Location::class.java.newInstance()).lngLat.orEmptyList(listOf(0.0, 0.0)).also { end = LatLng(it[1], it[0]) }

            }
            else {

                val route = (orderDetail.order ?: Order::class.java.newInstance()).route ?: Route::class.java.newInstance()
                (route.start ?: Location::class.java.newInstance()).lngLat.orEmptyList(listOf(0.0, 0.0)).also { start = LatLng(it[1], it[0]) }
                (route.end ?: Location::class.java.newInstance()).lngLat.orEmptyList(listOf(0.0, 0.0)).also { end = LatLng(it[1], it[0]) }

            }
        }


        // 填充地图点
        orderDetail.path.orEmptyList().forEach {
            // Each point is wrapped separately so that one bad entry only skips that point, not
            // the whole path.
            tryOrNull {
                //点集合
                val point = (it.gps ?: Location::class.java.newInstance()).lngLat.orEmptyList(listOf(0.0, 0.0))
                routePoints.add(LatLng(point[1], point[0]))
            }
        }

        // With no path points, the route becomes a two-point line from start to end, which also
        // keeps the marker indexing and zoomToRoute valid.
        if (routePoints.size == 0) {
            routePoints.add(start)
            routePoints.add(end)
        }


        // 绘制起终点
        addStartMarker(routePoints[0])
        // The end marker goes on the last point; for a single-point path, both markers share one
        // position.
        addEndMarker(routePoints[routePoints.size - 1])


        // 绘制轨迹
        val map = findViewById<TextureMapView>(R.id.order_detail_map).map

        val polylineOption = PolylineOptions()
        polylineOption.addAll(routePoints)
        polylineOption.width(resources.getDimension(R.dimen.pd_4))
        // The z-index of 0.4 keeps the line under the start (0.88) and end (0.89) markers, and the
        // end marker sits above the start marker where they overlap.
        polylineOption.zIndex(0.4f)
        polylineOption.color(ContextCompat.getColor(this, R.color.pri))

        // The polyline is added to the map each time drawRoute runs, built from the whole
        // accumulated routePoints list.
        map.addPolyline(polylineOption)

        // 绘制轨迹后，缩放地图到轨迹
        zoomToRoute(routePoints)
    }

    /**
     * 起点 Marker
     */
    private fun addStartMarker(startPoint: LatLng) {

        // The anchor (0.5, 1.0) puts the bottom centre of the icon on the point, so the pin's tip
        // marks the location.
        startMarker = findViewById<TextureMapView>(R.id.order_detail_map).map.addMarker(MarkerOptions()
                .position(startPoint)
                .zIndex(0.88f)
                .anchor(0.5f,1.0f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.orderdetail_start)))
    }

    /**
     * 终点 Marker
     */
    private fun addEndMarker(endPoint: LatLng) {

        // Uses the same anchor as the start marker, with a slightly higher z-index so that it
        // draws on top when the two overlap.
        endMarker = findViewById<TextureMapView>(R.id.order_detail_map).map.addMarker(MarkerOptions()
                .position(endPoint)
                .zIndex(0.89f)
                .anchor(0.5f,1.0f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.orderdetail_end)))
    }

    /**
     * Lazily creates the loader so that every caller shares one instance and its orderDetail;
     * after onDestroy nulls the field, a call would create a fresh one.
     */
    private fun getDetailService(): OrderDetailApi {

        if (detailService == null) {

            detailService = OrderDetailLoader()
        }

        return detailService!!
    }

    /**
     * Lazily creates the share service the same way; shareOrder and onDestroy both go through this
     * getter.
     */
    private fun getShareService(): ShareApi {
        if (shareService == null) {
            shareService = InviteRepository()
        }

        return shareService!!
    }

}
