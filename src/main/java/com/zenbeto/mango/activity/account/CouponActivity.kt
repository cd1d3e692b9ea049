/*
 * Lists the recharge coupons for the amount it was given and returns the one the user picks.
 * initData binds the adapter to the repository's coupon list, shows the loading view and starts
 * the fetch. The fetch callbacks post message 0 or 1 to the handler, and onMessage switches the
 * loading view and refreshes the rows. A tap on a row goes through chooseCoupon, which either
 * refuses the coupon or sets the result and finishes. The repository is created lazily and closed
 * in onDestroy.
 */
package com.zenbeto.mango.activity.account

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.pelmebex.app.formatYuan
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.time.reformatDate
import com.zenbeto.mango.core.wegdit.adapter.BaseRecyclerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.loading.LoadingLayout
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.bean.CouponBean
import com.zenbeto.mango.service.network.impl.RechargeCouponRepository

/**
 * 选择充返券：充值页以请求码 1122 打开，传入充值金额 money（分）；
 * 选中一张可用的充返券后以结果码 1123 带回 coupon_money（元）和 coupon_id
 */
class CouponActivity : WqUmengActivity() {

    /**
     * Created on first use by getCouponRepository and closed and cleared in onDestroy.
     */
    private var couponRepository: RechargeCouponRepository? = null
    private var adapter: CouponAdapter? = null

    override fun getLayoutId(): Int = R.layout.activity_coupon

    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

    override fun createHandler(): Handler = ActivityHandler(this)

    // 0 充返券已加载，1 加载失败
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                val loading = findViewById<LoadingLayout>(R.id.coupon_loading)
                // The empty state shows the text set in initData. Otherwise the list is shown.
                if (getCouponRepository().requireCoupons().isEmpty()) loading.showEmpty() else loading.showContent()
                getAdapter().notifyDataSetChanged()
            }
            1 -> {
                // The text comes from the "msg" value that sendMessage(1, reason) stores, passed
                // through extractCode.
                findViewById<LoadingLayout>(R.id.coupon_loading).showError()
                        .setErrorText(msg.data.getString("msg").extractCode())
            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("选择充返券")
        findViewById<LoadingLayout>(R.id.coupon_loading).setEmptyText("暂无可用的充返券").showLoading()
        val list = findViewById<RecyclerView>(R.id.coupon_list)
        list.layoutManager = LinearLayoutManager(this)
        // The adapter holds the list that requireCoupons returns at this point. Message 0 only
        // notifies it, so the rows are whatever that list holds when the message arrives.
        list.adapter = getAdapter()
        // The recharge screens pass the amount in fen, e.g. "1000" or "1000.0".
        val rechargeAmount = intent.getStringExtra("money")?.toDoubleOrNull() ?: 0.0
        // The callbacks only post messages, so the views are updated in onMessage on the handler.
        getCouponRepository().fetchCoupons(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(1, reason)
            }
        }, Math.round(rechargeAmount))
    }

    /**
     * An unusable coupon stays in the list but cannot be chosen.
     */
    private fun chooseCoupon(coupon: CouponBean) {
        if (!coupon.available) {
            // The page stays open so another coupon can be picked.
            toast("该充返券不满足使用条件")
            return
        }
        // Amounts go back in yuan: an originalAmount of 500 becomes "5" through formatYuan, and
        // the id comes from _id.
        setResult(RESULT_COUPON, Intent()
                .putExtra("coupon_money", formatYuan(coupon.originalAmount.toString()))
                .putExtra("coupon_id", coupon._id))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing the repository's resources here ends its request, and clearing the field means a
        // later getCouponRepository builds a new one.
        NetworkUtils.closeFields(getCouponRepository())
        couponRepository = null
    }

    private fun getCouponRepository(): RechargeCouponRepository {
        if (couponRepository == null) {
            couponRepository = RechargeCouponRepository()
        }
        return couponRepository!!
    }

    private fun getAdapter(): CouponAdapter {
        if (adapter == null) {
            // Built once with the item_recharge_coupon row layout. Later loads only notify it.
            adapter = CouponAdapter(getCouponRepository().requireCoupons(), R.layout.item_recharge_coupon)
        }
        return adapter!!
    }

    private inner class CouponAdapter(list: List<CouponBean>, layoutId: Int) : BaseRecyclerAdapter<CouponBean>(list, layoutId) {
        override fun convert(holder: RecyclerViewHolder, item: CouponBean, position: Int) {
            // formatYuan trims trailing zeros: a validAmount of 10000 gives "100.00" and then
            // "100", so the threshold reads "充值满100元可用".
            holder.setText(R.id.coupon_name, item.name)
                    .setText(R.id.coupon_money, "￥" + formatYuan(item.originalAmount.toString()))
                    .setText(R.id.coupon_threshold, "充值满" + formatYuan(item.validAmount.toString()) + "元可用")
                    .setText(R.id.coupon_expires, "有效期至" + item.expires.reformatDate(Constants.时间解析格式.年月日))
                    .setVisibility(R.id.coupon_state, if (item.available) View.GONE else View.VISIBLE)
            // Each bind sets a fresh listener for the current item, so a recycled row picks the
            // coupon it now shows. Taps less than 500 ms apart are dropped.
            holder.itemView.setDebouncedClickListener { chooseCoupon(item) }
        }
    }

    companion object {
        /** Matches the 1123 the recharge screens check for request 1122. */
        private const val RESULT_COUPON = 1123
    }
}
