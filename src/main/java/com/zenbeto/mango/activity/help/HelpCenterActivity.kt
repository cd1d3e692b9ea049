/*
 * Builds a customer-service screen where fixed question rows open web pages and a grid of help
 * topics routes to order, report or work-order pages. For a logged-in user, two network loads fill
 * in the dynamic parts. The damage loader and the work-order loader are created by their getters
 * on first use and report back through numbered messages. onMessage turns those messages into UI
 * changes: code 0 fills the help grid, code 10002 swaps it for the self-service feedback grid, and
 * codes 1 and 10003 show toasts. Both adapters read their rows on each call from shared state
 * (helpItems and the order loader's feedback list), and onDestroy closes the loaders and drops the
 * references.
 */
package com.zenbeto.mango.activity.help

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.pelmebex.app.openWebPage
import com.pelmebex.app.requireLogin
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.bean.getENUMStr
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.wegdit.scrollgridview.ScrollGridView
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.NearbyApi
import com.zenbeto.mango.service.network.api.OrderApi
import com.zenbeto.mango.service.network.api.WorkOrderApi2
import com.zenbeto.mango.service.network.bean.DamageBean
import com.zenbeto.mango.service.network.bean.Order
import com.zenbeto.mango.service.network.impl.OrderLoader
import com.zenbeto.mango.service.network.impl.WorkOrderService

/**
 * Supplies the base activity's hooks for handler, title view, layout and data setup; initData
 * wires the listeners and starts the loads.
 */
class HelpCenterActivity : WqUmengActivity() {
    private var helpRequest: NearbyApi? = null
    /**
     * Labels of the help grid, filled by populateHelpItems and read by HelpListAdapter through
     * getHelpItems; a row's index, not its text, decides where a click leads.
     */
    private val helpItems: ArrayList<String> = ArrayList()
    /**
     * Created on first use by getDamageRequest, then closed and set back to null in onDestroy.
     */
    private var damageRequest: OrderApi? = null
    /**
     * Created on first use by getOrderLoader; its damage.feedback list is the data behind
     * FeedbackListAdapter.
     */
    private var orderLoader: WorkOrderApi2? = null
    /**
     * One instance each, made by getHelpAdapter and getFeedbackAdapter, so notifyDataSetChanged
     * always reaches the adapter the grid holds.
     */
    private var helpAdapter: HelpListAdapter? = null
    private var feedbackAdapter: FeedbackListAdapter? = null

    override fun createHandler(): ActivityHandler<HelpCenterActivity> = ActivityHandler(this)
    override fun createTitleView(): Any = TitleBackBtnCenterTvRightTvView(this)
    /**
     * Dispatches the result codes that the two request callbacks send: 0 and 1 from
     * requestDamageData, 10002 and 10003 from requestOrderData.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            // Code 0 means the damage load finished; the help grid is filled with its fixed
            // labels.
            0 -> populateHelpItems(getDamageRequest().getOrder())
            1 -> toast(this, "更新最近行程数据失败，请重试")
            // The view switches to the feedback grid only when the loaded list has entries;
            // orEmptyList makes a null list count as empty, which leaves the help grid in place.
            10002 -> if (!getOrderLoader().damage.feedback.orEmptyList().isEmpty()) showFeedback()
            // The error text is taken from the "msg" entry of the message data and appended to the
            // fixed prefix.
            10003 -> toast(this, "获取自助服务失败，" + msg.getData().getString("msg").nullToEmpty())
        }
    }

    fun getHelpItems(): ArrayList<String> = helpItems

    /**
     * Sets the title texts and the history link, wires every static row, then starts both loads
     * only for a logged-in user.
     */
    override fun initData(savedInstanceState: Bundle?) {
        (getContentView() as TitleBackBtnCenterTvRightTvView)
            .setCenterText("客户服务")
            .setRightText("历史反馈")
            .setRightClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Opening the feedback history requires a login first; requireLogin runs the
                    // block only once that check passes.
                    requireLogin(this@HelpCenterActivity) {
                        openPage(
                            this@HelpCenterActivity,
                            "WorkOrderListActivity"
                        )
                    }
                }
            })
        initListeners()
        // With no logged-in user neither grid is ever bound, so only the static question rows and
        // the hotline respond.
        if (UserSession.instance.isLoggedIn) {
            requestDamageData()
            requestOrderData()
        }
        val helpAutomatic = findViewById<TextView>(R.id.helps_automatic)
        // Bolding is done through the view's Paint with fake bold rather than a typeface change.
        val tp = helpAutomatic.getPaint()
        tp.setFakeBoldText(true)
    }

    /**
     * Each static row opens a web page built from a title and a URL constant in AppConstants; no
     * login is checked for these rows.
     */
    private fun initListeners() {
        findViewById<TextView>(R.id.helps_automatic).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                this@HelpCenterActivity.openWebPage(
                    "客户服务",
                    AppConstants.featureIntroductionUrl
                )
            }
        })
        findViewById<TextView>(R.id.question_0_1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@HelpCenterActivity.openWebPage(
                    "客户服务",
                    AppConstants.findBikeUrl
                )
            }
        })
        findViewById<TextView>(R.id.question_0_2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@HelpCenterActivity.openWebPage(
                    "客户服务",
                    AppConstants.cannotUnlockUrl
                )
            }
        })
        findViewById<TextView>(R.id.question_0_3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@HelpCenterActivity.openWebPage(
                    "客户服务",
                    AppConstants.vehicleIntroductionUrl
                )
            }
        })
        findViewById<TextView>(R.id.question_0_4).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@HelpCenterActivity.openWebPage(
                    "客户服务",
                    AppConstants.pricingRulesUrl
                )
            }
        })
        findViewById<TextView>(R.id.question_1_1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@HelpCenterActivity.openWebPage(
                    "客户服务",
                    AppConstants.areaDescriptionUrl
                )
            }
        })
        findViewById<TextView>(R.id.question_1_2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@HelpCenterActivity.openWebPage(
                    "客户服务",
                    AppConstants.cannotEndTripUrl
                )
            }
        })
        findViewById<TextView>(R.id.question_2_1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@HelpCenterActivity.openWebPage(
                    "客户服务",
                    AppConstants.powerCutWhileRidingUrl
                )
            }
        })
        findViewById<TextView>(R.id.question_2_2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@HelpCenterActivity.openWebPage(
                    "客户服务",
                    AppConstants.violationRidingSmsUrl
                )
            }
        })
        // This row and the two parking rows below pass their own page titles instead of the shared
        // one used by the other question rows.
        findViewById<TextView>(R.id.question_3_0).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@HelpCenterActivity.openWebPage(
                    "骑行优惠",
                    AppConstants.ridingDiscountUrl
                )
            }
        })
        findViewById<TextView>(R.id.question_3_1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@HelpCenterActivity.openWebPage(
                    "客户服务",
                    AppConstants.depositUrl
                )
            }
        })
        findViewById<TextView>(R.id.question_3_2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@HelpCenterActivity.openWebPage(
                    "客户服务",
                    AppConstants.refundUrl
                )
            }
        })
        findViewById<TextView>(R.id.question_3_3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@HelpCenterActivity.openWebPage(
                    "客户服务",
                    AppConstants.couponUrl
                )
            }
        })
        findViewById<TextView>(R.id.question_park).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@HelpCenterActivity.openWebPage(
                    "停车说明",
                    AppConstants.inAreaParkingUrl
                )
            }
        })
        findViewById<TextView>(R.id.question_1_0).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@HelpCenterActivity.openWebPage(
                    "临时停车",
                    AppConstants.temporaryParkingUrl
                )
            }
        })
        // The hotline opens an online service page that identifies the caller by session data.
        findViewById<LinearLayout>(R.id.help_center_btn_hot_line).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Phone and region are read when the row is tapped, so they reflect the session at
                // that moment, not at setup.
                val phone: String = UserSession.instance.tel
                val region = UserSession.instance.getRegionId()
                // The parameters are joined with "&", so they extend a query already present in
                // loginUrl; for phone "x" and region 3 the tail is "&phone=x&region=3".
                this@HelpCenterActivity.openWebPage(
                    "在线客服",
                    AppConstants.loginUrl + "&phone=" + phone + "&region=" + region
                )
            }
        })
    }

    /**
     * Shows the feedback grid and hides the help grid, then binds the feedback adapter and
     * refreshes it.
     */
    private fun showFeedback() {
        setViewVisible((findViewById<ScrollGridView>(R.id.help_center_scr)), true)
        // populateHelpItems only rebinds and never changes visibility, so once this grid is hidden
        // it stays hidden even if the damage result arrives later.
        setViewVisible((findViewById<ScrollGridView>(R.id.help_center_res_scr)), false)
        findViewById<ScrollGridView>(R.id.help_center_scr).setAdapter(getFeedbackAdapter())
        getFeedbackAdapter().notifyDataSetChanged()
    }

    /**
     * Appends the fixed labels in an order that HelpListAdapter's position switch depends on;
     * reordering them changes where each label leads.
     */
    private fun populateHelpItems(o: Order) {
        helpItems.add("计费不准")
        helpItems.add("无法停车")
        helpItems.add("无法启动")
        helpItems.add("中途断电")
        helpItems.add("车速慢")
        helpItems.add("站架打不开")
        helpItems.add("车辆损坏")
        helpItems.add("余额问题")
        helpItems.add("押金问题")
        helpItems.add("上报违停")
        helpItems.add("上报积压")
        helpItems.add("意见与建议")
        // The list always holds the twelve labels here, so the help grid is always bound. It binds
        // the single adapter from getHelpAdapter, so notifyDataSetChanged reaches the instance the
        // grid holds.
        if (!helpItems.isEmpty()) {
            findViewById<ScrollGridView>(R.id.help_center_res_scr).setAdapter(getHelpAdapter())
            getHelpAdapter().notifyDataSetChanged()
        }
    }

    /**
     * Returns the single adapter, creating it on the first call; the !! holds because the field
     * was assigned just above when it was null.
     */
    private fun getFeedbackAdapter(): FeedbackListAdapter {
        if (feedbackAdapter == null) feedbackAdapter =
            FeedbackListAdapter()
        return feedbackAdapter!!
    }

    private fun getHelpAdapter(): HelpListAdapter {
        if (helpAdapter == null) helpAdapter =
            HelpListAdapter()
        return helpAdapter!!
    }

    /**
     * Grid adapter over helpItems; each row's click sends a logged-in user to a page chosen by the
     * row's position.
     */
    private inner class HelpListAdapter : BaseAdapter() {
        override fun getCount(): Int = getHelpItems().size
        override fun getItem(position: Int): Any = getHelpItems().get(position)
        override fun getItemId(position: Int): Long = position.toLong()
        /**
         * convertView is not used; each call inflates a new row and gives it a listener that
         * captures this row's position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item = LayoutInflater.from(this@HelpCenterActivity)
                .inflate(R.layout.item_help_myself, null)
            val textView = item.findViewById<TextView>(R.id.item_help_center)
            textView.text = getHelpItems().get(position)
            // The click is debounced, and the routing runs only after requireLogin lets it
            // through.
            textView.setDebouncedClickListener {
                requireLogin(this@HelpCenterActivity) {
                    when (position) {
                        // Positions 0 to 4 go to order selection with the position itself as
                        // summarize; position 3, for example, yields "&summarize=3".
                        0, 1, 2, 3, 4 -> openPage(
                            this@HelpCenterActivity,
                            "OrderSelectListActivity?type=" + Constants.OP_WORK_ORDER_TYPE_MAP.订单问题 +
                                "&summarize=" + position
                        )

                        // Positions 5 and 6 share one work-order type and differ only in
                        // summarize, 5 and 6.
                        5 -> openPage(
                            this@HelpCenterActivity,
                            "WorkOrderCreateActivity?type=" + Constants.OP_WORK_ORDER_TYPE_MAP.车辆损坏 +
                                "&summarize=5"
                        )

                        6 -> openPage(
                            this@HelpCenterActivity,
                            "WorkOrderCreateActivity?type=" + Constants.OP_WORK_ORDER_TYPE_MAP.车辆损坏 +
                                "&summarize=6"
                        )

                        // From here summarize no longer equals position: 7 sends 8 and 8 sends 9,
                        // both under the account type.
                        7 -> openPage(
                            this@HelpCenterActivity,
                            "WorkOrderCreateActivity?type=" + Constants.OP_WORK_ORDER_TYPE_MAP.账户问题 +
                                "&summarize=8"
                        )

                        8 -> openPage(
                            this@HelpCenterActivity,
                            "WorkOrderCreateActivity?type=" + Constants.OP_WORK_ORDER_TYPE_MAP.账户问题 +
                                "&summarize=9"
                        )

                        // Positions 9 and 10 open the report page with summarize 10 and 11.
                        9 -> openPage(
                            this@HelpCenterActivity,
                            "ReportActivity?type=" + Constants.OP_WORK_ORDER_TYPE_MAP.违规举报 + "&summarize=10"
                        )

                        10 -> openPage(
                            this@HelpCenterActivity,
                            "ReportActivity?type=" + Constants.OP_WORK_ORDER_TYPE_MAP.违规举报 + "&summarize=11"
                        )

                        // The last label, position 11, sends summarize 7.
                        11 -> openPage(
                            this@HelpCenterActivity,
                            "WorkOrderCreateActivity?type=" + Constants.OP_WORK_ORDER_TYPE_MAP.意见与建议 +
                                "&summarize=7"
                        )
                    }
                }
            }
            return item
        }
    }

    /**
     * Grid adapter over the order loader's feedback list; each row's label comes from the entry's
     * type and its click target from the entry's url.
     */
    private inner class FeedbackListAdapter : BaseAdapter() {
        /**
         * The count is read from the loader on each call, so a null list gives zero rows.
         */
        override fun getCount(): Int =
            getOrderLoader().damage.feedback.orEmptyList().size

        override fun getItem(position: Int): Any =
            getOrderLoader().damage.feedback.orEmptyList().get(position)

        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item: DamageBean.Feedback = getOrderLoader().damage.feedback.orEmptyList().get(position)
            val context = LayoutInflater.from(this@HelpCenterActivity)
                .inflate(R.layout.item_help_myself, null)
            val textView = context.findViewById<TextView>(R.id.item_help_center)
            // The row label is the SelfHelpServiceType text that getENUMStr gives for item.type.
            textView.text = getENUMStr(Constants.SelfHelpServiceType, item.type)
            // 自助服务点击
            textView.setDebouncedClickListener {
                // Any url value not listed here makes the row do nothing when tapped.
                when (item.url) {
                    "feedbackOther" -> openPage(
                        this@HelpCenterActivity,
                        "WorkOrderCreateActivity?type=" + Constants.OP_WORK_ORDER_TYPE_MAP.软件反馈
                    )

                    "violation" -> openPage(this@HelpCenterActivity, "ReportActivity")
                    "share" -> openPage(
                        this@HelpCenterActivity,
                        "WorkOrderCreateActivity?type=" + Constants.OP_WORK_ORDER_TYPE_MAP.车辆问题
                    )

                    "randomStop" -> openPage(
                        this@HelpCenterActivity,
                        "ReportActivity?type=" + Constants.REPORT_INTENT.车辆停放
                    )

                    "orderDoubt" -> openPage(this@HelpCenterActivity, "OrderProblemListActivity")
                    "stockAccumulation" -> openPage(
                        this@HelpCenterActivity,
                        "ReportActivity?type=" + Constants.REPORT_INTENT.车辆堆积
                    )
                }
            }
            return context
        }
    }

    /**
     * Loads the damage order; a finished load posts code 0, and an error posts code 1 with the
     * reason.
     */
    private fun requestDamageData() {
        getDamageRequest().loadOrder(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun handleError(reason: String, errorCode: Int) {
                sendMessage(1, reason)
            }
        })
    }


    /**
     * Shows the waiting indicator and loads work orders; a finished load posts code 10002, and an
     * error posts code 10003 with the reason.
     */
    private fun requestOrderData() {
        showWaiting()
        getOrderLoader().loadWorkOrder(object : Callback {
            override fun onFinish() {
                sendEmptyMessage(10002)
            }

            override fun onError(reason: String, errorCode: Int) {
                sendMessage(10003, reason)
            }
        })
    }

    /**
     * Returns the single work-order loader, creating it on the first call; both the feedback
     * adapter and onMessage read it.
     */
    private fun getOrderLoader(): WorkOrderApi2 {
        if (orderLoader == null) orderLoader = WorkOrderService()
        return orderLoader!!
    }

    /**
     * Releases the network loaders after the base class has torn down.
     */
    protected override fun onDestroy() {
        super.onDestroy()
        // getDamageRequest creates a loader if none exists, so this close runs even when no damage
        // request was ever made.
        NetworkUtils.closeFields(getDamageRequest())
        damageRequest = null
        // The order loader is closed only if it was created; the let skips it while the field is
        // still null.
        orderLoader?.let { NetworkUtils.closeFields(it) }
        orderLoader = null
    }

    /**
     * Returns the single damage loader, creating it on the first call; requestDamageData,
     * onMessage and onDestroy all go through it.
     */
    private fun getDamageRequest(): OrderApi {
        if (damageRequest == null) damageRequest =
            OrderLoader()
        return damageRequest!!
    }

    override fun getLayoutId() = R.layout.activity_help_center
}
