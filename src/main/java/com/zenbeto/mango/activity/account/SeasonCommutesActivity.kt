/*
 * Sells a commute card: it reads the card's name, price, original price, description and notice
 * from the launching Intent, shows them, and lets the user pay by Alipay or WeChat. Paying asks
 * the recharge repository for a charge, and every later step comes back as a Handler message
 * handled in onMessage. Code 8 starts the chosen channel. The Alipay thread (code 14) or the
 * WeChat screen (onActivityResult) then leads to code 10, which queries the ticket, and code 12
 * polls until it is paid or shows the busy dialog (13). payChannel is set on the button click and
 * read again when codes 8 and 13 arrive; repositories are created lazily and closed in onDestroy.
 */
package com.zenbeto.mango.activity.account

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.pelmebex.app.openWebPage
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.closeFields
import com.zenbeto.mango.core.time.formatTrimmed
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.page.WqDialog
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.ChangeTicketApi
import com.zenbeto.mango.service.network.api.RefundApi
import com.zenbeto.mango.service.network.api.TicketChargeApi
import com.zenbeto.mango.service.network.api.WalletApi
import com.zenbeto.mango.service.network.bean.PayResult
import com.zenbeto.mango.service.network.bean.RedpacketRecordBean
import com.zenbeto.mango.service.network.bean.Ticket
import com.zenbeto.mango.service.network.impl.InviteRepository
import com.zenbeto.mango.service.network.impl.RefundService
import com.zenbeto.mango.service.network.impl.TicketChargeRepository2
import com.zenbeto.mango.service.network.impl.TicketPaymentService
import com.zenbeto.mango.service.network.impl.WalletRepository2
import com.zenbeto.mango.wxapi.WqPaymentActivity

class SeasonCommutesActivity : WqUmengTouchActivity() {
    private object DigitConstants {
        const val FIRST = 0
        const val SECOND = 1
        const val THIRD = 2
        const val FOURTH = 3
        const val FIFTH = 4
        const val SIXTH = 5
        const val SEVENTH = 6
        const val EIGHTH = 7
        const val NINTH = 8
        const val TENTH = 9

        @JvmStatic fun getFirst(): Int = FIRST
        @JvmStatic fun getSecond(): Int = SECOND
        @JvmStatic fun getThird(): Int = THIRD
        @JvmStatic fun getFourth(): Int = FOURTH
        @JvmStatic fun getFifth(): Int = FIFTH
        @JvmStatic fun getSixth(): Int = SIXTH
        @JvmStatic fun getSeventh(): Int = SEVENTH
        @JvmStatic fun getEighth(): Int = EIGHTH
        @JvmStatic fun getNinth(): Int = NINTH
        @JvmStatic fun getTenth(): Int = TENTH
    }

    // 核心业务服务
    private var rechargeRepo: WalletRepository2? = null // 充值服务

    // 状态变量
    private var retryCount = 0
    private var payChannel = ""
    private var tempText = ""

    private var ticketApi: WalletApi? = null

    private var waitSeconds = 0
    private var maxRetries = 0

    private var redpacketRecord: RedpacketRecordBean? = null

    /**
     * Lazy getter: the first call creates the repository and later calls reuse it. Because
     * onDestroy nulls the field, a call after that builds a fresh instance.
     */
    private fun getRechargeRepo(): WalletRepository2 {
        if (rechargeRepo == null) {
            rechargeRepo = WalletRepository2()
        }
        return rechargeRepo!!
    }

    private var chargeRepo: TicketChargeApi? = null

    private var orderRepo: RefundApi? = null

    private var payRepo: ChangeTicketApi? = null

    private var walletRepo: InviteRepository? = null

    /**
     * Same lazy pattern as getRechargeRepo; onDestroy calls this getter too, so a repository never
     * used before is created there only to be closed.
     */
    private fun getOrderRepo(): RefundApi {
        if (orderRepo == null) {
            orderRepo = RefundService()
        }
        return orderRepo!!
    }

    private fun getChargeRepo(): TicketChargeApi {
        if (chargeRepo == null) {
            chargeRepo = TicketPaymentService()
        }
        return chargeRepo!!
    }

    private fun getPayRepo(): ChangeTicketApi {
        if (payRepo == null) {
            payRepo = TicketChargeRepository2()
        }
        return payRepo!!
    }

    private fun getWalletRepo(): InviteRepository {
        if (walletRepo == null) {
            walletRepo = InviteRepository()
        }
        return walletRepo!!
    }

    override fun getLayoutId(): Int = R.layout.activity_season_commutes

    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

    private var tempLabel = ""

    private var title: String = ""
    private var amount: Int = 0
    private var originalAmount: Int = 0
    private var description: String = ""
    private var notice: String = ""

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    override fun initData(state: Bundle?) {
        // 设置标题
        (contentView as TitleBackBtnCenterTvView).setCenterText("通勤卡")

        // 获取从Intent传递的值
        title = intent.getStringExtra("name")
        // A missing extra gives 0, and toInt keeps only the low 32 bits of the Long, so values
        // outside Int range change.
        amount = intent.getLongExtra("amount", 0L).toInt()
        originalAmount = intent.getLongExtra("originalAmount", 0L).toInt()
        description = intent.getStringExtra("description")
        notice = intent.getStringExtra("notice")
        Log.d("zptag", "onWQCreate:  intent : $title$amount$originalAmount$description$notice")
        // 绑定数据到UI
        bindData()

        // 设置监听器
        bindListeners()

        showNoticeText()
    }

    private fun showNoticeText() {

        // Clearing first keeps a repeated call from appending the three segments twice; only the
        // middle age-range segment uses a different colour resource.
        findViewById<ShapeView>(R.id.commutes_tv_age_notice).clearText()
        // 年龄政策通知文本
        findViewById<ShapeView>(R.id.commutes_tv_age_notice).appendText(
            "根据我国法律规定，我们仅为年龄\n", R.color.gra33, 11)
        findViewById<ShapeView>(R.id.commutes_tv_age_notice).appendText(
            "16至65周岁", R.color.color_fd4d00, 11)
        findViewById<ShapeView>(R.id.commutes_tv_age_notice).appendText(
            "的中国大陆公民提供芒果电单车服务  >", R.color.gra33, 11)

    }

    private fun bindListeners() {
        findViewById<ShapeView>(R.id.commutes_tv_age_notice).setOnClickListener {
            openWebPage("电单车使用须知",
                AppConstants.bikeUsageAgreementUrl)
        }

        // 设置协议点击事件
        findViewById<TextView>(R.id.deposit_tv_protocol).setDebouncedClickListener {
            openWebPage("支付协议",
                AppConstants.paymentAgreementUrl)
        }

        // 设置支付选项点击事件
        findViewById<LinearLayout>(R.id.ll_alipay).setOnClickListener {
            // The Alipay and WeChat rows act like a radio pair: checking one unchecks the other,
            // and tapping the row already checked does nothing, so a click never leaves both
            // unchecked.
            if (!findViewById<CheckBox>(R.id.chk_alipay).isChecked) {
                findViewById<CheckBox>(R.id.chk_alipay).isChecked = true
                findViewById<CheckBox>(R.id.chk_wx).isChecked = false
            }
        }

        // 设置其他支付方式点击事件
        findViewById<LinearLayout>(R.id.ll_other_pay).setOnClickListener { 
            // Tapping the other-pay row hides it and reveals the WeChat row in its place.
            setViewVisible(findViewById<LinearLayout>(R.id.ll_other_pay), false)
            setViewVisible(findViewById<LinearLayout>(R.id.ll_wxpay), true)
        }

        // 设置微信支付点击事件
        findViewById<LinearLayout>(R.id.ll_wxpay).setOnClickListener {
            if (!findViewById<CheckBox>(R.id.chk_wx).isChecked) {
                findViewById<CheckBox>(R.id.chk_wx).isChecked = true
                findViewById<CheckBox>(R.id.chk_alipay).isChecked = false
            }
        }

        // 设置支付按钮点击事件
        findViewById<ShapeView>(R.id.deposit_tv_btn).setDebouncedClickListener {
            // 检查是否选择了支付方式
            val selectedChannel = when {
                // Alipay is tested first, so it wins if both boxes are checked; with neither
                // checked the channel is empty and the click stops at the toast below without any
                // request.
                findViewById<CheckBox>(R.id.chk_alipay).isChecked -> "alipay"
                findViewById<CheckBox>(R.id.chk_wx).isChecked -> "wx"
                else -> ""
            }

            payChannel = selectedChannel

            if (payChannel.isEmpty()) {
                toast(this, getString(R.string.recharge_choose_channel))
                return@setDebouncedClickListener
            }

            //使用传入的金额
            requestRecharge(payChannel, amount)
        }
    }

    private fun bindData() {
        // 根据intent传入的数据设置显示内容
        // 设置标题
        findViewById<TextView>(R.id.free_deposit_tv_title_one).text = title
        findViewById<TextView>(R.id.free_deposit_tv_1).text = title

        // 设置实际金额
        findViewById<TextView>(R.id.free_deposit_tv_2).text = formatTrimmed(amount) + "元"

        // 设置原金额（带删除线）
        findViewById<TextView>(R.id.free_deposit_tv_4).text =  "原价" + formatTrimmed(originalAmount) + "元"
        // The same amount appears twice, as "<n>元" in the card text and as "¥<n>" here.
        findViewById<TextView>(R.id.tv_money).text =  "¥" +formatTrimmed(amount)

        findViewById<TextView>(R.id.tv_commutes_description).text =  description

        // 设置说明文本
        findViewById<TextView>(R.id.free_deposit_tv_3).text = notice

        // 设置支付按钮文本
        findViewById<ShapeView>(R.id.deposit_tv_btn).text = "立即支付"

        // 设置删除线
        findViewById<TextView>(R.id.free_deposit_tv_4).paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
    }

    /**
     * Dispatches the result codes that the request callbacks, the Alipay thread and
     * onActivityResult send to this activity's handler.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            18 -> showPage()
            8 -> {
                when (payChannel) {
                    "alipay" -> {
                        // For Alipay the charge payload is cast to String and passed to payV2 as
                        // the order string; a non-String payload throws ClassCastException here.
                        val subject = getRechargeRepo().getTicketCharge().charge as String
                        payByAlipay(subject)
                    }

                    "wx" -> {
                        toast(this, getString(R.string.wait))
                        val intent = Intent(this, WqPaymentActivity::class.java).apply {
                            // For WeChat the charge is serialised to JSON for WqPaymentActivity;
                            // request code 1096 is what onActivityResult checks for.
                            putExtra("charge", Gson().toJson(getRechargeRepo().getTicketCharge().charge))
                        }
                        startActivityForResult(intent, 1096)
                    }

                    else -> toast(this, getString(R.string.recharge_unknown_channel))
                }
            }

            9 -> {
                // The charge request failed, so the pay button is re-enabled to let the user try
                // again.
                findViewById<ShapeView>(R.id.deposit_tv_btn).setEnabled(true)
                val errorMsg = getString(R.string.recharge_get_ticket_fail)
                    .format(msg.data.getString("msg").extractCode())
                toast(this, errorMsg)
            }

            10 -> {
                toast(this, getString(R.string.recharge_checking_result))
                DingRegistry.addWhos(AppConfig.needRequestUserInfoKey)
                // If the charge carries no ticket, a Ticket built by reflection through its
                // no-argument constructor supplies the id instead.
                requestTicket((getRechargeRepo().getTicketCharge().ticket ?: Ticket::class.java.newInstance())._id.extractCode())
            }

            11 -> {
                toast(this, msg.data.getString("msg").extractCode())
            }

            12 -> {
                // Worked example: retryCount 0, 1 and 2 each schedule queryTicketTask 2000 ms
                // later and increment. At 3 the busy dialog shows, so at most three re-queries
                // follow the first check.
                if (getPayRepo().changeTicket.waitPay) {
                    if (retryCount < 3) {
                        handler.postDelayed(queryTicketTask, 2000)
                        retryCount++
                    } else {
                        sendEmptyMessage(13)
                    }
                } else if (getPayRepo().changeTicket.paid) {
                    findViewById<ShapeView>(R.id.deposit_tv_btn).isEnabled = true
                    fadeOutWaiting()
                    toast(this, getString(R.string.recharge_success))
                    DingRegistry.addWhos(AppConfig.needRequestUserInfoKey)
                    finish()
                } else {
                    // Neither waiting nor paid is treated like running out of retries.
                    sendEmptyMessage(13)
                }
            }

            // The channel named in the message comes from payChannel, the one chosen for this
            // payment.
            13 -> {
                // Pressing the positive button resets retryCount, so the next payment again gets
                // three re-queries.
                WqDialog(this)
                    .setTitle("交易繁忙")
                    .setMessage("请前往${if (payChannel == "alipay") "支付宝" else "微信"}确认此次交易的最终状态，在此之前请勿重复支付，如有疑问，可联系客服。")
                    .setNegativeButton("", null)
                    .setPositiveButton("确定") {
                        retryCount = 0
                        findViewById<ShapeView>(R.id.deposit_tv_btn).isEnabled = true
                    }.show()
            }

            14 -> {
                DingRegistry.addWhos(AppConfig.needRequestUserInfoKey)
                // msg.obj is the Map that payV2 returned on the worker thread. Only status "9000"
                // goes on to the ticket check; any other status sends code 11 with the generic
                // failure text.
                val payResult = PayResult(msg.obj as Map<String, String>)
                if (payResult.resultStatus == "9000") {
                    sendEmptyWaitMessage(10)
                } else {
                    sendMessage(11, getString(R.string.recharge_fail))
                }
            }
        }
    }

    /**
     * Both outcomes go through the handler: success hands code 12 the repository's changeTicket
     * state, and an error shows the busy dialog. The dialog ignores innerMsg.
     */
    private fun requestTicket(ticketId: String) {
        showWaiting()
        getPayRepo().requestChange(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyWaitMessage(12)
            }

            override fun handleError(innerMsg: String, code: Int) {
                sendMessage(13, innerMsg)
            }
        }, ticketId)
    }

    private fun payByAlipay(subject: String) {
        // Points the Alipay SDK at its online environment before the payment starts.
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE)
        // payV2 blocks until the Alipay flow ends, so it runs on a new thread, and the result
        // comes back to the main thread as code 14 through the handler.
        val thread = Thread {
            val msg = Message()
            msg.what = 14
            val bundle = Bundle()
            bundle.putBoolean("wait", true)
            msg.data = bundle

            val alipay = PayTask(this)
            val result = alipay.payV2(subject, true)

            msg.obj = result
            handler.sendMessage(msg)
        }
        thread.start()
    }

    /**
     * Scheduled by code 12 for each retry; it resolves the ticket id the same way code 10 does.
     */
    private val queryTicketTask = Runnable {
        requestTicket((getRechargeRepo().getTicketCharge().ticket ?: Ticket::class.java.newInstance())._id.extractCode())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request 1096 answered with result 1097 and non-null data counts as a payment
        // result; a cancel or any other pairing just shows the possible-problem toast. extras!!
        // throws if the result carries no extras.
        if (resultCode != 0 && data != null && requestCode == 1096 && resultCode == 1097) {
            val strResult = data.extras!!.getString("pay_result") //支付结果
            val strErrorMsg = data.extras!!.getString("error_msg") //支付失败时，获得的错误信息
            // Only the exact string "success" proceeds to the ticket check; anything else shows
            // error_msg through code 11.
            if ("success" == strResult) {
                //支付成功
                sendEmptyWaitMessage(10)
            } else {
                //支付失败
                sendMessage(11, strErrorMsg)
            }
        } else {
            toast(this, getString(R.string.recharge_may_has_problem))
        }
    }

    /**
     * Starts a payment: on success code 8 launches the chosen channel, and on error code 9 shows
     * the failure.
     */
    private fun requestRecharge(channel: String, amount: Number) {
        showWaiting()
        getRechargeRepo().rechargeDeposit(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(8)
            }

            override fun handleError(innerMsg: String, code: Int) {
                sendMessage(9, innerMsg)
            }
        }, amount, channel)
    }

    /**
     * Each repository is reached through its getter before its field is nulled, so closeFields
     * always has an instance to act on.
     */
    override fun onDestroy() {
        super.onDestroy()
        ticketApi = null

        getOrderRepo().closeFields()
        orderRepo = null
        getChargeRepo().closeFields()
        chargeRepo = null

        getPayRepo().closeFields()
        payRepo = null

        getRechargeRepo().closeFields()
        rechargeRepo = null
    }

}
