/*
 * Shows the end-of-ride screen for the order passed in the intent: price, balance, lock, coupon
 * and dispatch lines, an ad banner, and a star rating with labels that is sent to the server.
 * initData reads the order and finishType from the intent, binds the price views and links, then
 * asks orderService for evaluation data. Network callbacks post message codes to the activity
 * handler, and onMessage handles them on the UI side: 0 shows the rating panel, 1 reports a load
 * error, 10 follows a successful submit, 11 a failed one. The rating listener, the label adapter
 * and submitEvaluate share point, evaluateLabels and selectedLabels. onResume may ask for a finish
 * cause, and onBackPressed flags user-info refreshes and may route to an ad link before closing.
 */
package com.zenbeto.mango.activity.order

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.zenbeto.mango.app.bean.DingMsg
import com.pelmebex.app.dispatchProtocol
import com.pelmebex.app.formatYuan
import com.pelmebex.app.handleWebProtocol
import com.pelmebex.app.openWebPage
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.orNewInstance
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryCatchFinally
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.time.showScaled
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.banner.BGABanner
import com.zenbeto.mango.core.wegdit.list.RatingBarView
import com.zenbeto.mango.core.wegdit.scrollgridview.ScrollGridView
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.OrderReservationApi
import com.zenbeto.mango.service.network.bean.FinishOrderBean
import com.zenbeto.mango.service.network.body.BodyEvaluate
import com.zenbeto.mango.service.network.body.BodyFinishOrder
import com.zenbeto.mango.service.network.impl.FinishOrderRepository
import com.zenbeto.mango.service.network.impl.OrderManager
import com.zenbeto.mango.util.DialogUtils
import com.zenbeto.mango.util.PayStateListener
import com.zenbeto.mango.util.StatsReporter
import com.zenbeto.mango.util.analyze.AnalyzeMonitorUtil

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColor

/**
 * Title view, handler and layout come from the overrides createTitleView, createHandler and
 * getLayoutId, which the base activity calls.
 */
class FinishOrderActivity : WqUmengActivity() {

    /**
     * Stays null when the intent extra is missing or not a FinishOrderBean, because the cast in
     * initData runs inside tryCatchFinally. Every read goes through orNewInstance() instead of
     * dereferencing the field directly.
     */
    private var finishOrder: FinishOrderBean? = null

    /**
     * When nonzero, onBackPressed forwards it to DingRegistry under checkBrakeKey, in a Bundle
     * entry named "brake".
     */
    private var brakeValue: Int = 0

    /**
     * Read from the "finishType" intent extra, defaulting to 0. A value of 1 makes onResume show
     * the finish-cause dialog, and the submit callback's onFinish resets it to 0 so later resumes
     * skip the dialog.
     */
    private var finishType = 0

    private var pendingReason: Int? = null

    /**
     * Created lazily. It is only read in onResume, to get finishOrderStatus for the finish-cause
     * dialog.
     */
    private val finishStatusService: OrderReservationApi by lazy { OrderManager() }

    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

    override fun createHandler(): Handler = ActivityHandler(this)

    /**
     * Message codes come from the Callback objects in loadEvaluate (0, 1) and submitEvaluate (10,
     * 11). Codes 1 and 11 carry the server error text under the "msg" key, which is passed through
     * extractCode before it is toasted.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> showEvaluate()
            1 -> toast(msg.data.getString("msg").extractCode())
            // After a successful submit, the rating bar is locked so it cannot be rated again. The
            // screen then closes through onBackPressed, so the same exit routing as the back key
            // applies.
            10 -> {
                toast("提交成功")
                val ratingBarView = findViewById<RatingBarView>(R.id.rb)
                ratingBarView.isClickable = false
                AnalyzeMonitorUtil.getCounter().logEvent("FinishOrderActivity",
                        "bid-d39504d1", "骑行结束")
                onBackPressed()
            }
            11 -> toast("提交失败" + msg.data.getString("msg").extractCode())
        }
    }

    /**
     * Order matters here: finishOrder and finishType must be set before bindFinishOrder and
     * bindPriceActions read them. loadEvaluate runs last, and the rating panel only appears once
     * its callback posts message 0.
     */
    override fun initData(bundle: Bundle?) {
        (getContentView() as TitleBackBtnCenterTvView).setCenterText("骑行结束")

        // A failed cast is caught, so a bad or missing extra leaves finishOrder null rather than
        // crashing the screen.
        tryCatchFinally({
            finishOrder = intent.getSerializableExtra("order") as FinishOrderBean
        })

        finishType = intent.getIntExtra("finishType", 0)

        bindFinishOrder()
        bindPriceActions()
        loadEvaluate()
    }

    /**
     * On success, message 0 is posted so showEvaluate runs through the handler. On error, message
     * 1 is posted with the error text.
     */
    private fun loadEvaluate() {
        val callback = object : Callback {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun onError(errMsg: String, errCode: Int) {
                sendMessage(1, errMsg)
            }
        }

        orderService.loadFinishOrder(callback)
    }

    /**
     * needRequestUserInfoKey and needRefreshUserInfoKey are posted on every exit. When
     * endReturnJump is enabled, "to" 0 dispatches the link as a protocol together with the order
     * id, and 1 opens it as a web page. Any other value opens nothing, but the screen still
     * finishes without calling super.
     */
    override fun onBackPressed() {
        val jump = finishOrder.orNewInstance().newAd.orNewInstance().endTripJump.orNewInstance()
        DingRegistry.putMsg(AppConfig.needRequestUserInfoKey).putMsg(AppConfig.needRefreshUserInfoKey)
        if (brakeValue != 0) {
            val msg = DingMsg()
            msg.msg = Bundle().apply { putInt("brake", brakeValue) }
            DingRegistry.putMsg(AppConfig.checkBrakeKey, msg)
        }

        // Example: enable true and to "1" opens the link titled with endReturnJump.title, then
        // finish() runs and super.onBackPressed is skipped.
        if (jump.endReturnJump.orNewInstance().enable) {
            when (jump.endReturnJump.orNewInstance().to.toInt()) {
                0 -> {

                    dispatchProtocol(this,
                    jump.endReturnJump.orNewInstance().link, Constants.AD_SHARE_JUMP_TYPE_ENUMS.`结束页面跳转`, finishOrder.orNewInstance().order.orNewInstance()._id)
                }
                1 -> {
                    openWebPage(this, jump.endReturnJump.orNewInstance().title, jump.endReturnJump.orNewInstance().link)
                }
            }
            finish()
            return
        }
        super.onBackPressed()
    }

    /**
     * b1 is the spendable balance: mangoBalance when that mode is on, otherwise balance plus
     * redPacketBalance. b is what remains after this order's totalAmount. Example: b1 500 and
     * totalAmount 800 give b = -300, which shows as the remaining balance and triggers the
     * recharge entry below.
     */
    private fun bindFinishOrder() {
        val b1 = if (UserSession.isEnableMangoBalance) {
            UserSession.mangoBalance
        } else {
            UserSession.balance + UserSession.redPacketBalance
        }
        val payInfo = finishOrder.orNewInstance().order.orNewInstance().payInfo.orNewInstance()
        val b = b1 - payInfo.totalAmount.toLong()
        Log.e("asd",b1.toString())
        // The branches are checked in order: chartered e-bike card, free ride card, commuting
        // card, then a normal paid ride. Only the paid-ride branch fills the lock and coupon
        // lines. The usage, dispatch, description, new-user and balance lines are set for every
        // branch.
        finishOrder.orNewInstance().order.orNewInstance().let {
            if(it.charteredEbikeCard != null){
                findViewById<TextView>(R.id.price).text = "${formatYuan(it.charteredEbikeCard.orNewInstance().amount.toString())}"
                findViewById<TextView>(R.id.price_detail).text = ""
                setViewVisible(findViewById<TextView>(R.id.price_detail),true)
            }else if (it.isFreeRideCard) {
                findViewById<TextView>(R.id.price).text = "${getString(R.string.str_free_ride_card)}"
                findViewById<TextView>(R.id.price_detail).text = ""
                setViewVisible(findViewById<TextView>(R.id.price_detail),false)
            } else if (it.isCommutingCardOrder) {
                findViewById<TextView>(R.id.price).text = "${getString(R.string.str_free_ride_card_commutes)}"
                findViewById<TextView>(R.id.price_detail).text = ""
                setViewVisible(findViewById<TextView>(R.id.price_detail),true)
            } else {
                findViewById<TextView>(R.id.price).text = "本次支付${formatYuan(it.payInfo.orNewInstance().totalAmount.toString())}${if (UserSession.isEnableMangoBalance) "果币" else "元"}"
                val tempLock = it.lock.orNewInstance().times.orEmptyList()
                // Lease minutes are summed over all temporary locks. Example: leases of 10 and 5
                // give "15" minutes. The lock line stays in its layout state when the list is
                // empty.
                if (tempLock.isNotEmpty()) {
                    setViewVisible(findViewById<TextView>(R.id.lock), true)
                    var singleLock = 0
                    for (item in tempLock) {
                        singleLock += item.lease
                    }
                    findViewById<TextView>(R.id.lock).text = "临时锁车${singleLock}分钟"
                }
                val coupon = it.payInfo.orNewInstance().coupon.orNewInstance()
                // The coupon line appears only when actualDiscount truncates to a nonzero Int.
                if(coupon.actualDiscount.toInt() != 0){
                    setViewVisible(findViewById<TextView>(R.id.coupon),true)
                    findViewById<TextView>(R.id.coupon).text = "优惠券：-${formatYuan(coupon.actualDiscount.toString())}${if (UserSession.isEnableMangoBalance) "果币" else "元"}"
                }
            }
            // Distance is divided by 1000 using Long division, so 2500 shows as 2 and 999 shows as
            // 0.
            findViewById<TextView>(R.id.use_detail).text = "使用情况：${it.lease.orNewInstance().totalDuration}分钟      ${it.route.orNewInstance().distance.toLong() / 1000}公里"
            val dispatchCost = payInfo.dispatchCost.toInt()
            val outDispatchCost = payInfo.outRegionDispatchCost.toInt()
            // Example: dispatchCost 200 and outRegionDispatchCost 300 give 500, which is formatted
            // by formatYuan. When the sum is 0, the dispatch row and its question link are left
            // untouched.
            val totalDispatch = dispatchCost + outDispatchCost
            if(totalDispatch != 0){
                setViewVisible(findViewById<LinearLayout>(R.id.ll_dispatch),true)
                findViewById<TextView>(R.id.dispatch).text = "调度费：${formatYuan(totalDispatch.toString())}${if (UserSession.isEnableMangoBalance) "果币" else "元"}"
                // This help link is only wired when a dispatch fee exists. It passes the order id,
                // total amount, dispatch cost and stock id as page parameters.
                findViewById<TextView>(R.id.question_have).setDebouncedClickListener {
                    openPage("ExtraPayQuestionActivity?orderId=${finishOrder.orNewInstance().order.orNewInstance()._id}&totalCost=${finishOrder.orNewInstance().order.orNewInstance().payInfo.orNewInstance().totalAmount}&dispatchCost=${finishOrder.orNewInstance().order.orNewInstance().payInfo.orNewInstance().dispatchCost}&stockId=${finishOrder.orNewInstance().order.orNewInstance().stock}")
                }
            }
            findViewById<TextView>(R.id.describe).text = "${it.describe}"

            val newUserReductionCost = payInfo.newUserReductionCost.toLong()

            if(newUserReductionCost != 0L){
                setViewVisible(findViewById<TextView>(R.id.new_user_tv),true)
                findViewById<TextView>(R.id.new_user_tv).text = "新人优惠减免：-${formatYuan(newUserReductionCost.toString())}${if (UserSession.isEnableMangoBalance) "果币" else "元"}"
            }

            // When a dispatch coupon exists, the dispatch row is also shown and its text is set
            // from dispatchCostDc. This replaces any text written by the dispatch block above.
            val dispatchCostDc = payInfo.dispatchCouponCost.toLong()
            if(dispatchCostDc != 0L){
                setViewVisible(findViewById<TextView>(R.id.dispatch_tv),true)
                findViewById<TextView>(R.id.dispatch_tv).text = "调度费抵扣券：-${formatYuan(dispatchCostDc.toString())}${if (UserSession.isEnableMangoBalance) "果币" else "元"}"
                setViewVisible(findViewById<LinearLayout>(R.id.ll_dispatch),true)
                findViewById<TextView>(R.id.dispatch).text = "调度费：${formatYuan(dispatchCostDc.toString())}${if (UserSession.isEnableMangoBalance) "果币" else "元"}"
            }
            findViewById<TextView>(R.id.surplus_tv).text = "还剩余额：${formatYuan(b.toString())}${if (UserSession.isEnableMangoBalance) "果币" else "元"}"
            // str is the shortfall as a positive number, e.g. b = -300 gives "300". The recharge
            // page is chosen by isEnableMangoBalance at click time, and from carries rechargeFrom,
            // which the shown code leaves at 1.
            if(b < 0){
                // the missing amount is offered as the recharge sum
                val str = (b * -1).toString()
                setViewVisible(findViewById<TextView>(R.id.surplus_have),true)
                findViewById<TextView>(R.id.surplus_have).setOnClickListener {
                    if (UserSession.isEnableMangoBalance) {
                        openPage("RechargeActivity?money=${str}&from=${rechargeFrom}")
                    } else {
                        openPage("OldRechargeActivity?money=${str}&from=${rechargeFrom}")
                    }
                }
            }
        }
        // The banner is shown and set up only when the ads list is non-empty. A display stat is
        // reported once per bind.
        val newAd = finishOrder.orNewInstance().newAd.orNewInstance()
        val ads = newAd.ads.orEmptyList()
        if (ads.isNotEmpty()) {
            findViewById<BGABanner>(R.id.ad_banner).visibility = View.VISIBLE
            setupBanner(ads, newAd.carouselTiming)
            AnalyzeMonitorUtil.getCounter().reportAdStat(UserSession.longitude, UserSession.latitude, "结束banner展现UV", 1, 1)
        }

    }

    /**
     * Enabled means a yellow gradient, clickable, and a new listener that calls submitEvaluate;
     * each call replaces the previous listener. Disabled means grey and not clickable.
     */
    private fun setCommitButtonState(isCanPressed: Boolean) {
        if (isCanPressed) {
            findViewById<ShapeView>(R.id.commit).let {
                val config = it.config
                config.setStartColor(Color.parseColor("#ffffeb0d"))
                config.setEndColor(Color.parseColor("#ffffd301"))
                it.config = config
                it.isClickable = true
                it.setDebouncedClickListener {
                    submitEvaluate()
                }
            }
        } else {
            findViewById<ShapeView>(R.id.commit).let {
                val config = it.config
                config.setStartColor(Color.parseColor("#e7e7e7"))
                config.setEndColor(Color.parseColor("#e7e7e7"))
                it.config = config
                it.isClickable = false
            }
        }
    }

    /**
     * Autoplay is only turned on when there are at least two ads. Each item's image is loaded into
     * the item view, which is cast to ImageView.
     */
    private fun setupBanner(datas: List<FinishOrderBean.ADS>, delay: Int) {
        findViewById<BGABanner>(R.id.ad_banner).setAutoPlayAble(datas.size > 1)

        findViewById<BGABanner>(R.id.ad_banner).setAdapter { banner, itemView, any, position ->
            val item = any as FinishOrderBean.ADS

            val imageUrl = item.image
            loadBannerImage(imageUrl, itemView as ImageView)
        }

        findViewById<BGABanner>(R.id.ad_banner).setDelegate { banner, itemView, any, position ->
            val item = any as FinishOrderBean.ADS
            // linkType 0 opens a web page and reports click stats, 1 handles the link as a web
            // protocol, and 2 opens a web page with fromWebTokenSource. Other values do nothing.
            when (item.linkType.toInt()) {
                0 -> {
                    openWebPage(this@FinishOrderActivity, item.name, item.link)
                    AnalyzeMonitorUtil.getCounter().reportAdStat(UserSession.longitude, UserSession.latitude, "结束banner", 2, 1)
                    StatsReporter.reportAdClick(Constants.USER_MONITOR_TYPE_ENUMS.`结束行程广告`, item._id, item.image)
                }
                1 -> {

                    handleWebProtocol(this@FinishOrderActivity, item.link, Constants.AD_SHARE_JUMP_TYPE_ENUMS.`结束轮播图`)
                }
                2 -> openWebPage(this@FinishOrderActivity, item.name, item.link, AppConstants.fromWebTokenSource)
            }
        }

        findViewById<BGABanner>(R.id.ad_banner).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // bannerPosition only moves forward, so each page index is reported at most once
                // per activity instance. Because the field starts at -1, page 0 also counts.
                if (position > bannerPosition) {
                    bannerPosition = position
                    AnalyzeMonitorUtil.getCounter().reportAdStat(UserSession.longitude, UserSession.latitude, "结束banner", 0, 1)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {

            }

        })
        // A timing of zero or less is raised to 1. Example: carouselTiming 0 gives 1000 ms between
        // slides, and 3 gives 3000 ms.
        var delay = delay
        if(delay <= 0){
            delay = 1
        }

        findViewById<BGABanner>(R.id.ad_banner).setAutoPlayInterval(delay * 1000)

        // Data is set last, after the adapter, delegate, listener and interval are in place.
        findViewById<BGABanner>(R.id.ad_banner).setData(R.layout.layout_finish_order_banner_item_image, datas, null)

    }
    /**
     * The highest banner page index reported so far; -1 means no page has been reported yet.
     */
    private var bannerPosition = -1

    /**
     * Processed images are cached on disk, the memory cache stays on, and dontAnimate shows each
     * image without a fade.
     */
    private fun loadBannerImage(url: String, imageView: ImageView) {
        Glide.with(this@FinishOrderActivity)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .skipMemoryCache(false)
                .dontAnimate()
                .into(imageView)
    }

    /**
     * Binds the cost-detail link and two work-order links. The work-order links send the same
     * stock and order ids and differ only in type and summarize. All values are read from
     * finishOrder at click time.
     */
    private fun bindPriceActions() {
        findViewById<TextView>(R.id.price_detail).setDebouncedClickListener { openPage("CostDetailActivity?orderId=${finishOrder.orNewInstance().order.orNewInstance()._id}") }

        findViewById<TextView>(R.id.question_order).setDebouncedClickListener {
            openPage("WorkOrderCreateActivity?stockNumber=${finishOrder.orNewInstance().order.orNewInstance().stockNo}&stockId=${finishOrder.orNewInstance().order.orNewInstance().stock}&orderId=${finishOrder.orNewInstance().order.orNewInstance()._id}&type=${Constants.OP_WORK_ORDER_TYPE_MAP.`订单问题`}&summarize=0")
        }

        findViewById<TextView>(R.id.question_stock).setDebouncedClickListener {

            openPage("WorkOrderCreateActivity?stockNumber=${finishOrder.orNewInstance().order.orNewInstance().stockNo}&stockId=${finishOrder.orNewInstance().order.orNewInstance().stock}&orderId=${finishOrder.orNewInstance().order.orNewInstance()._id}&type=${Constants.OP_WORK_ORDER_TYPE_MAP.`车辆损坏`}&summarize=6")
        }
    }

    /**
     * Reads evaluateLabels directly, so each change to that list must be followed by
     * notifyDataSetChanged.
     */
    private val evaluateAdapter: EvaluateAdapter by lazy { EvaluateAdapter() }

    /**
     * Holds the labels currently offered, either the negative or the positive list from the
     * evaluation data.
     */
    private val evaluateLabels = ArrayList<String>()

    /**
     * The star count sent with the evaluation, truncated from the rating bar's Float.
     */
    var point = 0

    /**
     * Only reachable through the commit button listener set in setCommitButtonState. It sends the
     * order id, point and selectedLabels, and posts 10 on success or 11 with the error text on
     * failure.
     */
    private fun submitEvaluate() {
        val callback = object : Callback {
            override fun onFinish() {
                sendEmptyMessage(10)
            }

            override fun onError(errMsg: String, errCode: Int) {
                sendMessage(11, errMsg)
            }
        }

        val bodyEvaluate = BodyEvaluate()
        bodyEvaluate.orderId = finishOrder.orNewInstance().order.orNewInstance()._id
        bodyEvaluate.point = point
        bodyEvaluate.commentLabel = selectedLabels

        orderService.submitEvaluate(callback, bodyEvaluate)
    }

    private var rechargeFrom = 1

    /**
     * Runs on message 0. finishOrderEvaluate is fetched once here and captured by the rating
     * listener for every later change.
     */
    private fun showEvaluate() {
        setViewVisible(findViewById<LinearLayout>(R.id.pj_lin), true)

        val mRatingBarView = findViewById<RatingBarView>(R.id.rb)
        val finishOrderEvaluate = orderService.getFinishOrderEvaluate()
        mRatingBarView.isClickable = true
        mRatingBarView.setOnRatingChangeListener(object : RatingBarView.OnRatingChangeListener {

            override fun onRatingChanged(rating: Float) {
                // Example: a rating of 4.5 truncates to 4, so the negative list is offered.
                point = rating.toInt()
                var mShapeView = findViewById<ShapeView>(R.id.commit)
                if (mShapeView.visibility == View.GONE)
                    mShapeView.showScaled()

                setViewVisible(findViewById<ScrollGridView>(R.id.scroll), true)
                setViewVisible(findViewById<TextView>(R.id.toast), false)

                // Cleared on every rating change so labels picked from one list do not carry over
                // into the other.
                selectedLabels.clear()
                // ratings up to 4 offer the negative labels
                if (point <= 4) {
                    evaluateLabels.clear()
                    evaluateLabels.addAll(finishOrderEvaluate.negative.orEmptyList())
                    pendingReason = null
                    findViewById<ScrollGridView>(R.id.scroll).adapter = evaluateAdapter
                    evaluateAdapter.notifyDataSetChanged()
                    // For low ratings, commit stays grey until at least one label is picked in the
                    // adapter.
                    setCommitButtonState(false)
                } else {
                    evaluateLabels.clear()
                    evaluateLabels.addAll(finishOrderEvaluate.positive.orEmptyList())
                    pendingReason = null
                    findViewById<ScrollGridView>(R.id.scroll).adapter = evaluateAdapter
                    evaluateAdapter.notifyDataSetChanged()
                    // A high rating can be submitted right away, with or without labels.
                    setCommitButtonState(true)
                }
            }
        })

    }

    /**
     * Loads evaluation data, provides it to showEvaluate, submits ratings and submits the finish
     * cause.
     */
    val orderService: FinishOrderRepository by lazy { FinishOrderRepository() }

    private val selectedLabels = ArrayList<String>()

    /**
     * The dialog appears on every resume while finishType is 1. Only the success callback clears
     * it, and errors are ignored, so after a failure the dialog returns on the next resume.
     */
    override fun onResume() {
        super.onResume()
        if (finishType == 1) {
            DialogUtils.showFinishCause(this@FinishOrderActivity, finishStatusService.finishOrderStatus.orNewInstance(), object : PayStateListener() {
                override fun onValueSelected(type: Int) {
                    super.onValueSelected(type)
                    val callback = object : SessionErrorHandler() {
                        override fun onFinish() {
                            finishType=0
                        }
                        override fun handleError(errMsg: String, errCode: Int) {
                        }
                    }
                    val orderId = finishOrder.orNewInstance().order.orNewInstance()._id
                    val bodyFinishOrder = BodyFinishOrder()
                    // The type chosen in the dialog is sent as reasonForOutsideParkingLot for this
                    // order id.
                    bodyFinishOrder.reasonForOutsideParkingLot = type
                    orderService.submitFinishOrder(callback, orderId, bodyFinishOrder)

                }
            })
        }
    }

    /**
     * Shows evaluateLabels in the rating grid and keeps selectedLabels and the commit button in
     * step with taps.
     */
    inner class EvaluateAdapter : BaseAdapter() {

        override fun getItem(position: Int): Any {
            return evaluateLabels[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return evaluateLabels.size
        }

        /**
         * A fresh view is inflated on each call and convertView is ignored. The checked state
         * starts from selectedLabels and is toggled by this view's click listener.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val label = evaluateLabels[position]
            val tempView = LayoutInflater.from(this@FinishOrderActivity).inflate(R.layout.item_evaluate, null)
            val textView = tempView.findViewById<ShapeView>(R.id.evaluate_tv)

            // Each view keeps its own isChecked flag, captured by its click listener and seeded
            // from selectedLabels.
            var isChecked=selectedLabels.contains(label)

            textView.setText(label)

            textView.textColor = Color.parseColor(if (isChecked) "#fd4d00" else "#999999")
            textView.backgroundResource = if (isChecked) R.drawable.evaluate_yes else R.drawable.evaluate_no

            textView.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {

                    // Example: picking A and then B enables commit, and dropping B keeps it
                    // enabled. Dropping A then empties selectedLabels and disables commit, even on
                    // the positive list where commit started enabled.
                    if(!isChecked){
                        textView.textColor = Color.parseColor("#fd4d00")
                        textView.backgroundResource = R.drawable.evaluate_yes
                        isChecked=true
                        setCommitButtonState(true)
                        selectedLabels.add(label)
                    }else{
                        textView.textColor = Color.parseColor("#999999")
                        textView.backgroundResource = R.drawable.evaluate_no
                        isChecked=false
                        selectedLabels.remove(label)
                        if(selectedLabels.isEmpty()){
                            setCommitButtonState(false)
                        }
                    }
                }
            })

            return tempView
        }

    }

    /**
     * The base activity inflates this layout; the findViewById calls in this class look up views
     * inside it.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_finish_order
    }
}
