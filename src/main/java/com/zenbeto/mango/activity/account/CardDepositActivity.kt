/*
 * Runs the deposit payment for a ride card passed in through the launching Intent: it shows the
 * card's deposit and duration, opens a pay dialog, creates a bond charge on the server and pays it
 * through Alipay or through WqPaymentActivity for the "wx" channel. Every network callback and
 * payment result becomes a numbered message handled in onMessage, so the whole flow runs as a
 * chain of message codes. The chain goes 0 (charge ready, launch payment), then 14 or
 * onActivityResult, then 10 (paid, query order), then 5 (order state). Case 5 either polls again
 * through pollTask, closes the screen when paid, or shows the status dialog (6).
 */
package com.zenbeto.mango.activity.account

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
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
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryCatchFinally
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.time.formatTrimmed
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.page.WqDialog
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.bean.CardBean
import com.zenbeto.mango.service.network.bean.PayResult
import com.zenbeto.mango.service.network.bean.Ticket
import com.zenbeto.mango.service.network.body.BodyBondRecharge
import com.zenbeto.mango.service.network.impl.TicketChargeRepository2
import com.zenbeto.mango.service.network.impl.WalletRepository2
import com.zenbeto.mango.util.DialogUtils
import com.zenbeto.mango.util.PayStateListener
import com.zenbeto.mango.util.StatsReporter
import com.zenbeto.mango.wxapi.WqPaymentActivity

class CardDepositActivity : WqUmengTouchActivity() {

    /**
     * Assigned only in initData from the "card" extra; bindCardInfo and the pay flow read it
     * afterwards.
     */
    private lateinit var cardBean: CardBean.FreeRideCardBean
    /**
     * Holds the channel string chosen in the pay dialog; case 0 accepts only "alipay" and "wx",
     * and any other value only shows a toast.
     */
    private var payChannel = ""

    private var paymentStatusRequester: TicketChargeRepository2? = null
    private var rechargeService: WalletRepository2? = null
    /**
     * Counts the re-queries made while the order still waits for payment; case 5 stops polling
     * once it reaches 3, and the status dialog resets it.
     */
    private var pollCount = 0

    // Queries the order state of the current bond charge again
    private val pollTask = Runnable {
        // Reads the bond charge kept by the same WalletRepository2 instance that created it in
        // startPayment, so the poll queries the same ticket.
        val walletBondCharge = getRechargeService().getBondCharge()
        // A missing ticket falls back to an empty Ticket so the query still runs instead of
        // failing on null.
        val ticket = walletBondCharge.ticket ?: Ticket()
        queryOrder(ticket._id.extractCode())
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_card_deposit
    }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvView(this)
    }

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    override fun initData(savedInstanceState: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("")
        // The cast is wrapped, so a missing or wrongly typed "card" extra raises no error at this
        // point.
        tryCatchFinally({
            val serializableExtra = intent.getSerializableExtra("card")
            cardBean = serializableExtra as CardBean.FreeRideCardBean
        })
        // Any nonzero depositState picks the paid-state page type for the report; only 0 picks the
        // unpaid one.
        val monitorType = if (UserSession.instance.depositState != 0) {
            Constants.USER_MONITOR_TYPE_ENUMS.已交纳状态保证金页面
        } else {
            Constants.USER_MONITOR_TYPE_ENUMS.未交纳状态保证金页面
        }
        StatsReporter.instance.reportAdClick(monitorType, "", "")

        bindCardInfo()
        bindClickListeners()
    }

    private fun bindCardInfo() {
        val depositAmountText = findViewById<TextView>(R.id.money)
        // The same trimmed deposit price is written to both money views.
        depositAmountText.text = formatTrimmed(cardBean.ensurePrice) + '元'
        val days = findViewById<TextView>(R.id.day)
        days.text = cardBean.validDuration.toString() + "天畅行卡保证金"
        val bondPrice = findViewById<TextView>(R.id.bond_price_tv)
        bondPrice.text = formatTrimmed(cardBean.ensurePrice) + '元'
    }

    private fun bindClickListeners() {
        val chargeButton = findViewById<ShapeView>(R.id.bond_recharge)
        chargeButton.setDebouncedClickListener {
            // The amount handed to the dialog is the trimmed price text parsed back to a Float.
            DialogUtils.instance.showPayDialog(this@CardDepositActivity,object : PayStateListener(){
                override fun onPayState(state: String) {
                    super.onPayState(state)
                    // The channel is stored before the request because case 0 reads it only after
                    // the charge comes back.
                    payChannel = state
                    showWaiting()
                    startPayment(state)
                }
            },false, formatTrimmed(cardBean.ensurePrice).toFloat())
        }

        val agreement = findViewById<TextView>(R.id.bond_pay_Agreement_tv)
        agreement.setDebouncedClickListener {
            this@CardDepositActivity.openWebPage("", AppConstants.paymentAgreementUrl)
        }
    }

    private fun startPayment(channel: String) {
        // An error goes to case 1 as a toast, and completion goes to case 0, which starts the
        // actual payment.
        getRechargeService().rechargeBond(object : SessionErrorHandler() {
            override fun handleError(reason: String, i: Int) {
                sendMessage(1,  reason)
            }

            override fun onFinish() {
                sendEmptyMessage(0)
            }
        }, BodyBondRecharge().also {
            it.freeRideCardId = cardBean._id
            it.channel = channel
        })
    }

    private fun queryOrder(result: String) {
        // Shown here because case 5 and case 6 run only after the request returns.
        showWaiting()
        getPaymentStatusRequester().requestChange(object : SessionErrorHandler() {
            override fun handleError(reason: String, i: Int) {
                sendMessage(6, reason)
            }

            override fun onFinish() {
                // Completion goes to case 5, which reads changeTicket from the same
                // TicketChargeRepository2 instance used here.
                sendEmptyWaitMessage(5)
            }
        }, result)
    }

    private fun payWithAlipay(chargeJson: String) {
        // Points the Alipay SDK at its production environment before the payment task runs.
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE)
        // payV2 blocks until the user finishes in Alipay, so it runs off the main thread; its
        // result Map reaches the handler as the obj of message 14.
        Thread(Runnable {
            handler.sendMessage(Message().apply {
                what = 14
                data = Bundle().also { b -> b.putBoolean("wait", true) }
                obj = PayTask(this@CardDepositActivity).run { payV2(chargeJson, true) }
            })
        }).start()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Only requestCode 1096 with resultCode 1097 and non-null data counts as a returned
        // payment; every other result only shows a warning toast.
        if (resultCode == RESULT_CANCELED || data == null || requestCode != 1096 || resultCode != 1097) {
            toast(this, getString(R.string.recharge_may_has_problem))
            return
        }

        val paymentResult = data.extras!!.getString("pay_result")
        val errorMessage = data.extras!!.getString("error_msg")

        // Only the exact string "success" moves on to the order query; anything else, including
        // null, shows the error text through case 11.
        if ("success" == paymentResult) {
            sendEmptyWaitMessage(10)
        } else {
            sendMessage(11, errorMessage)
        }
    }

    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                when (payChannel) {
                    "alipay" -> payWithAlipay(getRechargeService().getBondCharge().charge as String)
                    "wx" -> {
                        toast(this, getString(R.string.wait))
                        val intent = Intent(this, WqPaymentActivity::class.java)
                        intent.putExtra("charge", Gson().toJson(getRechargeService().getBondCharge().charge))
                        // The result of this launch comes back through onActivityResult under
                        // request code 1096.
                        startActivityForResult(intent, 1096)
                    }
                    else -> toast(this, getString(R.string.recharge_unknown_channel))
                }
            }
            1 -> {
                toast(this, msg.data.getString("msg").extractCode().toString())
            }
            // Shown when the order query fails, when the order is neither waiting nor paid, or
            // after three polls. Confirming resets the poll count and closes the screen.
            6 -> {
                WqDialog(this).setTitle("")
                    .setMessage("" + (if (UserSession.instance.depositChannel == "alipay") "" else "")+ "确认此次交易的最终状态，在此之前请勿重复支付，如有疑问，可联系客服。")
                    .setNegativeButton("", null)
                    .setPositiveButton("") {
                        pollCount = 0
                        finish()
                    }.show()
            }
            5 -> {
                val changeTicket = getPaymentStatusRequester().changeTicket
                // Example: the first case 5 with waitPay sees pollCount 0, schedules pollTask in 2
                // s and raises pollCount to 1. The fourth arrival sees 3 and goes to case 6, so at
                // most three re-queries run, about 6 s apart in total.
                if (changeTicket.waitPay) {
                    if (pollCount < 3) {
                        handler.postDelayed(pollTask, 2000L)
                        pollCount++
                    } else {
                        sendEmptyMessage(6)
                    }
                } else if (changeTicket.paid) {
                    fadeOutWaiting()
                    toast(this, "")
                    finish()
                } else {
                    sendEmptyMessage(6)
                }
            }
            100 -> {
                toast(this, "")
                finish()
            }
            101 -> {
                toast(this, "${msg.data.getString("msg").extractCode()}")
            }
            10 -> {
                toast(this, getString(R.string.recharge_checking_result))
                // Registers needRequestUserInfoKey with DingRegistry after a payment reports
                // success, before the order is verified.
                DingRegistry.instance.addWhos(AppConfig.instance.needRequestUserInfoKey)
                val ticket = getRechargeService().getBondCharge().ticket ?: Ticket()
                queryOrder(ticket._id.extractCode())
            }
            11 -> {
                toast(this, msg.data.getString("msg").extractCode())
            }
            14 -> {
                DingRegistry.instance.addWhos(AppConfig.instance.needRequestUserInfoKey)
                // Only resultStatus "9000" is taken as a successful Alipay payment; any other
                // status shows recharge_fail through case 11.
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
     * Created on first use and then reused, so changeTicket in case 5 comes from the instance that
     * ran the last requestChange.
     */
    private fun getPaymentStatusRequester(): TicketChargeRepository2 {
        if (paymentStatusRequester == null) {
            paymentStatusRequester = TicketChargeRepository2()
        }
        return paymentStatusRequester!!
    }

    /**
     * Kept as one instance so getBondCharge returns the charge created by rechargeBond in
     * startPayment.
     */
    private fun getRechargeService(): WalletRepository2 {
        if (rechargeService == null) {
            rechargeService = WalletRepository2()
        }
        return rechargeService!!
    }

}
