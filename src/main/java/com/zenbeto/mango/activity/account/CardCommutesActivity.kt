/*
 * Shows the commuting-card offers held by the wallet repository, lets the user pick one and buy it
 * through the "alipay" or "wx" channel, then checks the resulting ticket before reloading. Every
 * network callback and payment result becomes a numbered handler message, and onMessage dispatches
 * on that number, so the purchase runs as a chain: 0 renders the offers, 2 starts payment, 8 or
 * onActivityResult reports the payment, 3 queries the ticket, and 5 checks whether it was paid.
 * The grid adapter, the pay dialog and the handler share selectedPosition and payChannel. Offers
 * are fetched again on every onResume and after a paid ticket is confirmed.
 */
package com.zenbeto.mango.activity.account

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.pelmebex.app.openWebPage
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.time.formatTrimmed
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.scrollgridview.ScrollGridView
import com.zenbeto.mango.core.wegdit.shapeview.ShapeRelativeLayout
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.ChangeTicketApi
import com.zenbeto.mango.service.network.bean.CardCommutesBean
import com.zenbeto.mango.service.network.bean.PayResult
import com.zenbeto.mango.service.network.bean.Ticket
import com.zenbeto.mango.service.network.impl.TicketChargeRepository2
import com.zenbeto.mango.service.network.impl.WalletRepository2
import com.zenbeto.mango.util.DialogUtils
import com.zenbeto.mango.util.PayStateListener
import com.zenbeto.mango.util.StatsReporter
import com.zenbeto.mango.wxapi.WqPaymentActivity
import org.jetbrains.anko.textColorResource

/**
 * Screen state lives in lazily created fields, and the obtain and get helpers at the bottom create
 * each one on first use.
 */
class CardCommutesActivity : WqUmengTouchActivity() {
    private var commutesModel: WalletRepository2? = null
    /**
     * Index into freeInRegularTime of the offer the user has picked, reset to 0 whenever fresh
     * data is bound.
     */
    private var selectedPosition = 0
    private var gridAdapter: CommutesGridAdapter? = null
    private var ticketService: ChangeTicketApi? = null
    /**
     * Set by the pay dialog callback and read later by message 2, so it must be assigned before
     * recharge finishes.
     */
    private var payChannel = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_card_commutes
    }

    override fun createTitleView(): Any? {
        return TitleBackBtnCenterTvView(this)
    }

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    /**
     * Runs on the thread of the handler from createHandler, so the background Alipay thread
     * reports back here through message 8 instead of touching views itself.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> bindCardInfo()
            1 -> toast(this, "" + msg.data.getString("msg").extractCode())
            2 -> {
                when (payChannel) {
                    "alipay" -> payWithAlipay(obtainCommutesModel().getTicketCharge().charge as String)
                    "wx" -> {
                        toast(this, getString(R.string.wait))
                        Intent(this, WqPaymentActivity::class.java).apply {
                            putExtra("charge", Gson().toJson(obtainCommutesModel().getTicketCharge().charge))
                            // Request code 1096 is what onActivityResult matches to recognize this
                            // payment's result.
                            startActivityForResult(this, 1096)
                        }
                    }
                    else -> toast(this, getString(R.string.recharge_unknown_channel))
                }
            }

            3 -> {
                toast(this, getString(R.string.recharge_checking_result))
                // Falls back to a freshly created Ticket when the charge carries none, so the
                // query still runs with whatever id that empty object yields.
                obtainCommutesModel().getTicketCharge().run { queryRecharge((ticket ?: Ticket::class.java.newInstance())._id.extractCode()) }
            }

            4 -> toast(this, "" + msg.data.getString("msg").extractCode())
            5 -> {
                toast(this, getString(R.string.recharge_success))
                // Only a ticket reported as paid triggers the user-info refresh flag and a reload;
                // otherwise the flow ends with the check-failed toast of message 6.
                if (getTicketService().changeTicket.paid) {
                    DingRegistry.instance.putMsg(AppConfig.needRequestUserInfoKey)
                    loadData()
                } else {
                    sendEmptyMessage(6)
                }
            }

            6 -> toast(this, getString(R.string.recharge_check_fail))
            9 -> {
                loadData()
                val toast = Toast.makeText(this, "", Toast.LENGTH_SHORT)
                toast.show()
            }

            // result of the Alipay SDK call
            8 -> {
                // Status "9000" moves on to the ticket check; any other status ends with the
                // generic failure text through message 4.
                if (PayResult(msg.obj as Map<String, String>).resultStatus == "9000") {
                    sendEmptyWaitMessage(3)
                } else {
                    sendMessage(4, getString(R.string.recharge_fail))
                }
            }
        }
    }

    /**
     * Renders the first offer into the summary views and attaches the grid, or hides the grid and
     * card block when no offer exists.
     */
    private fun bindCardInfo() {
        val card = obtainCommutesModel().getCardCommutes()
        val commutingCard = card.commutingCard ?: CardCommutesBean.CommutingCardBean::class.java.newInstance()
        if (commutingCard.freeInRegularTime.orEmptyList().isNotEmpty()) {
            // Each fetch starts the selection over at the first offer, matching the options read
            // from index 0 just below.
            selectedPosition = 0
            val region = commutingCard.region ?: CardCommutesBean.CommutingCardBean.RegionBean::class.java.newInstance()
            val city = region.city ?: String::class.java.newInstance()
            val options = commutingCard.freeInRegularTime.orEmptyList()[0]
            // With a valid card the payment block is hidden and the ll_dis block shown; without
            // one, this method leaves both visibilities unchanged.
            if (card.hasValidCommutingCard) {
                val hasValidLayout = findViewById<LinearLayout>(R.id.ll_pay)
                hasValidLayout.setViewVisible(false)
                val noValidLayout = findViewById<LinearLayout>(R.id.ll_dis)
                noValidLayout.setViewVisible(true)
            }
            val regionView = findViewById<TextView>(R.id.regionname)
            regionView.text = "(" + city + ")"
            val dataView = findViewById<TextView>(R.id.data)
            dataView.text = "" + options.freeOrderNumber + "次，" + "到期失效"
            val payMoneyView = findViewById<ShapeView>(R.id.pay_money)
            // pay_money and tv_money both show the actual amount with the yuan suffix, and 0 is
            // used when the amount is null.
            payMoneyView.setText((options.actualAmount ?: 0).formatTrimmed() + '元')
            val tvMoneyView = findViewById<TextView>(R.id.tv_money)
            tvMoneyView.setText((options.actualAmount ?: 0).formatTrimmed() + '元')
            val descView = findViewById<ShapeView>(R.id.tv_purchasedescription)
            // The description is cleared before appending, because appendText adds to the existing
            // text and repeated binds would otherwise stack copies.
            descView.clearText()
            findViewById<ShapeView>(R.id.tv_purchasedescription).apply {
                appendText("", R.color.font_gray_66, 12)
                appendText("" + options.freeOrderNumber + "" + options.freeOrderMinutes + "分钟免费骑行，" + "（超过" + options.freeOrderNumber + "次骑行，或前" + options.freeOrderNumber + "" + options.freeOrderMinutes + "", R.color.color_fd4d00, 12)
                appendText("6.通勤卡有有效期，到期立即失效\n" + "7.未在还车点还车产生的调度费用，需额外支付，无法使用通勤卡抵扣\n" + "8.本权益由示例出行提供，有任何疑问请联系示例出行", R.color.font_gray_66, 12)
            }
            val gridView = findViewById<ScrollGridView>(R.id.gv)
            // The same adapter instance is reused across binds; its count and items are read live
            // from the repository, so reassigning it picks up new data.
            gridView.adapter = obtainGridAdapter()
        } else {
            findViewById<ScrollGridView>(R.id.gv).setViewVisible(false)
            findViewById<LinearLayout>(R.id.ll_card).setViewVisible(false)
        }
    }

    /**
     * Fetch errors surface as message 1 (toast), and completion as message 0 (render), which
     * onFinish sends after a fetch.
     */
    private fun loadData() {
        showWaiting()
        obtainCommutesModel().fetchCardCommutes(object : SessionErrorHandler() {
            override fun handleError(reason: String, code: Int) {
                sendMessage(1, reason)
            }

            override fun onFinish() {
                sendEmptyMessage(0)
            }
        })
    }

    override fun initData(savedInstanceState: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("")
        bindClickListeners()
        // Reports one of two page-view types depending on whether the session says the user
        // already holds a free-ride card.
        val purchaseStatus = if (UserSession.instance.isFreeRideCard) Constants.USER_MONITOR_TYPE_ENUMS.已购买状态通勤卡页面 else Constants.USER_MONITOR_TYPE_ENUMS.未购买状态通勤卡页面
        StatsReporter.instance.reportAdClick(purchaseStatus, "", "")
    }

    private fun bindClickListeners() {
        findViewById<LinearLayout>(R.id.describe).run { setDebouncedClickListener { this@CardCommutesActivity.openWebPage("", AppConstants.paymentAgreementUrl) } }
        val btnView = findViewById<ShapeView>(R.id.btn)
        // The card data is read at click time, so the dialog always shows the offer and amount for
        // the current selectedPosition.
        btnView.setDebouncedClickListener {
            val card = obtainCommutesModel().getCardCommutes()

            DialogUtils.instance
                .showPayDialog(this,
                    object : PayStateListener() {
                        override fun onPayState(state: String) {
                            super.onPayState(state)
                            payChannel = state
                            // An empty state means no channel was chosen, so the purchase is not
                            // requested and the user is asked to pick one.
                            if (payChannel.isEmpty()) {
                                toast(this@CardCommutesActivity, getString(R.string.recharge_choose_channel))
                                return
                            }
                            val commutingCard = card.commutingCard ?: CardCommutesBean.CommutingCardBean::class.java.newInstance()
                            // The amount comes from the offer at selectedPosition when the user
                            // confirms, which is the same offer whose price the dialog displayed.
                            requestPurchase(payChannel, commutingCard.freeInRegularTime.orEmptyList()[selectedPosition].actualAmount)
                        }
                    },
                    false,
                    (card.commutingCard ?: CardCommutesBean.CommutingCardBean::class.java.newInstance()).freeInRegularTime.orEmptyList()[selectedPosition].actualAmount.formatTrimmed().toFloat())
        }
    }

    /**
     * A completed recharge goes to message 2, which dispatches on payChannel; a failure goes to
     * message 4 with the server's reason.
     */
    private fun requestPurchase(channel: String, amount: Number) {
        showWaiting()
        obtainCommutesModel().recharge(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(2)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(4, reason)
            }
        }, amount, channel)
    }

    private fun payWithAlipay(orderString: String) {
        // Points the Alipay SDK at its production environment before the pay task is created.
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE)
        val payRunnable = Runnable {
            val alipay = PayTask(this@CardCommutesActivity)
            // payV2 blocks until the Alipay flow ends, which is why it runs on a separate thread
            // rather than the main thread.
            val result = alipay.payV2(orderString, true)

            val msg = Message().apply {
                what = 8
                val bundle = Bundle().apply {
                    putBoolean("wait", true)
                }
                data = bundle
                obj = result
            }
            // The result map travels as msg.obj, and message 8 wraps it in PayResult to read the
            // status.
            handler.sendMessage(msg)
        }

        val payThread = Thread(payRunnable)
        payThread.start()
    }

    private fun queryRecharge(orderNo: String) {
        showWaiting()
        // Queries the ticket for the given order number; an error ends at message 6, and
        // completion hands over to message 5 to inspect the paid flag.
        getTicketService().requestChange(object : SessionErrorHandler() {
            override fun handleError(reason: String, code: Int) {
                sendMessage(6, reason)
            }

            override fun onFinish() {
                sendEmptyWaitMessage(5)
            }
        }, orderNo)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1096 is the request code used for WqPaymentActivity, 1097 its result code
        if (resultCode != Activity.RESULT_CANCELED && data != null && requestCode == 1096 && resultCode == 1097) {
            // The extras are asserted non-null, so a 1097 result without extras throws here.
            val pay_result = data.extras!!.getString("pay_result")
            val error_msg = data.extras!!.getString("error_msg")

            // Exactly "success" leads on to the ticket check; any other value shows error_msg
            // through message 4.
            if ("success" == pay_result) {
                sendEmptyWaitMessage(3)
            } else {
                sendMessage(4, error_msg)
            }
        } else {
            toast(this, getString(R.string.recharge_may_has_problem))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the repository and clears the field; any later call to obtainCommutesModel would
        // create a new instance.
        NetworkUtils.closeFields(obtainCommutesModel())
        commutesModel = null
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume also refreshes the screen after returning from
        // WqPaymentActivity or the Alipay screen.
        loadData()
    }

    private fun obtainCommutesModel(): WalletRepository2 =
        commutesModel ?: WalletRepository2().also {
            commutesModel = it
        }

    private fun getTicketService(): ChangeTicketApi =
        ticketService ?: TicketChargeRepository2().also{
            ticketService = it
        }

    private fun obtainGridAdapter(): CommutesGridAdapter =
        gridAdapter ?: CommutesGridAdapter().also {
            gridAdapter = it
        }

    /**
     * Reads offers straight from the repository on each call rather than holding a copy, so the
     * count, items and views follow the latest fetch.
     */
    private inner class CommutesGridAdapter : BaseAdapter() {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val options = (obtainCommutesModel().getCardCommutes().commutingCard ?: CardCommutesBean.CommutingCardBean::class.java.newInstance()).freeInRegularTime.orEmptyList()[position]
            // A new item view is inflated on every call and convertView is ignored, so all styling
            // below is applied from scratch each time.
            val view = LayoutInflater.from(this@CardCommutesActivity).inflate(R.layout.item_card_gv, null)
            val dayView = view.findViewById<TextView>(R.id.day)
            val tabLayout = view.findViewById<ShapeRelativeLayout>(R.id.rl_tab)
            val shouldPayView = view.findViewById<TextView>(R.id.should_pay)
            val payView = view.findViewById<TextView>(R.id.pay)
            val tabView = view.findViewById<ShapeView>(R.id.tab)
            tabView.setText("")
            // The struck-through original price is shown only when the original amount is
            // non-zero; for example, original 0 hides it and original 30 shows "30" crossed out.
            payView.setViewVisible((options.originalAmount ?: 0).toFloat() != 0f)
            shouldPayView.text = (options.actualAmount ?: 0).formatTrimmed() + '元'
            dayView.text = "" + options.validDuration
            if (options.originalAmount.toFloat() != 0f) {
                payView.text = "" + options.originalAmount.formatTrimmed()
                payView.paint.apply {
                    flags = Paint.STRIKE_THRU_TEXT_FLAG
                }
            }

            // Tapping an unselected item, say item 2 while item 0 is selected, stores 2, rewrites
            // the summary and description for that offer, and notifies the adapter so item 2 is
            // highlighted and item 0 turns gray; tapping item 2 again does nothing.
            tabLayout.setDebouncedClickListener {
                if (selectedPosition != position) {
                    selectedPosition = position
                    val payMoneyView = findViewById<ShapeView>(R.id.pay_money)
                    // Unlike bindCardInfo, these summary texts are set without the yuan suffix.
                    payMoneyView.setText("" + options.actualAmount.formatTrimmed())
                    val dataView = findViewById<TextView>(R.id.data)
                    dataView.text = "" + options.freeOrderNumber + "次，" + "到期失效"
                    val tvMoneyView = findViewById<TextView>(R.id.tv_money)
                    tvMoneyView.setText("" + options.actualAmount.formatTrimmed())
                    val descView = findViewById<ShapeView>(R.id.tv_purchasedescription)
                    descView.clearText()
                    findViewById<ShapeView>(R.id.tv_purchasedescription).apply {
                        appendText("", R.color.font_gray_66, 12)
                        appendText("" + options.freeOrderNumber + "" + options.freeOrderMinutes + "分钟免费骑行，" + "（超过" + options.freeOrderNumber + "次骑行，或前" + options.freeOrderNumber + "" + options.freeOrderMinutes + "", R.color.color_fd4d00, 12)
                        appendText("6.通勤卡有有效期，到期立即失效\n" + "7.未在还车点还车产生的调度费用，需额外支付，无法使用通勤卡抵扣\n" + "8.本权益由示例出行提供，有任何疑问请联系示例出行", R.color.font_gray_66, 12)
                    }
                    obtainGridAdapter().notifyDataSetChanged()
                }
            }

            // The selected item gets the light orange background with radius 4 and red text, and
            // shows its corner mark only when the offer sets cornerMark; the others get a gray
            // background with radius 2 and default text, and no mark.
            if (selectedPosition == position) {
                tabView.setViewVisible(options.cornerMark)
                val config = tabLayout.config
                config.bgColor = Color.parseColor("#FFF1E8")
                config.radius = 4f
                dayView.textColorResource = R.color.color_red_qq
                shouldPayView.textColorResource = R.color.color_red_qq
                // The config is edited and then assigned back through the setter, so the layout
                // receives the new background and radius.
                tabLayout.config = config
            } else {
                tabView.setViewVisible(false)
                val config = tabLayout.config
                config.bgColor = Color.parseColor("#F2F2F2")
                config.radius = 2f
                dayView.textColorResource = R.color.textcolor
                shouldPayView.textColorResource = R.color.textcolor
                tabLayout.config = config
            }
            return view
        }

        /**
         * Indexes the live list with no bounds check, so a position past its size throws.
         */
        override fun getItem(position: Int): Any = (obtainCommutesModel().getCardCommutes().commutingCard ?: CardCommutesBean.CommutingCardBean::class.java.newInstance()).freeInRegularTime.orEmptyList()[position]

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Returns 0 when no commuting card or offer list is present, which leaves the grid empty.
         */
        override fun getCount(): Int = (obtainCommutesModel().getCardCommutes().commutingCard ?: CardCommutesBean.CommutingCardBean::class.java.newInstance()).freeInRegularTime.orEmptyList().size
    }
}
