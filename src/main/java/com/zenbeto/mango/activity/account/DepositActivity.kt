/*
 * Runs the deposit screen in two flows driven by message codes. Paying goes from the pay button to
 * createDeposit and MSG_DEPOSIT_CREATED. From there, Alipay pays on a worker thread or
 * WqPaymentActivity pays for a result, and both lead to MSG_CHECK_PAYMENT. paymentCheckTask then
 * queries the ticket, and MSG_TICKET_LOADED either reloads the wallet, polls again or shows
 * MSG_CHARGE_BUSY. The refund flow loads the reasons, shows them, confirms in a dialog and
 * submits, and cancelling has its own request. Every request ends in loadWallet, and showWallet
 * picks the panel from deposit.state. payChannel and retryCount carry state between steps. The
 * four lazily built services are closed in onDestroy.
 */
package com.zenbeto.mango.activity.account

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.pelmebex.app.AppConstants
import com.pelmebex.app.formatYuan
import com.pelmebex.app.openWebPage
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.wxapi.WqPaymentActivity
import com.zenbeto.mango.R
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.bean.WalletNew
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.time.reformatDate
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.page.RefundDialog
import com.zenbeto.mango.page.WqDialog
import com.zenbeto.mango.page.WqFinishDialog
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.ChangeTicketApi
import com.zenbeto.mango.service.network.api.RefundApi
import com.zenbeto.mango.service.network.api.TicketChargeApi
import com.zenbeto.mango.service.network.api.WalletApi
import com.zenbeto.mango.service.network.bean.PayResult
import com.zenbeto.mango.service.network.bean.Ticket
import com.zenbeto.mango.service.network.body.BodyCreateDeposit
import com.zenbeto.mango.service.network.impl.RefundService
import com.zenbeto.mango.service.network.impl.TicketChargeRepository2
import com.zenbeto.mango.service.network.impl.TicketPaymentService
import com.zenbeto.mango.service.network.impl.WalletLoader
import com.zenbeto.mango.util.StatsReporter
import kotlinx.android.synthetic.main.activity_deposit.*

/**
 * 押金：未交纳时选择支付方式交纳；已交纳时选择原因申请退还；退款中可取消退款。
 * 网络回调通过消息码交给 onMessage 处理。
 */
class DepositActivity : WqUmengTouchActivity() {
    // Each field backs one of the lazy properties at the end of the class. onDestroy closes it and
    // sets it to null.
    private var walletApi: WalletApi? = null
    private var depositApi: TicketChargeApi? = null
    private var ticketApi: ChangeTicketApi? = null
    private var refundApi: RefundApi? = null

    // Set when the pay button is tapped. It is read later by MSG_DEPOSIT_CREATED and by the busy
    // dialog text. An empty value means no channel was chosen.
    private var payChannel = ""
    // Counts the delayed payment checks. It is reset when the deposit is paid or when the busy
    // dialog is confirmed.
    private var retryCount = 0

    // 重新查询押金支付凭据的支付状态
    private val paymentCheckTask = Runnable {
        // The ticket id comes from the charge that createDeposit obtained. A null ticket is
        // replaced by a new Ticket() before its _id is read.
        queryTicket((depositService.getTicketCharge().ticket ?: Ticket())._id.extractCode())
    }

    override fun getLayoutId(): Int = R.layout.activity_deposit

    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

    override fun createHandler(): Handler = ActivityHandler(this)

    override fun initData(savedInstanceState: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("押金")
        deposit_lin_alipay.setOnClickListener {
            // Each row checks its own box and clears the other, so at most one channel is checked.
            deposit_chk_alipay.isChecked = true
            deposit_chk_wx.isChecked = false
        }
        deposit_lin_wx.setOnClickListener {
            deposit_chk_wx.isChecked = true
            deposit_chk_alipay.isChecked = false
        }
        deposit_tv_pay.setDebouncedClickListener {
            payChannel = if (deposit_chk_alipay.isChecked) "alipay" else if (deposit_chk_wx.isChecked) "wx" else ""
            if (payChannel.isEmpty()) {
                toast("请选择一种支付方式")
            } else {
                // Disabled so that a second charge cannot start while one is in progress. It is
                // enabled again on MSG_PAY_ERROR, on a confirmed payment, on confirming the busy
                // dialog, or when the payment activity returns without a result.
                deposit_tv_pay.isEnabled = false
                createDeposit()
            }
        }
        deposit_tv_refund.setDebouncedClickListener { loadRefundReasons() }
        deposit_tv_refund_submit.setDebouncedClickListener { confirmRefund() }
        deposit_tv_cancel_refund.setDebouncedClickListener {
            // Only the positive button sends the cancel request. The negative button just closes
            // the dialog.
            WqDialog(this).setTitle("取消退款")
                    .setMessage("取消后押金将继续保留在账户中，确定取消退款申请吗？")
                    .setNegativeButton("再想想", null)
                    .setPositiveButton("确定", View.OnClickListener { cancelRefund() })
                    .show()
        }
        deposit_tv_cap.setOnClickListener { openWebPage("押金说明", AppConstants.depositUrl) }
        loadWallet()
    }

    override fun onMessage(msg: Message) {
        when (msg.what) {
            MSG_WALLET_LOADED -> showWallet()
            MSG_ERROR -> toast(msg.data.getString("msg").extractCode())
            // For Alipay the charge is cast to the order String. For the payment activity it is
            // serialized to JSON with Gson.
            MSG_DEPOSIT_CREATED -> when (payChannel) {
                "alipay" -> payByAlipay(depositService.getTicketCharge().charge as String)
                "wx" -> {
                    toast("请稍候")
                    val intent = Intent(this, WqPaymentActivity::class.java)
                    intent.putExtra("charge", Gson().toJson(depositService.getTicketCharge().charge))
                    // The outcome comes back in onActivityResult under REQUEST_CODE_PAY.
                    startActivityForResult(intent, WqPaymentActivity.REQUEST_CODE_PAY)
                }
                else -> toast("支付失败，未知的支付渠道")
            }
            MSG_PAY_ERROR -> {
                deposit_tv_pay.isEnabled = true
                toast(msg.data.getString("msg").extractCode())
            }
            MSG_PAY_BY_ALIPAY -> {
                @Suppress("UNCHECKED_CAST")
                if (PayResult(msg.obj as Map<String, String>).resultStatus == "9000") {
                    sendEmptyWaitMessage(MSG_CHECK_PAYMENT)
                } else {
                    sendMessage(MSG_PAY_ERROR, "支付失败，请重试")
                }
            }
            MSG_CHECK_PAYMENT -> {
                toast("正在检查支付结果...")
                // The check runs through the same Runnable as the delayed retries, so a retry can
                // be posted again by name.
                handler.post(paymentCheckTask)
            }
            MSG_TICKET_LOADED -> {
                // 仍在等待支付时每 2 秒再查一次，最多 3 次
                val ticket = ticketService.changeTicket
                // The first check plus up to three retries makes at most four queries. retryCount
                // rises 0, 1, 2, 3; after that, 3 < 3 fails and the busy dialog follows. A ticket
                // that is neither paid nor waiting goes to the busy dialog at once.
                if (ticket.paid) {
                    fadeOutWaiting()
                    retryCount = 0
                    toast("押金交纳成功")
                    deposit_tv_pay.isEnabled = true
                    // The session is marked as paid right away, a message asks for the user info
                    // to be requested again, and the wallet reload switches the view to the paid
                    // panel.
                    UserSession.depositState = 1
                    DingRegistry.putMsg(AppConfig.needRequestUserInfoKey)
                    loadWallet()
                } else if (ticket.waitPay && retryCount < 3) {
                    retryCount++
                    handler.postDelayed(paymentCheckTask, 2000)
                } else {
                    sendEmptyMessage(MSG_CHARGE_BUSY)
                }
            }
            // The negative button has an empty label. The positive one clears the retry count and
            // enables payment again.
            MSG_CHARGE_BUSY -> WqDialog(this).setTitle("交易繁忙")
                    .setMessage("请前往" + (if (payChannel == "alipay") "支付宝" else "微信")
                            + "确认此次交易的最终状态，在此之前请勿重复支付，如有疑问，可联系客服。")
                    .setNegativeButton("", null)
                    .setPositiveButton("确定", View.OnClickListener {
                        retryCount = 0
                        deposit_tv_pay.isEnabled = true
                    })
                    .show()
            MSG_REASONS_LOADED -> showRefundReasons()
            MSG_REFUND_SUBMITTED -> {
                DingRegistry.putMsg(AppConfig.needRequestUserInfoKey)
                loadWallet()
                // The refund date in the dialog comes from UserSession.refundProcessing. If that
                // value is empty or cannot be parsed, the sentence has no date.
                val date = refundDate(UserSession.refundProcessing)
                WqFinishDialog(this).setTitleText("退款申请已提交")
                        .setMessageText("押金将" + (if (date.isEmpty()) "" else "于${date}前") + "原路退回您的支付账户")
                        .setButtonOne("知道了", View.OnClickListener { })
                        .setButtonTwo("", null)
                        .configureCancelable(false)
                        .show()
            }
            MSG_REFUND_CANCELLED -> {
                toast("已取消退款申请")
                DingRegistry.putMsg(AppConfig.needRequestUserInfoKey)
                loadWallet()
            }
        }
    }

    private fun loadWallet() {
        // Every request shows the waiting view first.
        showWaiting()
        walletService.fetchWallet(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(MSG_WALLET_LOADED)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_ERROR, reason)
            }
        })
    }

    /**
     * 按押金状态显示：0 未交纳（支付），1 已交纳（申请退款），2 已冻结，3 退款中（取消退款）
     */
    private fun showWallet() {
        val wallet = walletService.getWallet()
        // A null deposit or ticket is replaced by a default object, so the fields below can be
        // read without null checks.
        val deposit = wallet.deposit ?: WalletNew.Deposit()
        val ticket = deposit.ticket ?: WalletNew.Deposit.Ticket()
        StatsReporter.reportTypeDetail(if (deposit.state == 0) Constants.USER_MONITOR_TYPE_ENUMS.未交纳状态保证金页面
                else Constants.USER_MONITOR_TYPE_ENUMS.已交纳状态保证金页面)
        // State 0 shows the regional amount to pay, and other states show the amount paid. A
        // regionDepositAmount of 29900 is shown as "299".
        deposit_tv_amount.text = formatYuan((if (deposit.state == 0) wallet.regionDepositAmount else deposit.amount).toString())
        deposit_tv_state.text = when (deposit.state) {
            0 -> "未交纳"
            1 -> "已交纳"
            2 -> "已冻结"
            3 -> "退款中"
            else -> ""
        }
        deposit_tv_reject.text = ticket.rejectReason
        // The rejection reason shows only when the deposit is frozen and a reason exists.
        deposit_tv_reject.setViewVisible(deposit.state == 2 && ticket.rejectReason.isNotEmpty())
        // Any channel other than "wx" is labelled as Alipay.
        deposit_tv_channel.text = "支付方式：" + if (ticket.channel == "wx") "微信" else "支付宝"
        val date = refundDate((ticket.refund ?: WalletNew.Deposit.Ticket.Refund()).willProcessAt)
        deposit_tv_refund_time.text = "押金将" + (if (date.isEmpty()) "" else "于${date}前") + "原路退回您的支付账户"
        // At most one state panel is visible, for states 0, 1 and 3; states 2 and unknown values
        // show none. The reason panel is hidden on every load, so a reload after a submit or
        // cancel returns to the state panel.
        deposit_lin_pay.setViewVisible(deposit.state == 0)
        deposit_lin_paid.setViewVisible(deposit.state == 1)
        deposit_lin_refund_reason.setViewVisible(false)
        deposit_lin_refunding.setViewVisible(deposit.state == 3)
    }

    /** 预计退款日期（服务器时间转本地年月日），没有时为空 */
    private fun refundDate(willProcessAt: String): String =
            if (willProcessAt.isEmpty()) "" else tryOrNull { willProcessAt.reformatDate(Constants.时间解析格式.年月日) } ?: ""

    private fun createDeposit() {
        showWaiting()
        depositService.createDeposit(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyWaitMessage(MSG_DEPOSIT_CREATED)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_PAY_ERROR, "获取凭据失败，$reason")
            }
        }, BodyCreateDeposit().apply {
            channel = payChannel
            depositAmount = walletService.getWallet().regionDepositAmount
        })
    }

    private fun payByAlipay(order: String) {
        // The SDK is switched to its online environment before each payment.
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE)
        // payV2 会阻塞到支付结束，放在子线程；结果作为等待消息交回
        Thread(Runnable {
            // The result map travels in obj. handler.sendMessage brings it back from the worker
            // thread to the activity's handler.
            val msg = Message()
            msg.what = MSG_PAY_BY_ALIPAY
            msg.data = Bundle().apply { putBoolean("wait", true) }
            msg.obj = PayTask(this@DepositActivity).payV2(order, true)
            handler.sendMessage(msg)
        }).start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with data from the payment activity goes to the check or to an error. Any other
        // return for that request, such as a cancel or missing data, enables the button and asks
        // the user to confirm with the channel.
        if (requestCode == WqPaymentActivity.REQUEST_CODE_PAY && resultCode == WqPaymentActivity.RESULT_CODE_PAY && data != null) {
            if ("success" == data.getStringExtra("pay_result")) {
                sendEmptyWaitMessage(MSG_CHECK_PAYMENT)
            } else {
                sendMessage(MSG_PAY_ERROR, data.getStringExtra("error_msg").extractCode())
            }
        } else if (requestCode == WqPaymentActivity.REQUEST_CODE_PAY) {
            deposit_tv_pay.isEnabled = true
            toast("支付可能出现问题，请前往您所用的支付渠道确认支付是否完成")
        }
    }

    private fun queryTicket(id: String) {
        showWaiting()
        ticketService.requestChange(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyWaitMessage(MSG_TICKET_LOADED)
            }

            override fun handleError(reason: String, code: Int) {
                // A failed query goes to the busy dialog rather than MSG_ERROR, so the user is
                // told not to pay twice, and the dialog's button resets the state.
                sendMessage(MSG_CHARGE_BUSY, reason)
            }
        }, id)
    }

    private fun loadRefundReasons() {
        showWaiting()
        refundService.fetchRefundReasons(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(MSG_REASONS_LOADED)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_ERROR, reason)
            }
        })
    }

    private fun showRefundReasons() {
        // The rows are rebuilt on each load, and every reason is unchecked before its row is
        // added.
        deposit_lin_reason.removeAllViews()
        for (reason in refundService.getRefundReasons()) {
            reason.check = false
            val row = layoutInflater.inflate(R.layout.item_refund_reason, deposit_lin_reason, false)
            row.findViewById<TextView>(R.id.item_refund_reason_tv).text = reason.reason
            row.setOnClickListener(RefundReasonClickListener(row, reason, this))
            deposit_lin_reason.addView(row)
        }
        // The input for another reason starts hidden, and the paid panel gives way to the reason
        // panel.
        deposit_lin_reason_other.setViewVisible(false)
        deposit_lin_paid.setViewVisible(false)
        deposit_lin_refund_reason.setViewVisible(true)
    }

    /**
     * 选中的原因以勾选的那一行为准；"其他"需填写原因。确认后提交退款申请。
     */
    private fun confirmRefund() {
        // The rows were added in getRefundReasons order, so the row index picks the same reason.
        // The first checked row wins.
        val index = (0 until deposit_lin_reason.childCount).firstOrNull {
            deposit_lin_reason.getChildAt(it).findViewById<CheckBox>(R.id.item_refund_reason_chk).isChecked
        }
        val reason = index?.let { refundService.getRefundReasons()[it] }
        val extra = deposit_edt_reason_other.text.toString().trim()
        if (reason == null) {
            toast("请选择退款原因")
        } else if (reason.isExtra && extra.isEmpty()) {
            toast("请填写退款原因")
        } else {
            // The amount in the dialog is the paid deposit in yuan: 29900 reads "299元".
            val amount = formatYuan(((walletService.getWallet().deposit ?: WalletNew.Deposit()).amount).toString())
            RefundDialog(this, RefundDialog.MessageViewBinder {
                it.clearText().appendText("退还后需重新交纳 ").appendText("${amount}元", R.color.color_fd4d00)
                        .appendText(" 押金才能用车")
            }).setTitleText("确定退还押金吗？")
                    .setButtonOne("继续使用", View.OnClickListener {
                        StatsReporter.reportTypeDetail(Constants.USER_MONITOR_TYPE_ENUMS.继续用押金用户)
                    })
                    .setButtonTwo("确定退还", View.OnClickListener {
                        StatsReporter.reportTypeDetail(Constants.USER_MONITOR_TYPE_ENUMS.坚持退回押金用户)
                        // The extra text is sent only for a reason that asks for it, and other
                        // reasons send an empty string.
                        submitRefund(reason._id, if (reason.isExtra) extra else "")
                    })
                    .show()
        }
    }

    private fun submitRefund(reasonId: String, extra: String) {
        showWaiting()
        refundService.submitRefund(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(MSG_REFUND_SUBMITTED)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_ERROR, reason)
            }
        }, reasonId, extra)
    }

    private fun cancelRefund() {
        showWaiting()
        refundService.cancelRefund(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(MSG_REFUND_CANCELLED)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_ERROR, reason)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each service is closed and then cleared. A service that was never used is built by its
        // getter only to be closed.
        NetworkUtils.closeFields(walletService)
        walletApi = null
        NetworkUtils.closeFields(depositService)
        depositApi = null
        NetworkUtils.closeFields(ticketService)
        ticketApi = null
        NetworkUtils.closeFields(refundService)
        refundApi = null
    }

    private val walletService: WalletApi
        get() = walletApi ?: WalletLoader().also { walletApi = it }

    private val depositService: TicketChargeApi
        get() = depositApi ?: TicketPaymentService().also { depositApi = it }

    private val ticketService: ChangeTicketApi
        get() = ticketApi ?: TicketChargeRepository2().also { ticketApi = it }

    private val refundService: RefundApi
        get() = refundApi ?: RefundService().also { refundApi = it }

    // The codes are distinct and have meaning only within this activity's onMessage.
    companion object {
        private const val MSG_WALLET_LOADED = 0
        private const val MSG_ERROR = 1
        private const val MSG_DEPOSIT_CREATED = 2
        private const val MSG_PAY_ERROR = 3
        private const val MSG_PAY_BY_ALIPAY = 4
        private const val MSG_CHECK_PAYMENT = 5
        private const val MSG_TICKET_LOADED = 6
        private const val MSG_CHARGE_BUSY = 7
        private const val MSG_REASONS_LOADED = 8
        private const val MSG_REFUND_SUBMITTED = 9
        private const val MSG_REFUND_CANCELLED = 10
    }
}
