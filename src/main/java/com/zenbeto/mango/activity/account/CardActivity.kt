/*
 * Runs the free-ride card purchase screen. On every resume it fetches the card offer through
 * WalletRepository2, and message 0 then fills the header, countdown, selectable card grid and
 * purchase notes. Network callbacks and the Alipay worker post numbered messages that onMessage
 * dispatches, rather than updating views themselves. A purchase therefore runs as a chain: pay
 * button, channel dialog, recharge order (2), WeChat activity or Alipay task (result or 8), result
 * query (3), paid check (5), then a refetch. selectedIndex and payChannel are the state shared
 * along that chain.
 */
package com.zenbeto.mango.activity.account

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
import android.widget.TextView
import android.widget.Toast

import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import com.bumptech.glide.Glide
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
import com.zenbeto.mango.core.wegdit.shapeview.ShapeRelativeLayout
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.ChangeTicketApi
import com.zenbeto.mango.service.network.impl.WalletRepository2
import com.zenbeto.mango.service.network.bean.PayResult
import com.zenbeto.mango.service.network.bean.Ticket
import com.zenbeto.mango.service.network.impl.TicketChargeRepository2
import com.zenbeto.mango.util.DialogUtils
import com.zenbeto.mango.util.PayStateListener
import com.zenbeto.mango.util.StatsReporter
import com.zenbeto.mango.wxapi.WqPaymentActivity

import kotlinx.android.synthetic.main.activity_card.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColorResource

class CardActivity : WqUmengTouchActivity() {

    /**
     * Created on first use by getNetworkInstance and closed and cleared in onDestroy. It holds
     * both the fetched card offer and the last recharge order, which later messages read back.
     */
    private var network: WalletRepository2? = null
    /**
     * Created on first use by getRechargeService. Message 5 reads the changeTicket it holds after
     * requestChange finishes.
     */
    private var rechargeService: ChangeTicketApi? = null
    private var cardAdapter: CardAdapter? = null

    /**
     * Position in the freeRideCard list of the card being bought. refreshCardView resets it to 0
     * and grid taps change it. The pay button and the grid highlight both read it, so it must stay
     * below the list size.
     */
    private var selectedIndex: Int = 0
    /**
     * Channel picked in the pay dialog. Message 2 branches on it, so it has to be set before
     * startRecharge runs.
     */
    private var payChannel = ""

    private val marqueeTexts = ArrayList<String>()

    override fun getLayoutId(): Int = R.layout.activity_card

    override fun createTitleView(): Any? = TitleBackBtnCenterTvView(this)

    override fun createHandler(): Handler = ActivityHandler(this)

    /**
     * Only prepares static content and listeners. Card data is loaded by fetchCardInfo from
     * onResume, so the views stay unfilled until message 0 arrives.
     */
    override fun initData(savedInstanceState: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("")

        // Ten fixed lines handed to the flipping text view below. They are built locally and not
        // fetched.
        marqueeTexts.add("用户100****0001刚刚完成购买")
        marqueeTexts.add("用户100****0002刚刚完成购买")
        marqueeTexts.add("用户100****0003刚刚完成购买")
        marqueeTexts.add("用户100****0004刚刚完成购买")
        marqueeTexts.add("用户100****0005刚刚完成购买")
        marqueeTexts.add("用户100****0006刚刚完成购买")
        marqueeTexts.add("用户100****0007刚刚完成购买")
        marqueeTexts.add("用户100****0008刚刚完成购买")
        marqueeTexts.add("用户100****0009刚刚完成购买")
        marqueeTexts.add("用户100****0010刚刚完成购买")
        // Text size, colour and flip time are the view's layout attributes.
        tv_buy_card_tel!!.setTexts(marqueeTexts)

        bindClickListeners()

        // The reported event depends on whether UserSession already marks the user as holding a
        // free-ride card.
        StatsReporter.reportAdClick(
            if (UserSession.isFreeRideCard) Constants.USER_MONITOR_TYPE_ENUMS.已购买状态畅行卡页面
            else Constants.USER_MONITOR_TYPE_ENUMS.未购买状态畅行卡页面, "", ""
        )
    }

    private fun bindClickListeners() {
        describe!!.setDebouncedClickListener {
            openWebPage("", AppConstants.paymentAgreementUrl)
        }

        btn!!.setDebouncedClickListener {
            val card = getNetworkInstance().getCard()
            // ensurePriceIsPaid on the selected card decides the path. If true, the pay dialog
            // opens with the card price as the amount. For example, a price formatting to "9.9"
            // passes 9.9f. If false, a popup offers to go to CardDepositActivity with that card.
            if (card.freeRideCard.orEmptyList()[selectedIndex].ensurePriceIsPaid) {
                DialogUtils.showPayDialog(
                    this,
                    object : PayStateListener() {
                        override fun onPayState(state: String) {
                            super.onPayState(state)
                            // Stores the channel before starting the order, because message 2
                            // reads payChannel to pick the WeChat or Alipay flow. An empty state
                            // only shows a toast and starts no order.
                            payChannel = state
                            if (payChannel.isEmpty()) {
                                val noSetPay = getString(R.string.recharge_choose_channel)
                                toast(this@CardActivity, noSetPay)
                            } else {
                                startRecharge(payChannel, card.freeRideCard.orEmptyList()[selectedIndex]._id)
                            }
                        }
                    }, false,
                    card.freeRideCard.orEmptyList()[selectedIndex].freeRideCardPrice.formatTrimmed().toFloat()
                )
            } else {
                DialogUtils.showCardDefault(
                    this,
                    Constants.PassCardRefundPopup.跳转保证金,
                    { startActivity<CardDepositActivity>("card" to card.freeRideCard.orEmptyList()[selectedIndex]) },
                    {}
                )
            }
        }
    }

    /**
     * Single dispatcher for the purchase flow. Codes 0 and 9 lead to a view refresh or refetch. 1,
     * 4 and 6 report errors. 2 starts the chosen payment client. 8 handles the Alipay result. 3
     * queries the recharge result and 5 checks whether it was paid.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> refreshCardView()
            // Errors are shown after extractCode is applied to the "msg" string put in the message
            // data.
            1 -> toast(this, "" + msg.data.getString("msg").extractCode())
            2 -> when (payChannel) {
                "wx" -> {
                    toast(this, getString(R.string.wait))
                    val intent = Intent(this, WqPaymentActivity::class.java)
                    // The WeChat flow gets the charge object serialized to JSON. Its outcome comes
                    // back through onActivityResult under request code 1096.
                    intent.putExtra("charge", Gson().toJson(getNetworkInstance().getTicketCharge().charge))
                    startActivityForResult(intent, 1096)
                }

                "alipay" -> {
                    // The Alipay flow needs the charge as an order string, so the cast assumes the
                    // Alipay order returns a String charge.
                    startAlipayPay(getNetworkInstance().getTicketCharge().charge as String)
                }

                else -> {
                    val unknown = getString(R.string.recharge_unknown_channel)
                    toast(this, unknown)
                }
            }

            3 -> {
                toast(this, getString(R.string.recharge_checking_result))
                queryRechargeResult(
                    (getNetworkInstance().getTicketCharge().ticket ?: Ticket::class.java.newInstance())._id.extractCode()
                )
            }

            4 -> toast(this, "" + msg.data.getString("msg").extractCode())
            5 -> {
                toast(this, getString(R.string.recharge_success))
                // A success toast shows first, but only changeTicket.paid decides the outcome. If
                // paid, the user-info key is registered and the card is refetched. Otherwise
                // message 6 reports that the check failed.
                if (getRechargeService().changeTicket.paid) {
                    DingRegistry.addWhos(AppConfig.needRequestUserInfoKey)
                    fetchCardInfo()
                } else {
                    sendEmptyMessage(6)
                }
            }

            6 -> {
                val failMsg = getString(R.string.recharge_check_fail)
                toast(this, failMsg)
            }
            8 -> {
                val payRst = PayResult(msg.obj as Map<String, String>)
                val resultStatus = payRst.resultStatus
                // Alipay reports success with resultStatus "9000". Any other status, such as a
                // cancel, goes to message 4 without querying the server.
                if (resultStatus == "9000") {
                    sendEmptyWaitMessage(3)
                } else {
                    sendMessage(4, getString(R.string.recharge_fail))
                }
            }

            9 -> {
                fetchCardInfo()
                Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Fills the screen from the fetched card. With no cards, or a countdown of zero or less, the
     * purchase sections are hidden and active_tv is shown instead. A countdown of 0 takes that
     * path even when cards exist.
     */
    private fun refreshCardView() {
        val card = getNetworkInstance().getCard()
        if (card.freeRideCard.orEmptyList().isNotEmpty()) {
            // Every refresh returns to the first card, so the header, grid highlight and notes all
            // describe index 0.
            selectedIndex = 0
            val i = selectedIndex
            val s = card.freeRideCard.orEmptyList()[i]
            content!!.text = card.description
            if (card.countDown.toLong() > 0L) {
                clockView!!.setViewVisible(true)
                clockView!!.setDownCountTime(card.countDown.toLong())
                clockView!!.startCountDown()
            } else {
                clockView!!.setViewVisible(false)
                content!!.text = ""
                active_tv!!.setViewVisible(true)
                ll_pay!!.setViewVisible(false)
                gv!!.setViewVisible(false)
                ll_card!!.setViewVisible(false)
                ll_purchase_notes!!.setViewVisible(false)
            }
            // When isPayFreeRideCard is set, the pay area is swapped for ll_dis regardless of the
            // countdown branch above.
            if (card.isPayFreeRideCard) {
                ll_pay!!.setViewVisible(false)
                ll_dis!!.setViewVisible(true)
            }
            Glide.with(img_buy_card_tel!!.context)
                .load(R.drawable.img_buy_card_tel)
                .asGif()
                .fitCenter()
                .into(img_buy_card_tel!!)

            // Header texts come from the selected card. The grid tap handler sets the same fields
            // again when the selection changes.
            data!!.text = s.validDuration.toString() + "" + "天，到期失效"
            pay_money!!.text = s.freeRideCardPrice.formatTrimmed() + ""
            tv_money!!.text = s.freeRideCardPrice.formatTrimmed() + ""
            // The adapter instance is reused, and it reads the card list afresh on each call, so a
            // refetch only needs this reassignment to redraw.
            gv!!.adapter = getCardAdapterInstance()
            // Clearing first stops repeated refreshes from adding the notes over and over.
            // Segments alternate between gray text and orange numbers taken from the card.
            tv_purchasedescription!!.clearText()
            with(tv_purchasedescription) {
                appendText(
                    "1.根据我国法律规定，我们仅为年龄16至65周岁的中国大陆公民提供示例电单车服务\n" +
                            "2.须交纳畅行保证金才可以购买畅行卡\n",
                    R.color.font_gray_66,
                    12
                )
                appendText("3.畅行卡生效期间，每天前", R.color.font_gray_66, 12)
                appendText("" + s.freeOrderNumber, R.color.color_fd4d00, 12)
                appendText("", R.color.font_gray_66, 12)
                appendText("" + s.freeOrderMinutes, R.color.color_fd4d00, 12)
                appendText(
                    "免费骑行，（每天超过",
                    R.color.font_gray_66,
                    12
                )
                appendText("" + s.freeOrderNumber, R.color.color_fd4d00, 12)
                appendText("", R.color.font_gray_66, 12)
                appendText("" + s.freeOrderNumber, R.color.color_fd4d00, 12)
                appendText("", R.color.font_gray_66, 12)
                appendText("" + s.freeOrderMinutes, R.color.color_fd4d00, 12)
                appendText("", R.color.font_gray_66, 12)
                appendText("", R.color.font_gray_66, 12)
            }
        } else {
            ll_pay!!.setViewVisible(false)
            clockView!!.setViewVisible(false)
            content!!.text = ""
            active_tv!!.setViewVisible(true)
            gv!!.setViewVisible(false)
            ll_card!!.setViewVisible(false)
            ll_purchase_notes!!.setViewVisible(false)
        }
    }

    /**
     * Creates the recharge order for the card id over the given channel. The order is stored in
     * the repository, and message 2 reads it back through getTicketCharge.
     */
    private fun startRecharge(channel: String, id: String) {
        showWaiting()
        getNetworkInstance().rechargeByCard(object : SessionErrorHandler() {
            override fun handleError(error: String, code: Int) {
                sendMessage(4, error)
            }

            override fun onFinish() {
                sendEmptyMessage(2)
            }
        }, id, channel)
    }

    /**
     * Sets the Alipay SDK to its online environment before paying.
     */
    private fun startAlipayPay(charge: String) {
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE)
        // payV2 blocks until the Alipay client returns, so it runs on a worker thread. Its result
        // map goes back to the handler as message 8.
        Thread {
            val msg = Message()
            msg.what = 8
            val bundle = Bundle()
            bundle.putBoolean("wait", true)
            msg.data = bundle
            msg.obj = PayTask(this@CardActivity).payV2(charge, true)
            handler.sendMessage(msg)
        }.start()
    }

    /**
     * Asks the server whether the ticket was actually charged. Message 5 then inspects the stored
     * changeTicket, and an error is reported as message 6.
     */
    private fun queryRechargeResult(id: String) {
        showWaiting()
        getRechargeService().requestChange(object : SessionErrorHandler() {
            override fun handleError(error: String, code: Int) {
                sendMessage(6, error)
            }

            override fun onFinish() {
                sendEmptyWaitMessage(5)
            }
        }, id)
    }

    /**
     * Every card load ends in message 0 on success or message 1 with the error text. This is the
     * only path that leads to refreshCardView.
     */
    private fun fetchCardInfo() {
        showWaiting()
        getNetworkInstance().fetchCard(object : SessionErrorHandler() {
            override fun handleError(error: String, code: Int) {
                sendMessage(1, error)
            }

            override fun onFinish() {
                sendEmptyMessage(0)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request 1096 returning result 1097 with data is read. Any other combination, such
        // as a result of 0 from a back press, only shows the possible-problem toast.
        if (resultCode == 0 || data == null
            || requestCode != 1096 || resultCode != 1097
        ) {
            val paymentError = getString(R.string.recharge_may_has_problem)
            toast(this, paymentError)
            return
        }
        // pay_result "success" leads to the server query in message 3. Anything else shows
        // error_msg through message 4.
        var paymentResult = data.extras.getString("pay_result")
        var errorMsg = data.extras.getString("error_msg")
        if ("success" == paymentResult) {
            sendEmptyWaitMessage(3)
        } else {
            sendMessage(4, errorMsg)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the repository and clears the field so the page keeps no link to it. Any later
        // getNetworkInstance call would build a new one.
        NetworkUtils.closeFields(getNetworkInstance())
        network = null
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Refetching on each resume keeps the countdown and purchase state current after returning
     * from the deposit page or a payment screen.
     */
    override fun onResume() {
        super.onResume()
        fetchCardInfo()
    }

    /**
     * Lazy accessor. The adapter and every callback use this one instance, so the card and the
     * charge they read are the same.
     */
    private fun getNetworkInstance(): WalletRepository2 {
        if (network == null) {
            network = WalletRepository2()
        }
        return network!!
    }

    private fun getRechargeService(): ChangeTicketApi {
        if (rechargeService == null) {
            rechargeService = TicketChargeRepository2()
        }
        return rechargeService!!
    }

    private fun getCardAdapterInstance(): CardAdapter {
        if (cardAdapter == null) {
            cardAdapter = CardAdapter()
        }
        return cardAdapter!!
    }

    /**
     * Grid of selectable card options. It keeps no copy of the list and reads the repository's
     * current card on each call.
     */
    private inner class CardAdapter : BaseAdapter() {

        override fun getCount(): Int = getNetworkInstance().getCard().freeRideCard.orEmptyList().size

        override fun getItem(position: Int): Any =
            getNetworkInstance().getCard().freeRideCard.orEmptyList()[position]

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Inflates a new cell on every call and ignores convertView, so the selection styling
         * below is always applied to a fresh view.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item =
                getNetworkInstance().getCard().freeRideCard.orEmptyList()[position]
            val inflater = LayoutInflater.from(this@CardActivity)
            val view = inflater.inflate(R.layout.item_card_gv, null)
            val day = view.findViewById<TextView>(R.id.day)
            val tab_rl = view.findViewById<ShapeRelativeLayout>(R.id.rl_tab)
            val should_pay = view.findViewById<TextView>(R.id.should_pay)
            val pay = view.findViewById<TextView>(R.id.pay)
            val tab = view.findViewById<ShapeView>(R.id.tab)
            // The struck-through original price shows only when it is nonzero. For example, an
            // original price of 0 hides it and 19.9 shows "19.9".
            pay.setViewVisible(item.freeRideCardOriginalPrice.toFloat() != 0.0f)
            should_pay!!.text = item.freeRideCardPrice.formatTrimmed() + ""
            day.text = item.validDuration.toString() + ""
            if (item.freeRideCardOriginalPrice.toFloat() != 0.0f) {
                pay.text = item.freeRideCardOriginalPrice.formatTrimmed() + ""
                pay.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG // 设置删除线
            }

            // A tap on a different cell copies that card into the header texts and rebuilds the
            // notes. notifyDataSetChanged then redraws all cells so the highlight moves.
            tab_rl.setDebouncedClickListener {
                if (selectedIndex != position) {
                    selectedIndex = position
                    pay_money!!.text = item.freeRideCardPrice.formatTrimmed() + ""
                    data!!.text = item.validDuration.toString() + "" + "天，到期失效"
                    tv_money!!.text =
                        item.freeRideCardPrice.formatTrimmed() + ""
                    getCardAdapterInstance().notifyDataSetChanged()
                    tv_purchasedescription!!.clearText()
                    with(tv_purchasedescription) {
                        appendText(
                            "1.根据我国法律规定，我们仅为年龄16至65周岁的中国大陆公民提供示例电单车服务\n" +
                                    "2.须交纳畅行保证金才可以购买畅行卡\n",
                            R.color.font_gray_66,
                            12
                        )
                        appendText("3.畅行卡生效期间，每天前", R.color.font_gray_66, 12)
                        appendText("" + item.freeOrderNumber, R.color.color_fd4d00, 12)
                        appendText("", R.color.font_gray_66, 12)
                        appendText("" + item.freeOrderMinutes, R.color.color_fd4d00, 12)
                        appendText(
                            "免费骑行，（每天超过",
                            R.color.font_gray_66,
                            12
                        )
                        appendText("" + item.freeOrderNumber, R.color.color_fd4d00, 12)
                        appendText("", R.color.font_gray_66, 12)
                        appendText("" + item.freeOrderNumber, R.color.color_fd4d00, 12)
                        appendText("", R.color.font_gray_66, 12)
                        appendText("" + item.freeOrderMinutes, R.color.color_fd4d00, 12)
                        appendText("", R.color.font_gray_66, 12)
                        appendText("", R.color.font_gray_66, 12)
                    }
                }
            }
            // The selected cell gets an orange border of width 4 and red texts, and its tab shows
            // only if an original price exists. Other cells get a gray border of width 2, the
            // default text color and a hidden tab.
            if (selectedIndex == position) {
                tab.setViewVisible(item.freeRideCardOriginalPrice.toFloat() > 0)
                val config = tab_rl.config
                config.strokeColor = Color.parseColor("#FD4D00")
                config.strokeWidth = 4f
                day.textColorResource = R.color.color_red_qq
                should_pay.textColorResource = R.color.color_red_qq
                // The config is assigned back after editing, so the new stroke settings are
                // applied to the layout.
                tab_rl.config = config
            } else {
                tab.setViewVisible(false)
                val config = tab_rl.config
                config.strokeColor = Color.parseColor("#DDDDDD")
                config.strokeWidth = 2f
                day.textColorResource = R.color.textcolor
                should_pay.textColorResource = R.color.textcolor
                tab_rl.config = config
            }
            return view
        }
    }
}
