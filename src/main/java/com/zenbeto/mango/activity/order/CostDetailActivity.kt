/*
 * Shows the fee breakdown for one order, loaded by the id in the launching intent's data URI.
 * initData checks the id and calls requestOrder, whose loader callbacks send message 0 (bind) or 1
 * (error screen) to onMessage. Message 0 reads the loader's cached order, runs bindOrder, and
 * while the order is in the renting state schedules another request 10 seconds later. bindOrder
 * first calls resetCostRows to hide every optional row, then builds either a chartered-card layout
 * or the regular mileage/time layout, revealing only rows with non-zero amounts; bindCardCosts
 * adds the card discount rows. Amounts and unit labels switch between 果币 and 元 through
 * UserSession's isEnableMangoBalance flag.
 */
package com.zenbeto.mango.activity.order

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.pelmebex.app.formatMileage
import com.pelmebex.app.formatYuan
import com.pelmebex.app.openWebPage
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.tryQuietly
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.closeFields
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.service.network.api.OrderDetailApi
import com.zenbeto.mango.service.network.bean.Lease
import com.zenbeto.mango.service.network.bean.Order
import com.zenbeto.mango.service.network.bean.PayInfo
import com.zenbeto.mango.service.network.bean.Price
import com.zenbeto.mango.service.network.bean.Route
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.impl.OrderDetailLoader

class CostDetailActivity : WqUmengActivity() {
    /**
     * Created lazily by orderLoader and set back to null in onDestroy; the order detail that
     * onMessage binds is read from this object.
     */
    private var service: OrderDetailApi? = null
    /**
     * Filled from the intent URI's orderId query parameter; it stays empty when that read fails,
     * and initData turns that into the error screen.
     */
    private var orderId = ""

    /**
     * Whether the recharge and gift rows under "查看支付方式" are expanded. The click listener
     * registered in bindOrder flips it, and resetCostRows collapses it again.
     */
    private var paymentExpanded: Boolean = false
    /**
     * Set by bindOrder when a non-zero gift deduction was written, read by the payment-method
     * click listener to decide whether rl_gift_balance opens, and cleared by resetCostRows.
     */
    private var giftBalanceShown: Boolean = false
    /**
     * Set by bindOrder when a non-zero recharge deduction was written, read by the same click
     * listener for rl_recharge_balance, and cleared by resetCostRows.
     */
    private var rechargeBalanceShown: Boolean = false
    /**
     * Passed as the from parameter to both recharge pages; nothing in this class changes it from
     * 1.
     */
    private var from: Int = 1
    /**
     * Supplies the Handler for this activity; onMessage posts its polling request on the `handler`
     * property.
     */
    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    /**
     * initData casts the content view back to this title bar type, so the two must stay the same
     * type.
     */
    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvRightTvView(this)
    }

    /**
     * what 0 means an order is ready to bind and what 1 means a failed first load. requestOrder
     * decides which one an error produces, so a failed poll still lands in branch 0.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                showPage()
                // If the loader holds no order, a default Order is built by reflection so the page
                // shows default values instead of failing.
                bindOrder(orderLoader().orderDetail.order ?: Order::class.java.newInstance())
                if (handler != null) {
                    // Polling continues only while the order is 租用中. Each reply comes back here
                    // and schedules the next request, so the loop ends once the state changes. A
                    // missing order is replaced by a default instance whose state is tested the
                    // same way.
                    if ((orderLoader().orderDetail.order ?: Order::class.java.newInstance()).state == Constants.OD_ORDER_STATE.租用中) {
                        // State 2 marks the request as a poll: on failure it still sends 0, which
                        // re-binds whatever order the loader holds and keeps the 10 000 ms cycle
                        // going.
                        handler!!.postDelayed({ requestOrder(2) }, 10000)
                    }
                }
            }

            1 -> {
                showError()
                // The reason is read under the key "msg" and passed through extractCode before it
                // is appended to the failure text.
                setErrorText("获取失败， ${extractCode(msg.data.getString("msg"))}")
                // Retry restarts as a first load (state 0), so another failure returns to this
                // error screen.
                setErrorClickListener {
                    showLoading()
                    requestOrder(0)
                }
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_cost_detail

    /**
     * The right-hand title text opens the pricing rules page in a web view with the title 计价规则.
     */
    override fun initData(savedInstanceState: Bundle?) {
        (getContentView() as TitleBackBtnCenterTvRightTvView).setCenterText("费用明细").setRightText("计价规则").setRightClickListener {
            openWebPage(this, "计价规则", AppConstants.pricingRulesUrl)
        }
        // intent.data can be null or lack the parameter; tryQuietly absorbs the failure and
        // orderId stays empty.
        tryQuietly {
            orderId = intent.data.getQueryParameter("orderId")
        }
        // Without an id no request is made and no retry listener is set, unlike the error screen
        // for a failed load.
        if (orderId.isEmpty()) {
            showError()
            setErrorText("请求失败，请重试")
        } else {
            showLoading()
            requestOrder(0)
        }
    }

    /**
     * Fills every cost row from one order. This runs again on every poll, so it first resets the
     * rows through resetCostRows. Any nested bean that is null is swapped for a freshly constructed
     * default instance, so a missing section reads as that bean's default field values instead of
     * throwing.
     */
    private fun bindOrder(order: Order) {
        // Must come first: most of the code below only reveals rows and sets flags, so without the
        // reset a row shown by the previous poll would stay visible.
        resetCostRows()
        // route.distance is used only by the card mileage row; the regular mileage row uses
        // calculateDistance below.
        val mileageRent = (order.route ?: Route::class.java.newInstance()).distance.toLong()
        val mileageRentByLock = (order.payInfo ?: PayInfo::class.java.newInstance()).freeOrderMileageRentAmount.toLong()
        // totalDurationByLock is the lock time shown in minutes on the lock rows, and it is added
        // into the time total of the layout without locking.
        val unlockTimeDuration = (order.lease ?: Lease::class.java.newInstance()).totalDurationByLock.toLong()
        // Despite its name this holds the card's lock-time discount (freeOrderLockAmount) and
        // feeds the lock-time card row.
        val timeRentByUnlock = (order.payInfo ?: PayInfo::class.java.newInstance()).freeOrderLockAmount.toLong()
        val totalTimeDuration = (order.lease ?: Lease::class.java.newInstance()).totalDuration.toLong()
        // Holds the card's riding-time discount (freeOrderTimeRentAmount), which feeds the
        // riding-time card row.
        val timeRentByLock = (order.payInfo ?: PayInfo::class.java.newInstance()).freeOrderTimeRentAmount.toLong()
        // freeOrderAmount is the total shown on the free-card and free-trip coupon row; a
        // commuting card with 0 here hides that row.
        val couponReductionAmount = (order.payInfo ?: PayInfo::class.java.newInstance()).freeOrderAmount.toLong()
        var insuranceAmount = ((order.payInfo ?: PayInfo::class.java.newInstance()).insurance
            ?: PayInfo.InsuranceBean::class.java.newInstance()).amount.toLong()

        // bikeType is shown unchanged as the stock bike type label in the regular layout.
        val unit = order.bikeType

        // The mileage rent's discountTotal is the mileage subtotal and half of the sum compared
        // with the floor cost.
        val mileageRentActual = (((order.payInfo ?: PayInfo::class.java.newInstance()).rent
            ?: PayInfo.RentBean::class.java.newInstance()).mileageRent
            ?: PayInfo.RentBean.MileageRentBean::class.java.newInstance()).discountTotal.toLong()
        // calculateDistance fills the distance in the regular mileage row's label.
        val mileageUnitActual = (order.route ?: Route::class.java.newInstance()).calculateDistance.toLong()
        // actualTotal includes the lock portion: the lock-enabled layout subtracts totalByLock
        // from it for the riding row, while the layout without locking shows it whole.
        val timeRentActual = (((order.payInfo ?: PayInfo::class.java.newInstance()).rent
            ?: PayInfo.RentBean::class.java.newInstance()).timeRent
            ?: PayInfo.RentBean.TimeRentBean::class.java.newInstance()).actualTotal.toLong()
        // A non-zero totalByLock makes the lock row appear, and the same amount is removed from
        // the riding row's cost.
        val timeRentUnAvtual = (((order.payInfo ?: PayInfo::class.java.newInstance()).rent
            ?: PayInfo.RentBean::class.java.newInstance()).timeRent
            ?: PayInfo.RentBean.TimeRentBean::class.java.newInstance()).totalByLock.toLong()
        // Total minutes for the layout without locking, e.g. 25 riding plus 5 locked gives 30.
        val timeUnitActual = totalTimeDuration + unlockTimeDuration


        // redPacketTotal and rechargeTotal below are what the rent took from the gift and recharge
        // balances; both feed the payment-method rows at the end.
        val redPacketActual = ((order.payInfo ?: PayInfo::class.java.newInstance()).rent
            ?: PayInfo.RentBean::class.java.newInstance()).redPacketTotal.toLong()
        val rechargeActual = ((order.payInfo ?: PayInfo::class.java.newInstance()).rent
            ?: PayInfo.RentBean::class.java.newInstance()).rechargeTotal.toLong()
        val couponActual = ((order.payInfo ?: PayInfo::class.java.newInstance()).coupon
            ?: PayInfo.CouponBean::class.java.newInstance()).actualDiscount.toLong()

        // dispatchBill decides whether any dispatch row can appear; dispatchCost and
        // dispatchCouponCost then decide which rows show.
        val dispatchCost = (order.payInfo ?: PayInfo::class.java.newInstance()).dispatchCost.toLong()
        val dispatchBill = (order.payInfo ?: PayInfo::class.java.newInstance()).dispatchBill
        val dispatchCouponCost = (order.payInfo ?: PayInfo::class.java.newInstance()).dispatchCouponCost.toLong()

        // totalAmount is the payable amount. It is compared with the balance below and used as the
        // recharge deduction when neither balance was charged.
        val realAmount = (order.payInfo ?: PayInfo::class.java.newInstance()).totalAmount.toLong()

        // With the 果币 balance enabled only mangoBalance counts; otherwise the recharge and gift
        // balances are added together.
        val bala = if (UserSession.instance.isEnableMangoBalance) {
            UserSession.instance.mangoBalance
        } else {
            (UserSession.instance.balance + UserSession.instance.redPacketBalance)
        }
        // A negative value means the balance cannot cover the order, e.g. a balance of 150 against
        // 350 gives -200.
        val shortfall = bala - realAmount
        val newUserReductionCost = (order.payInfo ?: PayInfo::class.java.newInstance()).newUserReductionCost.toLong()
        // 停车区折扣
        val stockDiscount = when ((order.price ?: Price::class.java.newInstance()).stockDiscountRate) {
            // stockDiscountRate is matched by exact Double equality. 1.0 gives empty text, so the
            // area prefix below stays empty, and any unlisted value such as 0.85 falls to 已优惠.
            1.0 -> ""
            0.9 -> "9折"
            0.8 -> "8折"
            0.7 -> "7折"
            0.6 -> "6折"
            0.5 -> "5折"
            0.4 -> "4折"
            0.3 -> "3折"
            0.2 -> "2折"
            0.1 -> "1折"
            else -> "已优惠"
        }
        when {
            // The recharge entry appears only when the balance falls short. resetCostRows hides
            // it again before each bind.
            shortfall < 0 -> {
                // Both modes pass the shortfall, so -200 becomes "200".
                val shortfallStr = (shortfall * -1).toString()
                // The listener is registered again on every bind so it captures the current
                // shortfall; the mode is checked again at click time to pick the recharge page.
                setViewVisible(findViewById<TextView>(R.id.surplus_have), true)
                findViewById<TextView>(R.id.surplus_have).setOnClickListener {
                    if (UserSession.instance.isEnableMangoBalance) {
                        openPage(this@CostDetailActivity, "RechargeActivity?money=$shortfallStr&from=$from")
                    } else {
                        openPage(this@CostDetailActivity, "OldRechargeActivity?money=$shortfallStr&from=$from")
                    }
                }
            }
        }
        // A chartered day card replaces the breakdown with one 行程总计 row that holds the card
        // amount. The mileage, lock, coupon, insurance and new-user rows stay hidden, and the
        // payment-method toggle is never set up in this layout.
        if (order.charteredEbikeCard != null) {
            //包日
            setViewVisible(findViewById<LinearLayout>(R.id.ll_stock_bike_type), false)
            setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_mileage), false)
            setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_time), true)
            findViewById<TextView>(R.id.tv_renting_time).text = "行程总计"
            // Unlike the other amount rows, this value is not wrapped in the main_renting_cost
            // strings.
            findViewById<TextView>(R.id.tv_renting_time_cost).text =
                "${formatYuan((order.charteredEbikeCard ?: Order.CharteredEbikeCard::class.java.newInstance()).amount.toString())}"
            setViewVisible(findViewById<TextView>(R.id.tv_renting_time_price), false)
            setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_lock), false)
            setViewVisible(findViewById<TextView>(R.id.tv_starting_price), false)
            setViewVisible(findViewById<TextView>(R.id.tv_subtotal_cost), false)
            setViewVisible(findViewById<LinearLayout>(R.id.rl_renting_coupon), false)
            setViewVisible(findViewById<View>(R.id.v_renting_coupon), true)
            setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_insurance_fee), false)
            setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_new_user), false)
            setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_new_user), false)
            // No dispatch bill hides both dispatch rows. With a bill, each row shows only for a
            // non-zero amount. A non-zero coupon also forces the fee row visible with the coupon
            // amount, replacing the dispatchCost text: a cost of 500 with a coupon of 500 reads
            // 500 and -500.
            if (dispatchBill.isNullOrEmpty()) {
                findViewById<RelativeLayout>(R.id.rl_renting_scheduling_fee).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rl_renting_dis).visibility = View.GONE
            } else {
                if (dispatchCost!=0L){
                    findViewById<RelativeLayout>(R.id.rl_renting_scheduling_fee).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_renting_scheduling_fee).text =
                        String.format(resources.getString(if (!UserSession.instance.isEnableMangoBalance)  R.string.main_renting_cost else R.string.main_renting_cost_gb), formatYuan(
                            dispatchCost.toString()) )
                }
                if (dispatchCouponCost!=0L){
                    findViewById<RelativeLayout>(R.id.rl_renting_dis).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.rl_renting_dis_tv).text =
                        "-"+String.format(resources.getString(if (!UserSession.instance.isEnableMangoBalance)  R.string.main_renting_cost else R.string.main_renting_cost_gb), formatYuan(
                            dispatchCouponCost.toString()) )
                    //调度抵扣 调度金额 同步展示
                    setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_scheduling_fee), true)
                    findViewById<TextView>(R.id.tv_renting_scheduling_fee).text =
                        String.format(resources.getString(if (!UserSession.instance.isEnableMangoBalance)  R.string.main_renting_cost else R.string.main_renting_cost_gb), formatYuan(
                            dispatchCouponCost.toString()) )
                }
            }
            // The paid total is revealed again here after resetCostRows hid it.
            setViewVisible(findViewById<LinearLayout>(R.id.ll_actual_payment), true)
            //设置单位
            findViewById<TextView>(R.id.ss).text = if (UserSession.instance.isEnableMangoBalance) "果币" else "元"
            findViewById<TextView>(R.id.tv_actual_payment).text =
                formatYuan((order.payInfo ?: PayInfo::class.java.newInstance()).totalAmount.toString())
        } else {
            // area, the vip text and the separator form a discount suffix, e.g. rate 0.8 with
            // vipDiscountRate "9.5" gives "停车区8折 会员9.5折"; mResult adds the space only when both
            // parts exist.
            var area = ""
            if (stockDiscount.isNotEmpty()) {
                area = "停车区$stockDiscount"
            }
            var vipDiscount1 = ""
            if ((order.price ?: Price::class.java.newInstance()).vipDiscountRate.isNotEmpty()) {
                vipDiscount1 = "会员" + (order.price ?: Price::class.java.newInstance()).vipDiscountRate + "折"
            }
            var mResult = ""
            if (area.isNotEmpty() && (order.price ?: Price::class.java.newInstance()).vipDiscountRate.isNotEmpty()) {
                mResult = " "
            }

            //库存车型
            findViewById<TextView>(R.id.tv_stock_bike_type).text = unit
            //里程计价
            if ((order.price ?: Price::class.java.newInstance()).chargeType.toString() == "1") {
                // Only chargeType 1 shows the mileage row, but its texts below are filled either
                // way.
                setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_mileage), true)
            } else {
                setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_mileage), false)
            }

            // actualUnit is the per-kilometre price. In the price text below, the discount suffix
            // is attached only to the 元 form, so 果币 mode shows the bare unit price.
            var mileageUnitPrice = formatYuan((((order.payInfo ?: PayInfo::class.java.newInstance()).rent
                ?: PayInfo.RentBean::class.java.newInstance()).mileageRent
                ?: PayInfo.RentBean.MileageRentBean::class.java.newInstance()).actualUnit.toString())
            //骑行总计
            findViewById<TextView>(R.id.tv_renting_mileage).text =
                String.format(resources.getString(R.string.str_mileage_fee), mileageUnitActual.toString())
            //骑行费用的单价显示
            findViewById<TextView>(R.id.tv_renting_mileage_price).text =
                if (UserSession.instance.isEnableMangoBalance) "${mileageUnitPrice}果币/公里" else "${mileageUnitPrice}元/公里" + " " + area + mResult + vipDiscount1

            // 骑行费用小计
            findViewById<TextView>(R.id.tv_renting_mileage_cost).text = String.format(
                resources.getString(
                    if (!UserSession.instance.isEnableMangoBalance) R.string.main_renting_cost else R.string.main_renting_cost_gb
                ), formatYuan(mileageRentActual.toString())
            )
            //时长计价
            if ((order.price ?: Price::class.java.newInstance()).enableLock) {
                // With locking enabled the riding row shows only riding minutes, and its cost
                // leaves out the lock charge, e.g. actualTotal 500 minus totalByLock 120 gives
                // 380. The lock part moves to its own row.
                var timeUnitPrice = formatYuan((((order.payInfo ?: PayInfo::class.java.newInstance()).rent
                    ?: PayInfo.RentBean::class.java.newInstance()).timeRent
                    ?: PayInfo.RentBean.TimeRentBean::class.java.newInstance()).actualUnit.toString())
                setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_time), true)
                findViewById<TextView>(R.id.tv_renting_time).text =
                    String.format(resources.getString(R.string.str_time_fee_riding), totalTimeDuration.toString())
                // As with mileage, the discount suffix follows only the 元 form of the unit price.
                findViewById<TextView>(R.id.tv_renting_time_price).text =
                    if (UserSession.instance.isEnableMangoBalance) "${timeUnitPrice}果币/分钟" else "${timeUnitPrice}元/分钟 $area$mResult$vipDiscount1"
                findViewById<TextView>(R.id.tv_renting_time_cost).text = String.format(
                    resources.getString(
                        if (!UserSession.instance.isEnableMangoBalance) R.string.main_renting_cost else R.string.main_renting_cost_gb
                    ), formatYuan((timeRentActual - timeRentUnAvtual).toString())
                )
                // 临时锁车费用
                if (timeRentUnAvtual != 0L) {
                    // fee starts as the lock charge and is replaced by the flat extra-discount
                    // amount when the short-lock rule applies.
                    var fee = timeRentUnAvtual.toDouble()
                    setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_lock), true)
                    // 临时锁车单价
                    var timeUnitPriceByLock: String = if ((order.price ?: Price::class.java.newInstance()).enableLock) {
                        (order.price ?: Price::class.java.newInstance()).timeUnitByLock.toString()
                    } else {
                        (order.price ?: Price::class.java.newInstance()).timeUnit.toString()
                    }
                    // This branch runs only with enableLock true, so the price formatted here is
                    // timeUnitByLock.
                    timeUnitPriceByLock = formatYuan(timeUnitPriceByLock)
                    val stringByLock = if (UserSession.instance.isEnableMangoBalance) "${timeUnitPriceByLock}果币/分钟" else "${timeUnitPriceByLock}元/分钟"
                    findViewById<TextView>(R.id.tv_renting_lock_price).text = "临时锁车计价：${stringByLock}"
                    if ((order.price ?: Price::class.java.newInstance()).enableExtraDiscountByLock) {
                        // Short locks cost a flat amount: with extraDiscountMinutesByLock 10, a
                        // 10-minute lock qualifies because the test is <=. The note line then
                        // shows extraDiscountAmountByLock.
                        if (unlockTimeDuration <= (order.price ?: Price::class.java.newInstance()).extraDiscountMinutesByLock.toInt()) {
                            setViewVisible(findViewById<TextView>(R.id.tv_renting_lock_mini_price), true)
                            val miniString = (order.price ?: Price::class.java.newInstance()).extraDiscountMinutesByLock.toInt().toString()
                            val miniFee = formatYuan((order.price ?: Price::class.java.newInstance()).extraDiscountAmountByLock.toString())
                            val priceUnit = if (UserSession.instance.isEnableMangoBalance) "果币" else "元"
                            findViewById<TextView>(R.id.tv_renting_lock_mini_price).text = "临时锁车${miniString}分钟内：$miniFee$priceUnit"
                            // Overrides fee so the lock cost row below matches the flat amount in
                            // the note line.
                            fee = (order.price ?: Price::class.java.newInstance()).extraDiscountAmountByLock.toDouble()
                        }
                    }
                    // The label shows the lock minutes, e.g. 8 gives "临时锁车时间费(8分钟)".
                    findViewById<TextView>(R.id.tv_renting_lock).text = "临时锁车时间费($unlockTimeDuration" + "分钟)"
                    findViewById<TextView>(R.id.tv_renting_lock_cost).text = String.format(
                        resources.getString(if (!UserSession.instance.isEnableMangoBalance) R.string.main_renting_cost else R.string.main_renting_cost_gb), formatYuan(
                            fee.toString()
                        )
                    )
                }
            } else {
                // Without locking, lock minutes are folded into the time total and the whole time
                // rent stays on one row.
                setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_lock), false)
                var timeUnitPrice3 = formatYuan((((order.payInfo ?: PayInfo::class.java.newInstance()).rent
                    ?: PayInfo.RentBean::class.java.newInstance()).timeRent
                    ?: PayInfo.RentBean.TimeRentBean::class.java.newInstance()).actualUnit.toString())

                // The label uses timeUnitActual, riding plus lock minutes, and the cost is the
                // full timeRentActual.
                setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_time), true)
                //骑行总计
                findViewById<TextView>(R.id.tv_renting_time).text =
                    String.format(resources.getString(R.string.str_time_fee), timeUnitActual.toString())
                //骑行了费用的单价显示
                findViewById<TextView>(R.id.tv_renting_time_price).text =
                    if (UserSession.instance.isEnableMangoBalance) "${timeUnitPrice3}果币/分钟" else "${timeUnitPrice3}元/分钟" + " " + area + mResult + vipDiscount1

                //骑行费用小计
                findViewById<TextView>(R.id.tv_renting_time_cost).text = String.format(resources.getString(if (!UserSession.instance.isEnableMangoBalance)  R.string.main_renting_cost else R.string.main_renting_cost_gb), formatYuan(
                    timeRentActual.toString()))
            }
            // The subtotal covers only the mileage and time rent; coupons, insurance and dispatch
            // have their own rows. A higher floor cost replaces the sum, e.g. 120 + 80 = 200
            // against a floor of 300 shows 300, and isHistory turns on the 起步价 note.
            var subtotal = (mileageRentActual + timeRentActual)
            var isHistory = false
            if ((order.price ?: Price::class.java.newInstance()).floorCost.toLong() > subtotal) {
                subtotal = (order.price ?: Price::class.java.newInstance()).floorCost.toLong()
                isHistory = true
            }

            /** 骑行费用汇总部分 */
            // 小计
            findViewById<TextView>(R.id.tv_subtotal_cost).text =
                "小计：" + formatYuan(subtotal.toString()) + " " + if (UserSession.instance.isEnableMangoBalance) "果币" else "元"
            setViewVisible(findViewById<TextView>(R.id.tv_subtotal_cost), true)
            // 起步价
            val to = formatYuan((order.price ?: Price::class.java.newInstance()).floorCost.toString())
            // The closing parenthesis is part of the unit text and completes "(起步价 ..." below.
            val techicalPriceTan = if (UserSession.instance.isEnableMangoBalance) "果币)" else "元)"
            findViewById<TextView>(R.id.tv_starting_price).text =
                "(起步价 $to $techicalPriceTan"
            // The 起步价 note is visible only when the floor cost replaced the sum.
            setViewVisible(findViewById<TextView>(R.id.tv_starting_price), isHistory)
            // The margins depend on whether the 起步价 line sits beside the subtotal. Both branches
            // set the subtotal margin again because the same params object is reused on every
            // poll.
            val layoutParams = findViewById<TextView>(R.id.tv_subtotal_cost).layoutParams as LinearLayout.LayoutParams
            if (isHistory) {
                layoutParams.topMargin = resources.getDimension(R.dimen.pd_7).toInt()
                findViewById<TextView>(R.id.tv_subtotal_cost).layoutParams = layoutParams
                val layoutParams1 =
                    findViewById<TextView>(R.id.tv_starting_price).layoutParams as LinearLayout.LayoutParams
                layoutParams1.topMargin = resources.getDimension(R.dimen.pd_18).toInt()
                findViewById<TextView>(R.id.tv_starting_price).layoutParams = layoutParams1
            } else {
                layoutParams.topMargin = resources.getDimension(R.dimen.pd_18).toInt()
                findViewById<TextView>(R.id.tv_subtotal_cost).layoutParams = layoutParams
            }

            setViewVisible(findViewById<View>(R.id.v_subtotal_cost_line), true)

            // A zero coupon leaves the coupon row hidden; the card branches further down may still
            // reveal it and overwrite its amount.
            if (couponActual != 0L) {
                setViewVisible(findViewById<LinearLayout>(R.id.rl_renting_coupon), true)
                setViewVisible(findViewById<View>(R.id.v_renting_coupon), true)
                findViewById<TextView>(R.id.tv_renting_coupon).text = "-" + String.format(
                    resources.getString(if (!UserSession.instance.isEnableMangoBalance) R.string.main_renting_cost else R.string.main_renting_cost_gb),
                    formatYuan(couponActual.toString())
                )
            }

            // Insurance, the new-user reduction and dispatch each appear only when their amount is
            // non-zero; reductions get a leading "-".
            if (insuranceAmount != 0L) {
                findViewById<RelativeLayout>(R.id.rl_renting_insurance_fee).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_renting_insurance_fee).text = String.format(resources.getString(if (!UserSession.instance.isEnableMangoBalance)  R.string.main_renting_cost else R.string.main_renting_cost_gb), formatYuan(
                    insuranceAmount.toString()))
            }
            if (newUserReductionCost!=0L){
                setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_new_user),true)
                findViewById<TextView>(R.id.rl_renting_new_user_tv).text =
                    "-" +  String.format(resources.getString(if (!UserSession.instance.isEnableMangoBalance)  R.string.main_renting_cost else R.string.main_renting_cost_gb), formatYuan(
                        newUserReductionCost.toString()) )
            }


            // The same dispatch rules as the chartered layout: no bill hides both rows, and a
            // non-zero coupon also shows the fee row with the coupon amount.
            if (dispatchBill.isNullOrEmpty()) {
                findViewById<RelativeLayout>(R.id.rl_renting_scheduling_fee).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rl_renting_dis).visibility = View.GONE
            } else {
                if (dispatchCost!=0L){
                    findViewById<RelativeLayout>(R.id.rl_renting_scheduling_fee).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_renting_scheduling_fee).text =
                        String.format(resources.getString(if (!UserSession.instance.isEnableMangoBalance)  R.string.main_renting_cost else R.string.main_renting_cost_gb), formatYuan(dispatchCost.toString()) )
                }
                if (dispatchCouponCost!=0L){
                    findViewById<RelativeLayout>(R.id.rl_renting_dis).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.rl_renting_dis_tv).text =
                        "-"+ String.format(resources.getString(if (!UserSession.instance.isEnableMangoBalance)  R.string.main_renting_cost else R.string.main_renting_cost_gb), formatYuan(
                            dispatchCouponCost.toString()) )
                    setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_scheduling_fee), true)
                    findViewById<TextView>(R.id.tv_renting_scheduling_fee).text =
                        String.format(resources.getString(if (!UserSession.instance.isEnableMangoBalance)  R.string.main_renting_cost else R.string.main_renting_cost_gb), formatYuan(
                            dispatchCouponCost.toString()) )
                }
            }
            setViewVisible(findViewById<LinearLayout>(R.id.ll_actual_payment), true)

            findViewById<TextView>(R.id.ss).text = if (UserSession.instance.isEnableMangoBalance) "果币" else "元"
            // Later branches may overwrite this text, e.g. a plain "0" for a zero total with no
            // card or coupon.
            findViewById<TextView>(R.id.tv_actual_payment).text =
                formatYuan((order.payInfo ?: PayInfo::class.java.newInstance()).totalAmount.toString())
            // A bad order with nothing to pay reuses the payment-method row as a notice: the arrow
            // is hidden and the text depends on whether mileageUnit is 0. resetCostRows restores
            // both before the next bind.
            if (order?.isBad == true && (realAmount == 0L)) {
                setViewVisible(findViewById<LinearLayout>(R.id.ll_view_payment_method),true)
                setViewVisible(findViewById<ImageView>(R.id.iv_view_payment_method),false)
                if ((order.price ?: Price::class.java.newInstance()).mileageUnit.toInt() == 0) {
                    findViewById<TextView>(R.id.tv_view_payment_method).text = "骑行时间太短不计费"
                } else {
                    findViewById<TextView>(R.id.tv_view_payment_method).text = "骑行时间和距离太短不计费"
                }
            } else if (order.isFreeRideCard) {
                //免费骑行卡 展示 对应的免费信息 再展示所有优惠后 实际使用信息
                setViewVisible(findViewById<LinearLayout>(R.id.rl_renting_coupon), true)//优惠券布局
                // Shown even when couponActual was 0; the name and amount set here replace any
                // coupon text written above and use freeOrderAmount.
                setViewVisible(findViewById<View>(R.id.v_renting_coupon), true)//优惠券分割线
                findViewById<TextView>(R.id.tv_renting_coupon_name).text = getString(R.string.str_free_ride_card)
                findViewById<TextView>(R.id.tv_renting_coupon).text = "-" + String.format(
                    resources.getString(if (!UserSession.instance.isEnableMangoBalance) R.string.main_renting_cost else R.string.main_renting_cost_gb),
                    formatYuan(couponReductionAmount.toString())
                )
                // bindCardCosts splits the free amount into mileage, lock-time and riding-time
                // rows.
                bindCardCosts(
                    mileageRentByLock, mileageRent, timeRentByUnlock, unlockTimeDuration, timeRentByLock, totalTimeDuration
                )

            } else if (order.isCommutingCardOrder) {
                //通勤卡 展示 对应的免费信息 再展示所有优惠后 实际使用信息
                if (couponReductionAmount.toInt() == 0) {//免费信息共 0 （没有用到免费时的布局）
                    // A commuting card that covered nothing hides the coupon row, even one
                    // revealed above for couponActual, and skips the card breakdown.
                    setViewVisible(findViewById<LinearLayout>(R.id.rl_renting_coupon), false)//优惠券布局
                    setViewVisible(findViewById<View>(R.id.v_renting_coupon), false)//优惠券分割线
                } else {//用到了免费信息（展示免费信息的布局）
                    setViewVisible(findViewById<LinearLayout>(R.id.rl_renting_coupon), true)//优惠券布局
                    setViewVisible(findViewById<View>(R.id.v_renting_coupon), true)//优惠券分割线
                    findViewById<TextView>(R.id.tv_renting_coupon_name).text = getString(R.string.str_free_ride_card_commutes)
                    findViewById<TextView>(R.id.tv_renting_coupon).text = "-" + String.format(
                        resources.getString(if (!UserSession.instance.isEnableMangoBalance) R.string.main_renting_cost else R.string.main_renting_cost_gb),
                        formatYuan(couponReductionAmount.toString())
                    )
                    bindCardCosts(
                        mileageRentByLock, mileageRent, timeRentByUnlock, unlockTimeDuration, timeRentByLock, totalTimeDuration
                    )
                }
            } else if (order.isFreeTrip) {
                // 免单券
                setViewVisible(findViewById<LinearLayout>(R.id.rl_renting_coupon), true)//优惠券布局
                setViewVisible(findViewById<View>(R.id.v_renting_coupon), true)//优惠券分割线
                // A free-trip coupon uses the same row with a fixed name and the same breakdown as
                // the card cases.
                findViewById<TextView>(R.id.tv_renting_coupon_name).text = "免单券"
                findViewById<TextView>(R.id.tv_renting_coupon).text = "-" + String.format(
                    resources.getString(if (!UserSession.instance.isEnableMangoBalance) R.string.main_renting_cost else R.string.main_renting_cost_gb),
                    formatYuan(couponReductionAmount.toString())
                )
                bindCardCosts(
                    mileageRentByLock, mileageRent, timeRentByUnlock, unlockTimeDuration, timeRentByLock, totalTimeDuration
                )
            }else if (realAmount == 0L) {
                // Reached only when no bad-order or card case applied; it shows a bare "0" instead
                // of the formatted total.
                findViewById<TextView>(R.id.tv_actual_payment).text = "0"
            }

            // When nothing was taken from either balance, the full paid amount is shown as the
            // recharge deduction. For example, 0 becomes realAmount 350, shown as "-350".
            var rechargeTotal = rechargeActual
            if (rechargeTotal == 0L && redPacketActual == 0L) {
                rechargeTotal = realAmount
            }
            //充值
            if (rechargeTotal != 0L) {
                // Recorded so the toggle listener knows to open the recharge row; the row itself
                // stays hidden until the user expands it.
                rechargeBalanceShown = true
                findViewById<TextView>(R.id.tv_recharge_balance).text = "-" + String.format(
                    resources.getString(if (!UserSession.instance.isEnableMangoBalance) R.string.main_renting_cost else R.string.main_renting_cost_gb),
                    formatYuan(rechargeTotal.toString())
                )
            }
//        赠送
            if (redPacketActual != 0L) {
                // Recorded so the toggle listener knows to open the gift row.
                giftBalanceShown = true
                findViewById<TextView>(R.id.tv_gift_balance).text = "-" + String.format(
                    resources.getString(
                        if (!UserSession.instance.isEnableMangoBalance) R.string.main_renting_cost else R.string.main_renting_cost_gb
                    ), formatYuan(redPacketActual.toString())
                )
            }
            // 如果 充值 和 赠送 都为0 则 不展示 支付方式的切换
            if (rechargeBalanceShown || giftBalanceShown) {
                // The listener replaces any earlier one and reveals only rows whose flag is set,
                // e.g. with only a gift deduction, expanding shows rl_gift_balance alone.
                setViewVisible(findViewById<LinearLayout>(R.id.ll_view_payment_method), true)
                findViewById<LinearLayout>(R.id.ll_view_payment_method).setOnClickListener {
                    // The flag lasts until resetCostRows, so a poll re-bind collapses the rows and
                    // turns the arrow back.
                    paymentExpanded = !paymentExpanded
                    if (paymentExpanded) {
                        findViewById<ImageView>(R.id.iv_view_payment_method).rotation = 180F

                        setViewVisible(findViewById<RelativeLayout>(R.id.rl_recharge_balance), rechargeBalanceShown)
                        setViewVisible(findViewById<RelativeLayout>(R.id.rl_gift_balance), giftBalanceShown)

                    } else {
                        findViewById<ImageView>(R.id.iv_view_payment_method).rotation = 0F
                        setViewVisible(findViewById<RelativeLayout>(R.id.rl_recharge_balance), false)
                        setViewVisible(findViewById<RelativeLayout>(R.id.rl_gift_balance), false)
                    }
                }
            }
        }
    }

    /**
     * Shows up to three card discount rows, each only when its discounted amount is non-zero. Each
     * row pairs the amount with the quantity it covers: distance through formatMileage, lock
     * minutes, or riding minutes. resetCostRows does not touch these rows; each call here sets
     * every one of them shown or hidden.
     */
    private fun bindCardCosts(
        mileageRentByLock: Long, mileageRent: Long, timeRentByUnlock: Long, unlockTimeDuration: Long,
        timeRentByLock: Long, totalTimeDuration: Long
    ) {
        // 骑行里程
        if (mileageRentByLock.toInt() == 0) {
            setViewVisible(findViewById<RelativeLayout>(R.id.rl_card_ride_course), false)//骑行里程
        } else {
            setViewVisible(findViewById<RelativeLayout>(R.id.rl_card_ride_course), true)//骑行里程
            // The label shows route.distance through formatMileage, while the regular mileage row
            // uses calculateDistance.
            findViewById<TextView>(R.id.tv_card_ride_course).text =
                String.format(resources.getString(R.string.str_mileage_fee), formatMileage(mileageRent.toString()))
            findViewById<TextView>(R.id.tv_card_ride_course_sale).text = "-" + String.format(
                resources.getString(if (!UserSession.instance.isEnableMangoBalance) R.string.main_renting_cost else R.string.main_renting_cost_gb),
                formatYuan(mileageRentByLock.toString())
            )
        }
        // 临时锁车时间
        if (timeRentByUnlock.toInt() == 0) {
            setViewVisible(findViewById<RelativeLayout>(R.id.rl_card_colck_time), false)//临时锁车时间
        } else {
            setViewVisible(findViewById<RelativeLayout>(R.id.rl_card_colck_time), true)//临时锁车时间
            // The lock-time row pairs the lock discount with the totalDurationByLock minutes.
            findViewById<TextView>(R.id.tv_card_colck_time).text =
                String.format(resources.getString(R.string.str_clock_time_fee), unlockTimeDuration.toString())
            findViewById<TextView>(R.id.tv_card_colck_time_sale).text = "-" + String.format(
                resources.getString(if (!UserSession.instance.isEnableMangoBalance) R.string.main_renting_cost else R.string.main_renting_cost_gb),
                formatYuan(timeRentByUnlock.toString())
            )
        }

        //骑行时间
        if (timeRentByLock.toInt() == 0) {
            setViewVisible(findViewById<RelativeLayout>(R.id.rl_card_ride_time), false)//骑行时间
        } else {
            setViewVisible(findViewById<RelativeLayout>(R.id.rl_card_ride_time), true)//骑行时间
            // The riding-time row pairs the riding discount with the totalDuration minutes, using
            // the same label string as the lock-enabled riding row.
            findViewById<TextView>(R.id.tv_card_ride_time).text =
                String.format(resources.getString(R.string.str_time_fee_riding), totalTimeDuration.toString())
            findViewById<TextView>(R.id.tv_card_ride_time_sale).text = "-" + String.format(
                resources.getString(if (!UserSession.instance.isEnableMangoBalance) R.string.main_renting_cost else R.string.main_renting_cost_gb),
                formatYuan(timeRentByLock.toString())
            )
        }
    }

    /**
     * Returns the page to its base state before each bind. It hides every optional cost row, drops
     * the payment-method listener, restores the toggle text and arrow the bad-order notice may
     * have changed, and clears the three flags the listener reads.
     */
    private fun resetCostRows() {
        setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_mileage), false)
        setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_time), false)
        setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_lock), false)
        setViewVisible(findViewById<TextView>(R.id.tv_renting_lock_mini_price), false)
        setViewVisible(findViewById<TextView>(R.id.tv_starting_price), false)
        setViewVisible(findViewById<TextView>(R.id.tv_subtotal_cost), false)
        setViewVisible(findViewById<View>(R.id.v_subtotal_cost_line), false)
        setViewVisible(findViewById<LinearLayout>(R.id.rl_renting_coupon), false)
        setViewVisible(findViewById<View>(R.id.v_renting_coupon), false)
        setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_scheduling_fee), false)//调度费用
        setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_dis), false)
        setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_new_user), false)
        setViewVisible(findViewById<TextView>(R.id.surplus_have), false)
        setViewVisible(findViewById<RelativeLayout>(R.id.rl_renting_insurance_fee), false)
        setViewVisible(findViewById<LinearLayout>(R.id.ll_actual_payment), false)
        setViewVisible(findViewById<LinearLayout>(R.id.ll_view_payment_method), false)
        // Cleared because a re-bind may not register a new listener, and the hidden row must not
        // keep the old one.
        findViewById<LinearLayout>(R.id.ll_view_payment_method).setOnClickListener(null)
        findViewById<TextView>(R.id.tv_view_payment_method).text = "查看支付方式"
        setViewVisible(findViewById<ImageView>(R.id.iv_view_payment_method), true)
        findViewById<ImageView>(R.id.iv_view_payment_method).rotation = 0F
        paymentExpanded = false
        rechargeBalanceShown = false
        giftBalanceShown = false
        setViewVisible(findViewById<RelativeLayout>(R.id.rl_recharge_balance), false)//充值余额
        setViewVisible(findViewById<RelativeLayout>(R.id.rl_gift_balance), false)//赠送余额
    }

    /**
     * State 2 is a poll; any other value is a load the user waits on. A poll error is sent as 0 so
     * the page stays and re-binds, and other errors are sent as 1 with the reason. onFinish sends
     * 0 without checking state.
     */
    private fun requestOrder(state: Int) {
        orderLoader().loadOrderDetail(object : SessionErrorHandler() {
            override fun handleError(reason: String, code: Int) {
                sendMessage(if (state == 2) 0 else 1, reason)
            }

            override fun onFinish() {
                sendEmptyMessage(0)
            }
        }, orderId)
    }

    /**
     * Releases the loader through closeFields and drops the reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        orderLoader().closeFields()
        service = null
    }

    /**
     * The first call creates an OrderDetailLoader and later calls reuse it, so the detail it
     * loaded is the one onMessage reads.
     */
    private fun orderLoader(): OrderDetailApi {
        if (null == service) {
            service = OrderDetailLoader()
        }
        return service!!
    }
}
