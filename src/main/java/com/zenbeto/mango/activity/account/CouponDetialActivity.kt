/*
 * Shows a user's cards and coupons in four swipeable tabs, each an AutoRecycleView on its own
 * ViewPager page, with an indicator line under the tab row. initData reads the "from" extra,
 * builds the pages and their list listeners, and starts a load for the first tab. Tab clicks and
 * page swipes both lead into updateTabs, which tracks currentTab and loads a tab's list the first
 * time it is shown empty. loadData asks the shared WalletRepository2 for results offset by the
 * current list size, and the message it sends returns through onMessage to addData or setData on
 * the list of the tab that was current when the request began.
 */
package com.zenbeto.mango.activity.account

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.constraint.ConstraintLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.zenbeto.mango.R
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.tryQuietly
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.time.formatMillis
import com.zenbeto.mango.core.time.logWithTag
import com.zenbeto.mango.core.time.formatTrimmed
import com.zenbeto.mango.core.time.reformatDate
import com.zenbeto.mango.core.ui.list.AutoListenerAdapter
import com.zenbeto.mango.core.ui.list.AutoRecycleView
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.impl.WalletRepository2
import com.zenbeto.mango.service.network.bean.CouponCardListBean

import kotlinx.android.synthetic.main.activity_coupon_detial.*

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.toast

/**
 * Relies on initViews having run before loadData or onMessage, since both read the four lateinit
 * lists.
 */
class CouponDetialActivity : WqUmengTouchActivity() {
    /**
     * Width of one tab, a quarter of the tab row; it stays 0 until the post in initViews runs
     * after layout, so early indicator offsets start from 0.
     */
    private var tabWidth = 0
    /**
     * Created on first use by getCardRepository and then reused, so the fetch in loadData and the
     * getters read in onMessage go to one instance.
     */
    private var cardRepository: WalletRepository2? = null

    // 当前默认选中的TAB
    private var currentTab = 0

    /**
     * Pages in tab order 0 to 3; the adapter serves these same views and onPageScrolled divides by
     * the list's size, which is 4.
     */
    private var pageViews = ArrayList<View>()

    /**
     * Start-tab selector read from the "from" extra: "card" opens tab 0, "card_tq" opens tab 2,
     * and any other value opens tab 3.
     */
    private var cardType = "card"
    /**
     * Lists for tabs 0 to 3, assigned in initViews; each binds a different bean type in its
     * onBind.
     */
    private lateinit var firstAutoList: AutoRecycleView
    private lateinit var secondAutoList: AutoRecycleView
    private lateinit var thirdAutoList: AutoRecycleView
    private lateinit var fourthAutoList: AutoRecycleView

    override fun getLayoutId(): Int {
        return R.layout.activity_coupon_detial
    }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvView(this)
    }

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    // 0 提示信息，1 加载更多，2 刷新
    override fun onMessage(msg: Message) {
        // The target list is the tab the request was sent for, carried as the message text.
        // Without that text, the tab selected at handling time is used.
        when (msg.what) {
            // Code 0 carries the error text from handleError, which is passed through extractCode
            // before it is shown.
            0 -> toast(msg.data.getString("msg").extractCode())

            // Load more appends the repository's list for that tab; for example, tab 2 adds
            // getCommutingCards2 to thirdAutoList.
            1 -> {
                when (msg.data.getString("msg")?.toIntOrNull() ?: currentTab) {
                    0 -> firstAutoList.addData(getCardRepository().getFreeRideCards())
                    1 -> secondAutoList.addData(getCardRepository().getFreeDeposits())
                    2 -> thirdAutoList.addData(getCardRepository().getCommutingCards2())
                    3 -> fourthAutoList.addData(getCardRepository().getCoupons())
                }
            }
            // Refresh replaces the list's contents, which matches onRefresh having cleared the
            // list before the request.
            2 -> {
                when (msg.data.getString("msg")?.toIntOrNull() ?: currentTab) {
                    0 -> firstAutoList.setData(getCardRepository().getFreeRideCards())
                    1 -> secondAutoList.setData(getCardRepository().getFreeDeposits())
                    2 -> thirdAutoList.setData(getCardRepository().getCommutingCards2())
                    3 -> fourthAutoList.setData(getCardRepository().getCoupons())
                }
            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        val titleView = contentView as TitleBackBtnCenterTvView
        titleView.setCenterText("卡券记录")

        // If the extra is assigned, cardType replaces the "card" default; it decides the start tab
        // in the post at the end of initViews.
        tryQuietly {
            cardType = intent.getStringExtra("from")
        }

        // initViews must run before bindTabClicks, because the click handlers call updateTabs,
        // which reads the lists it assigns.
        initViews()
        bindTabClicks()
    }

    private fun initViews() {
        // Posted so the row has been measured; for example, a 1080 px row gives tabWidth 270, and
        // the indicator line is set to that width.
        findViewById<LinearLayout>(R.id.ll_tab).post {
            tabWidth = findViewById<LinearLayout>(R.id.ll_tab).width / 4
            findViewById<View>(R.id.line).layoutParams.width = tabWidth
            findViewById<View>(R.id.line).requestLayout()
        }

        // All four pages inflate the same container layout; only the item layout given to
        // setLayout differs per tab.
        val v1 = LayoutInflater.from(this).inflate(R.layout.item_defult_auto, null)
        firstAutoList = v1.findViewById(R.id.auto)
        firstAutoList.setLayout(R.layout.item_ride_card_lv)

        val v2 = LayoutInflater.from(this).inflate(R.layout.item_defult_auto, null)
        secondAutoList = v2.findViewById(R.id.auto)
        secondAutoList.setLayout(R.layout.item_ride_card_lv)

        val v3 = LayoutInflater.from(this).inflate(R.layout.item_defult_auto, null)
        thirdAutoList = v3.findViewById(R.id.auto)
        thirdAutoList.setLayout(R.layout.item_ride_card_tq)

        val v4 = LayoutInflater.from(this).inflate(R.layout.item_defult_auto, null)
        fourthAutoList = v4.findViewById(R.id.auto)
        fourthAutoList.setLayout(R.layout.free_card_item)

        pageViews.add(v1)
        pageViews.add(v2)
        pageViews.add(v3)
        pageViews.add(v4)


        // The four listeners share one pattern: refresh clears the list so loadData sends offset
        // 0, and load more sends the current size as the offset.
        firstAutoList.setAutoListener(object : AutoListenerAdapter() {
            override fun onRefresh() {
                super.onRefresh()
                firstAutoList.data.clear()
                loadData(false)
            }

            override fun onLoadMore() {
                super.onLoadMore()
                loadData(true)
            }

            override fun onEmpty(empty: TextView, emptyImg: ImageView) {
                super.onEmpty(empty, emptyImg)
                emptyImg.backgroundResource = R.drawable.icon_data_empty
                empty.text = "您当前还未购买畅行卡"
            }


            // A missing freeRideCardInfo is replaced by a freshly constructed instance, so the
            // duration text falls back to that class's default validDuration instead of failing on
            // null.
            override fun onBind(holder: RecyclerViewHolder, o: Any, i: Int) = with(holder) {
                var bean = o as CouponCardListBean.FreeRideCardBean

                setText(
                    R.id.tv_use_time,
                    (bean.freeRideCardInfo
                        ?: CouponCardListBean.FreeRideCardBean.FreeRideCardInfoBean::class.java.newInstance())
                        .validDuration.toString() + "天免费畅行"
                ).setText(R.id.tv_card_name, bean.name.toString())


                //利用状态( 0未支付,1生效中,2已过期,3已购买未生效)
                when (bean.state.toInt()) {
                    0 -> {
                        setText(R.id.state, "未支付")
                    }
                    1 -> {
                        setText(R.id.state, "生效中")
                    }
                    2 -> {
                        setText(R.id.state, "已过期")
                    }
                    3 -> {
                        setText(R.id.state, "已购买未生效")
                    }
                    else -> {
                        setText(R.id.state, "未购买")
                    }
                }
                // Only state 1 gets the active background; every other state, including unknown
                // ones, uses the lost background.
                if (bean.state.toInt() == 1) {
                    findViewById<RelativeLayout>(R.id.rl).setBackgroundResource(R.drawable.bg_card_uncash)
                } else {
                    findViewById<RelativeLayout>(R.id.rl).setBackgroundResource(R.drawable.bg_card_lose)
                }

            }
        })

        secondAutoList.setAutoListener(object : AutoListenerAdapter() {
            override fun onRefresh() {
                super.onRefresh()
                secondAutoList.data.clear()
                loadData(false)
            }

            override fun onLoadMore() {
                super.onLoadMore()
                loadData(true)
            }

            override fun onEmpty(empty: TextView, emptyImg: ImageView) {
                super.onEmpty(empty, emptyImg)
                emptyImg.backgroundResource = R.drawable.icon_data_empty
                empty.text = "您当前还未购买免押金卡"
            }

            override fun onBind(holder: RecyclerViewHolder, o: Any, i: Int) = with(holder) {
                // State 3 shows an expiry date and state 1 a valid-until date; any other state
                // clears the text, so a recycled row keeps no old date.
                val bean = o as CouponCardListBean.FreeDeposit
                val date = findViewById<TextView>(R.id.tv_use_time)
                when (bean.state.toInt()) {
                    3 -> {
                        date.text = "失效日期：" + bean.expiredAt.reformatDate(Constants.时间解析格式.年月日时分秒)
                    }
                    1 -> {
                        date.text = "有效期至：" + bean.expiredAt.reformatDate(Constants.时间解析格式.年月日时分秒)
                    }
                    else -> {
                        date.text = ""
                    }

                }
                setText(R.id.tv_card_name, bean.name.toString())

                // States 0 and 3 and any unknown value all read 已失效 here.
                when (bean.state.toInt()) {
                    1 -> {
                        setText(R.id.state, "生效中")
                    }
                    2 -> {
                        setText(R.id.state, "待使用")
                    }
                    else -> {
                        setText(R.id.state, "已失效")
                    }
                }

                // The background turns to the lost look only for state 3; states 0, 1 and 2 keep
                // the active background.
                if (bean.state != 3) {
                    findViewById<RelativeLayout>(R.id.rl).setBackgroundResource(R.drawable.bg_card_uncash)
                } else {
                    findViewById<RelativeLayout>(R.id.rl).setBackgroundResource(R.drawable.bg_card_lose)
                }
            }
        })
        thirdAutoList.setAutoListener(object : AutoListenerAdapter() {
            override fun onRefresh() {
                super.onRefresh()
                thirdAutoList.data.clear()
                loadData(false)
            }

            override fun onLoadMore() {
                super.onLoadMore()
                loadData(true)
            }

            override fun onEmpty(empty: TextView, emptyImg: ImageView) {
                super.onEmpty(empty, emptyImg)
                emptyImg.backgroundResource = R.drawable.icon_data_empty
                empty.text = "您当前还未购买通勤卡"
            }

            override fun onBind(holder: RecyclerViewHolder, o: Any, i: Int) = with(holder) {
                // The region name is wrapped in full-width parentheses and shown after the card
                // name.
                var bean = o as CouponCardListBean.CommutingCardsBean
                setText(
                    R.id.tv_use_time,
                    "有效期至：" + bean.expiredAt.reformatDate(Constants.时间解析格式.年月日时分秒)
                ).setText(R.id.tv_card_name, bean.name.toString()).setText(
                    R.id.tv_region_name,
                    "（" + bean.regionName + "）"
                )

                when (bean.state.toInt()) {
                    1 -> {
                        setText(R.id.state, "生效中")
                    }
                    2 -> {
                        setText(R.id.state, "暂时失效")
                    }
                    3 -> {
                        setText(R.id.state, "已失效")
                    }
                    else -> {
                        setText(R.id.state, "未购买")
                    }
                }


                // As in the first tab, only state 1 is drawn as active; state 2 (暂时失效) also counts
                // as inactive.
                if (bean.state.toInt() == 1) {
                    findViewById<RelativeLayout>(R.id.rl).setBackgroundResource(R.drawable.bg_card_uncash)
                } else {
                    findViewById<RelativeLayout>(R.id.rl).setBackgroundResource(R.drawable.bg_card_lose)
                }

            }
        })

        /*
            state 状态：0 未使用，1 已使用，2 已过期
         */
        fourthAutoList.setAutoListener(object : AutoListenerAdapter() {
            override fun onRefresh() {
                super.onRefresh()
                fourthAutoList.data.clear()
                loadData(false)
            }

            override fun onLoadMore() {
                super.onLoadMore()
                loadData(true)
            }

            override fun onEmpty(empty: TextView, emptyImg: ImageView) {
                super.onEmpty(empty, emptyImg)
                emptyImg.backgroundResource = R.drawable.icon_data_empty
                empty.text = "您当前还未获得优惠券"
            }

            override fun onBind(holder: RecyclerViewHolder, o: Any, i: Int) = with(holder) {
                var bean = o as CouponCardListBean.CouponBean
                setText(R.id.tv_card_money, bean.amount.formatTrimmed().toString())
                    .setText(R.id.tv_card_name, bean.name)
                    .setText(
                        R.id.tv_coupon_threshold,
                        if (bean.validAmount == 0) {
                            "无门槛"
                        } else {
                            "满${bean.validAmount.formatTrimmed()}可用"
                        }
                    )
                    .setText(
                        R.id.tv_use_time,
                        "有效期至${bean.expires.reformatDate(Constants.时间解析格式.年月日)}(含当天)"
                    )
                    .setText(
                        R.id.tv_coupon_detail1,
                        if (bean.name.contains("充返券")) {
                            "仅用于账户余额充值，单笔订单满${bean.validAmount.formatTrimmed()}元可用；"
                        } else {
                            "仅用于骑行订单车费抵扣；"
                        }
                    )
                    .setText(
                        R.id.tv_coupon_detail4,
                        if (bean.name.contains("充返券")) {
                            "使用成功后，充返券金额将充值至赠送余额账户中，可用于车费支付；"
                        } else {
                            "骑行结束订单支付场景直接减免，不找零，不兑现；"
                        }
                    )

                val tvCardState = (findViewById<TextView>(R.id.state))
                val crdLayout = (findViewById<ConstraintLayout>(R.id.cl_free_card_abstract))
                val detailsLayout = (findViewById<LinearLayout>(R.id.ll_coupon_item_detail))
                val showDetail = (findViewById<LinearLayout>(R.id.ll_card_show_detail))
                val arrow = (findViewById<ImageView>(R.id.iv_card_detail_arrow))

                // A new toggle is attached on every bind, tied to this holder's own detail layout
                // and arrow.
                showDetail.setOnClickListener(ExpandToggleListener(detailsLayout, arrow))

                // State 0 gets the yellow background and states 1 and 2 the white one; other
                // values leave both the vertical label and the background untouched.
                when (bean.state.toInt()) {
                    0 -> {
                        tvCardState.text = "未\n使\n用"
                        crdLayout.setBackgroundResource(R.drawable.free_bg_yellow)
                    }
                    1 -> {
                        tvCardState.text = "已\n使\n用"
                        crdLayout.setBackgroundResource(R.drawable.free_bg_wh)
                    }
                    2 -> {
                        tvCardState.text = "已\n过\n期"
                        crdLayout.setBackgroundResource(R.drawable.free_bg_wh)
                    }
                    else -> {
                    }
                }
            }
        })

        //viewPager相关
        vp.adapter = object : PagerAdapter() {
            // Pages are keyed by the view itself, so an identity comparison is enough here.
            override fun isViewFromObject(view: View, `object`: Any) = view === `object` as View

            override fun getCount() = pageViews.size

            // The prebuilt view is added rather than inflated, and destroyItem only detaches it,
            // so a list keeps its loaded data while its page is off screen.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                container.addView(pageViews[position], 0)
                return pageViews[position]
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(pageViews[position])
            }
        }

        vp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Indicator offset is the number of whole pages times tabWidth plus a quarter of
                // the drag in pixels; for example, position 1, offset 540 and tabWidth 270 give
                // 270 + 135 = 405.
                val dx = position * tabWidth + positionOffsetPixels / pageViews.size
                logWithTag("tagerX=$dx")
                //指示器与ViewPager 同步滑动
                line.animate()
                    .setDuration(0)
                    .translationX(dx.toFloat())
                    .scaleX(0.3f)
                    .start()
            }

            // Swipes reach updateTabs here. Tab clicks also set currentItem, so a click may lead
            // to two updateTabs calls, and the second finds currentTab already equal.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> updateTabs(tab1)
                    1 -> updateTabs(tab2)
                    2 -> updateTabs(tab3)
                    3 -> updateTabs(tab4)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}

        })

        //设置原始位置
        line.post {
            // Runs after layout. Setting currentItem also triggers onPageSelected, and the first
            // updateTabs call to see the new page loads its list; tab 0 relies on the loadData
            // call below.
            when (cardType) {
                "card" -> updateTabs(tab1)
                "card_tq" -> {
                    vp.currentItem = 2
                    updateTabs(tab3)
                }
                else -> {
                    vp.currentItem = 3
                    updateTabs(tab4)
                }
            }
        }
        // Runs before the posted block above, while currentTab is still 0, so it loads the first
        // tab even when another start tab is chosen.
        loadData(false)
    }

    /**
     * 切页的时候刷新tab
     */
    private fun updateTabs(view: TextView) {

        // Compares the pager's index, not the view argument. A tab whose list already has data is
        // not fetched again, so switching back shows the items already loaded.
        if (vp.currentItem != currentTab) {
            currentTab = vp.currentItem
            when (currentTab) {
                0 -> {
                    if (firstAutoList.data.isEmpty()) loadData(false)
                }
                1 -> {
                    if (secondAutoList.data.isEmpty()) loadData(false)
                }
                2 -> {
                    if (thirdAutoList.data.isEmpty()) loadData(false)
                }
                3 -> {
                    if (fourthAutoList.data.isEmpty()) loadData(false)
                }
            }
        }
        // All tabs are reset instantly to gray at 0.8 scale, then the chosen one turns red and
        // grows to full size over 200 ms.
        tab1.textColorResource = R.color.gra33
        tab2.textColorResource = R.color.gra33
        tab3.textColorResource = R.color.gra33
        tab4.textColorResource = R.color.gra33
        //动画
        tab1.animate().scaleX(0.8f).scaleY(0.8f).setDuration(0).start()
        tab2.animate().scaleX(0.8f).scaleY(0.8f).setDuration(0).start()
        tab3.animate().scaleX(0.8f).scaleY(0.8f).setDuration(0).start()
        tab4.animate().scaleX(0.8f).scaleY(0.8f).setDuration(0).start()

        when (view) {
            tab1 -> {
                tab1.textColorResource = R.color.color_red_qq
                tab1.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
            }
            tab2 -> {
                tab2.textColorResource = R.color.color_red_qq
                tab2.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
            }
            tab3 -> {
                tab3.textColorResource = R.color.color_red_qq
                tab3.animate().scaleX(1f).scaleY(1f).setDuration(200).start()

            }
            tab4 -> {
                tab4.textColorResource = R.color.color_red_qq
                tab4.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
            }
        }
    }


    /**
     *加载数据
     */
    private fun loadData(more: Boolean) {
        // The tab is captured now so the completion message targets the list that was current at
        // request time, even if the user switches tabs meanwhile.
        val tab = currentTab
        getCardRepository().fetchCouponList(object : SessionErrorHandler() {
            override fun handleError(errMsg: String, errCode: Int) {
                sendMessage(0, errMsg)
            }

            // onFinish picks code 1 for load more and code 2 for refresh; onMessage parses the tab
            // index back from the message text.
            override fun onFinish() {
                if (more) {
                    sendMessage(1, tab.toString())
                } else {
                    sendMessage(2, tab.toString())
                }
            }
        }, when (currentTab) {
            // The paging offset is the current list's size; for example, 20 loaded items on tab 2
            // sends 20 with tab index 2, and after onRefresh clears the list it sends 0.
            0 -> firstAutoList.data.size
            1 -> secondAutoList.data.size
            2 -> thirdAutoList.data.size
            else -> fourthAutoList.data.size
        }, currentTab)
    }

    private fun bindTabClicks() {
        // Each click sets the pager page first, so updateTabs reads the new index from
        // vp.currentItem.
        tab1.setDebouncedClickListener {
            vp.currentItem = 0
            updateTabs(tab1)
        }
        tab2.setDebouncedClickListener {
            vp.currentItem = 1
            updateTabs(tab2)
        }
        tab3.setDebouncedClickListener {
            vp.currentItem = 2
            updateTabs(tab3)
        }
        tab4.setDebouncedClickListener {
            vp.currentItem = 3
            updateTabs(tab4)
        }
    }

    private fun getCardRepository(): WalletRepository2 {
        // Creates the repository once; later calls return the same instance.
        if (cardRepository == null) {
            cardRepository = WalletRepository2()
        }
        return cardRepository!!
    }

}
