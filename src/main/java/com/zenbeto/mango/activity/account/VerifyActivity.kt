/*
 * Walks a user through two steps, paying a deposit and then submitting real-name verification, and
 * closes itself once both are done. loadAccountInfo reads UserSession to pick the step to show.
 * Button taps start network calls, and their callbacks post message codes back to onMessage, which
 * runs the next stage. A deposit runs createDeposit, then Alipay or WqPaymentActivity, then order
 * queries through paymentCheckTask until the ticket reports paid, still waiting or neither.
 * Verification runs submitRealNameAuth, then refreshSession, then loadAccountInfo again; the five
 * services are built lazily by the getters at the end and closed in onDestroy.
 */
package com.zenbeto.mango.activity.account

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.pelmebex.app.formatYuan
import com.pelmebex.app.setDebouncedClickListener
import com.pelmebex.app.openWebPage
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.wegdit.edt.ClearEditText
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.page.WqDialog
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.ChangeTicketApi
import com.zenbeto.mango.service.network.api.RealNameAuthApi
import com.zenbeto.mango.service.network.api.TicketChargeApi
import com.zenbeto.mango.service.network.api.UserSessionApi
import com.zenbeto.mango.service.network.api.WalletApi
import com.zenbeto.mango.service.network.bean.PayResult
import com.zenbeto.mango.service.network.bean.Ticket
import com.zenbeto.mango.service.network.body.BodyCreateDeposit
import com.zenbeto.mango.service.network.body.BodyRealNameAuth
import com.zenbeto.mango.service.network.impl.AccountSession
import com.zenbeto.mango.service.network.impl.RealNameAuthService
import com.zenbeto.mango.service.network.impl.TicketChargeRepository2
import com.zenbeto.mango.service.network.impl.TicketPaymentService
import com.zenbeto.mango.service.network.impl.WalletLoader
import com.zenbeto.mango.util.StatsReporter
import com.zenbeto.mango.wxapi.WqPaymentActivity

class VerifyActivity : WqUmengTouchActivity() {
    /**
     * Counts the delayed re-queries made while the order still reports waitPay; once it reaches 3,
     * the next waitPay result shows the failure dialog. Only the failure dialog's confirm button
     * sets it back to 0.
     */
    private var retryCount = 0

    /**
     * Backing fields for the lazy service getters at the end of the class; each is null until
     * first use and set back to null in onDestroy.
     */
    private var realNameApi: RealNameAuthApi? = null
    private var depositApi: TicketChargeApi? = null
    private var orderApi: ChangeTicketApi? = null
    private var configApi: WalletApi? = null
    private var accountApi: UserSessionApi? = null

    // Polls the payment state of the ticket created for the deposit
    private val paymentCheckTask: Runnable = Runnable {
        // Reads the ticket from the last createDeposit result. A null ticket is replaced by a new
        // Ticket instance, so its _id is read instead of throwing. The task is posted once on
        // WHAT_REQUEST_CHANGE_PAYING, and again with a 2000 ms delay for each waitPay retry.
        val ticket = this@VerifyActivity.depositService.getTicketCharge().ticket
        val orderId = (ticket ?: Ticket::class.java.newInstance())._id.extractCode()
        this@VerifyActivity.queryOrder(orderId)
    }

    /**
     * Set from the checked box when the pay button is tapped. onMessage reads it later to route
     * the deposit result and to word the failure dialog; an empty value means no box was checked.
     */
    private var payChannel = ""
    /**
     * Trimmed inputs captured on each verify tap.
     */
    private var realName = ""
    private var idCardNumber = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_verify
    }

    override fun createHandler(): Handler {
        return createPresenter()
    }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvView(this)
    }

    protected fun createPresenter(): ActivityHandler<VerifyActivity> {
        return ActivityHandler<VerifyActivity>(this)
    }

    override fun initData(savedInstanceState: Bundle?) {
        loadAccountInfo()
        bindListeners()
    }

    /**
     * Chooses the visible step from UserSession. depositState 0 shows the deposit step after
     * loading the wallet; otherwise an unverified user gets the verification step and a verified
     * one closes the activity. It runs again after a paid deposit and after a session refresh,
     * which is how the flow moves forward.
     */
    private fun loadAccountInfo() {
        if (UserSession.depositState == 0) {
            this.showWaiting()
            // Wallet callbacks switch to the UI thread before touching views. Both success and
            // error show the deposit step; only the amount text differs.
            this.configService.fetchWallet(object : SessionErrorHandler() {
                override fun onFinish() {
                    this@VerifyActivity.runOnUiThread {
                        val amountView = this@VerifyActivity.findViewById<TextView>(R.id.amount)
                        // The shown amount is the same regionDepositAmount that createDeposit
                        // later sends as depositAmount.
                        amountView.setText(formatYuan(configService.getWallet().regionDepositAmount.toString()).toString())
                        showStep(1)
                    }
                }

                override fun handleError(reason: String, code: Int) {
                    this@VerifyActivity.runOnUiThread {
                        val amountView = this@VerifyActivity.findViewById<TextView>(R.id.amount)
                        amountView.setText("299")
                        showStep(1)
                    }
                }
            })
        } else if (!UserSession.isVerified) {
            this.showStep(2)
        } else {
            this.finish()
        }
    }

    private fun bindListeners() {
        val ageNote = findViewById<TextView>(R.id.verify_tv_age)
        ageNote.setOnClickListener {
            this@VerifyActivity.openWebPage("电单车使用须知", AppConstants.bikeUsageAgreementUrl)
        }

        val depositNote = findViewById<LinearLayout>(R.id.verify_lin_deposit_cap)
        depositNote.setOnClickListener {
            this@VerifyActivity.openWebPage("押金说明", AppConstants.depositUrl)
        }

        val privacyLink = findViewById<TextView>(R.id.verify_tv_agree)
        privacyLink.setOnClickListener {
            this@VerifyActivity.openWebPage("隐私政策", AppConstants.privacyPolicyUrl)
        }

        val protocolLink = findViewById<TextView>(R.id.verify_tv_protocol)
        protocolLink.setOnClickListener {
            this@VerifyActivity.openWebPage("支付协议", AppConstants.paymentAgreementUrl)
        }

        val ageTxt = findViewById<TextView>(R.id.verify_tv_age)
        ageTxt.setOnClickListener {
            this@VerifyActivity.openWebPage("电单车使用须知", AppConstants.bikeUsageAgreementUrl)
        }

        // The Alipay and WeChat rows act as a pair of radio buttons: tapping an unchecked row
        // checks its box and clears the other, and tapping a checked row changes nothing.
        val alipayRow = findViewById<LinearLayout>(R.id.ll_alipay)
        alipayRow.setOnClickListener {
            if (!(findViewById<CheckBox>(R.id.chk_alipay)).isChecked) {
                (findViewById<CheckBox>(R.id.chk_alipay)).setChecked(true)
                (findViewById<CheckBox>(R.id.chk_wx)).setChecked(false)
            }
        }

        // Hides the other-payment row and reveals the WeChat row, so the WeChat option only
        // appears after this tap.
        val otherPay = findViewById<LinearLayout>(R.id.ll_other_pay)
        otherPay.setOnClickListener {
            setViewVisible(findViewById<LinearLayout>(R.id.ll_other_pay), false)
            setViewVisible(findViewById<LinearLayout>(R.id.ll_wxpay), true)
        }

        val wxRow = findViewById<LinearLayout>(R.id.ll_wxpay)
        wxRow.setOnClickListener {
            if (!(findViewById<CheckBox>(R.id.chk_wx)).isChecked) {
                (findViewById<CheckBox>(R.id.chk_wx)).setChecked(true)
                (findViewById<CheckBox>(R.id.chk_alipay)).setChecked(false)
            }
        }

        val payButton = findViewById<TextView>(R.id.verify_tv_recharge)
        // Alipay wins if both boxes are checked. The button is disabled before createDeposit so
        // that a second deposit cannot start. The error handlers in onMessage, the paid branch,
        // the failure dialog's confirm button and the non-matching branch of onActivityResult
        // enable it again.
        payButton.setDebouncedClickListener {
            payChannel = if ((findViewById<CheckBox>(R.id.chk_alipay)).isChecked) {
                "alipay"
            } else if ((findViewById<CheckBox>(R.id.chk_wx)).isChecked) {
                "wx"
            } else {
                ""
            }
            if (payChannel.isEmpty()) {
                this@VerifyActivity.toast("请选择一种支付方式")
            } else {
                (findViewById<TextView>(R.id.verify_tv_recharge)).setEnabled(false)
                this@VerifyActivity.createDeposit(this@VerifyActivity.payChannel)
            }
        }

        val verifyButton = findViewById<TextView>(R.id.verify_tv_verify)
        // A blank name or ID number stops with a toast. If the session already counts as verified,
        // only the account refresh runs. Otherwise the ID is submitted with certType 0, and
        // success leads on to the refresh.
        verifyButton.setOnClickListener {
            realName = (findViewById<ClearEditText>(R.id.verify_edt_name)).getText().toString().trim()
            idCardNumber = (findViewById<ClearEditText>(R.id.verify_edt_id)).getText().toString().trim()
            if (realName.isEmpty()) {
                this@VerifyActivity.toast("请输入真实姓名")
            } else if (idCardNumber.isEmpty()) {
                this@VerifyActivity.toast("请填写身份证号")
            } else if (UserSession.isVerified) {
                this@VerifyActivity.updateAccount()
            } else {
                this@VerifyActivity.realNameAuth(idCardNumber, 0, realName)
            }
        }
    }

    /**
     * Any step other than 2 shows the deposit panel, e.g. showStep(1) from loadAccountInfo; step 2
     * shows the verification panel. Each branch reports the page to StatsReporter, sets the title
     * and moves the arrow marker between the left and middle positions.
     */
    private fun showStep(step: Int) {
        fadeOutWaiting()
        if (step != 2) {
            StatsReporter.reportDeposit(Constants.USER_MONITOR_TYPE_ENUMS.缴纳押金, 0, 0)
            (contentView as TitleBackBtnCenterTvView).setCenterText("交纳押金")
            (this.findViewById<ImageView>(R.id.verify_icon_arrow_left)).setVisibility(View.VISIBLE)
            (this.findViewById<ImageView>(R.id.verify_icon_arrow_middle)).setVisibility(View.INVISIBLE)
            (this.findViewById<LinearLayout>(R.id.verify_lin_deposit)).setVisibility(View.VISIBLE)
            (this.findViewById<LinearLayout>(R.id.verify_lin_verify)).setVisibility(View.GONE)
        } else {
            StatsReporter.reportPageVersion(Constants.USER_MONITOR_TYPE_ENUMS.实名认证, 0)
            (contentView as TitleBackBtnCenterTvView).setCenterText("实名认证")
            (this.findViewById<ImageView>(R.id.verify_icon_arrow_left)).setVisibility(View.INVISIBLE)
            (this.findViewById<ImageView>(R.id.verify_icon_arrow_middle)).setVisibility(View.VISIBLE)
            (this.findViewById<LinearLayout>(R.id.verify_lin_deposit)).setVisibility(View.GONE)
            (this.findViewById<LinearLayout>(R.id.verify_lin_verify)).setVisibility(View.VISIBLE)
        }
    }

    /**
     * Handles every callback result in one switch on the WHAT_ codes. Network callbacks and the
     * Alipay thread only post codes, so the follow-up work for those results runs here.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            WHAT_CREATE_DEPOSIT_SUCCESS -> {
                // The charge from depositService has a form that depends on the channel: Alipay
                // receives it cast to a String order, while WqPaymentActivity receives it
                // serialized to JSON.
                when (payChannel) {
                    "alipay" -> {
                        payByAlipay(depositService.getTicketCharge().charge as String)
                    }

                    "wx" -> {
                        toast("请稍候")
                        val intent: Intent =
                            Intent(this@VerifyActivity, WqPaymentActivity::class.java)
                        intent.putExtra(
                            "charge",
                            Gson().toJson(depositService.getTicketCharge().charge)
                        )
                        startActivityForResult(intent, REQUEST_CODE_PAYMENT)
                    }

                    else -> {
                        toast("支付失败，未知的支付渠道")
                    }
                }
            }

            WHAT_CREATE_DEPOSIT_ERROR -> {
                val rechargeBtn = findViewById<TextView>(R.id.verify_tv_recharge)
                rechargeBtn.setEnabled(true)
                this.toast("获取凭据失败，" + msg.data.getString("msg").extractCode())
            }

            // Both channels come here once the client reports success; the first order query is
            // posted with no delay.
            WHAT_REQUEST_CHANGE_PAYING -> {
                this@VerifyActivity.toast("正在检查支付结果...")
                handler.post(paymentCheckTask)
            }

            WHAT_REQUEST_CHANGE_ERROR -> {
                val rechargeBtn2 = findViewById<TextView>(R.id.verify_tv_recharge)
                rechargeBtn2.setEnabled(true)
                this.toast(msg.getData().getString("msg").extractCode())
            }

            // orderService.changeTicket holds the result of the query that just finished. Trace:
            // waitPay responses 1 to 3 each schedule another query 2000 ms later and raise
            // retryCount to 1, 2 and 3; a fourth waitPay response shows the failure dialog. A
            // result that is neither waiting nor paid also shows that dialog.
            WHAT_REQUEST_CHANGE_SUCCESS -> {
                if (orderService.changeTicket.waitPay) {
                    if (retryCount < 3) {
                        this@VerifyActivity.handler.postDelayed(paymentCheckTask, 2000)
                        retryCount++
                    } else {
                        this@VerifyActivity.sendEmptyMessage(WHAT_SEND_MESSAGE_CHARGE_FAILED)
                    }
                } else if (orderService.changeTicket.paid) {
                    toast("充值成功")
                    (findViewById<TextView>(R.id.verify_tv_recharge)).setEnabled(true)
                    fadeOutWaiting()
                    // With the deposit marked as paid, the loadAccountInfo call below skips the
                    // deposit step. It opens verification, or finishes the activity if the user is
                    // already verified.
                    UserSession.depositState = 1
                    DingRegistry.putMsg(AppConfig.needRequestUserInfoKey)
                    loadAccountInfo()
                } else {
                    this@VerifyActivity.sendEmptyMessage(WHAT_SEND_MESSAGE_CHARGE_FAILED)
                }
            }

            // The refreshed session decides the step: loadAccountInfo finishes the activity when
            // isVerified is now true and depositState is non-zero.
            WHAT_REQUEST_ACCOUNT_INFO_SUCCESS -> {
                DingRegistry.putMsg(AppConfig.needRefreshUserInfoKey)
                Log.e("asd", "2" + UserSession.isVerified)
                loadAccountInfo()
            }

            // Shown after the retries run out, after a result that is not paid and after a failed
            // order query. It tells the user to confirm the trade in the payment app, naming
            // WeChat for any channel other than alipay. Confirm resets retryCount and enables the
            // pay button again.
            WHAT_SEND_MESSAGE_CHARGE_FAILED -> {
                val dlg = WqDialog(this@VerifyActivity);
                dlg.setTitle("交易繁忙")
                dlg.setMessage(
                    "请前往"
                            + (if (payChannel == "alipay") "支付宝" else "微信")
                            + "确认此次交易的最终状态，在此之前请勿重复支付，如有疑问，可联系客服。"
                )
                dlg.setNegativeButton("", null)
                dlg.setPositiveButton("确定", View.OnClickListener {
                    this@VerifyActivity.retryCount = 0
                    val rechargeBtn3 =
                        findViewById<TextView>(R.id.verify_tv_recharge)
                    rechargeBtn3.setEnabled(true)
                })
                dlg.show()
            }

            WHAT_REQUEST_ACCOUNT_INFO_ERROR -> {
                val dlg1 = WqDialog(this@VerifyActivity);
                dlg1.setTitle("更新账户信息失败")
                dlg1.setMessage(msg.getData().getString("msg").extractCode())
                dlg1.setNegativeButton("", null)
                // Retry calls updateAccount again, with no limit on attempts.
                dlg1.setPositiveButton("重试", View.OnClickListener {
                    this@VerifyActivity.updateAccount()
                })
                dlg1.show()
            }

            WHAT_REQUEST_REAL_NAME_AUTH_SUCCESS -> {
                this@VerifyActivity.toast("正在更新账户信息")
                // isVerified is set locally before the refresh. If the refresh fails and the user
                // taps verify again, bindListeners takes the refresh-only branch.
                UserSession.isVerified = true
                this@VerifyActivity.updateAccount()
            }

            WHAT_REQUEST_REAL_NAME_AUTH_ERROR -> this@VerifyActivity.toast(
                "实名认证失败，" + msg.getData().getString("msg").extractCode()
            )

            WHAT_PAY_BY_ALIPAY -> {
                // msg.obj is the map that PayTask.payV2 returned in payByAlipay. Only status
                // "9000" goes on to the order query; any other status goes to
                // WHAT_REQUEST_CHANGE_ERROR with a fixed retry message.
                val payResult: PayResult = PayResult(msg.obj as Map<String, String>)

                val resultStatus: String? = payResult.getResultStatus()

                if ("9000" == resultStatus) {
                    sendEmptyWaitMessage(WHAT_REQUEST_CHANGE_PAYING)
                } else {
                    sendMessage(WHAT_REQUEST_CHANGE_ERROR, "支付失败，请重试")
                }
            }
        }
    }

    /**
     * Accepts only results for REQUEST_CODE_PAYMENT that come back with RESULT_CODE_PAYMENT and a
     * data Intent. A pay_result of "success" starts the order query, and anything else forwards
     * error_msg. Any other return, such as a cancelled screen with no data, enables the pay button
     * again and asks the user to check the payment channel.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != 0 && data != null && requestCode == REQUEST_CODE_PAYMENT && resultCode == RESULT_CODE_PAYMENT) {
            val result: String? = data.getExtras().getString("pay_result")
            val errorMessage: String? = data.getExtras().getString("error_msg")

            if ("success" == result) {
                sendEmptyWaitMessage(WHAT_REQUEST_CHANGE_PAYING)
            } else {
                sendMessage(WHAT_REQUEST_CHANGE_ERROR, errorMessage)
            }
        } else {
            (findViewById<TextView>(R.id.verify_tv_recharge)).setEnabled(true)
            toast("支付可能出现问题，请前往您所用的支付渠道确认支付是否完成")
        }
    }

    /**
     * Asks the server to create a deposit charge for the channel. onMessage and paymentCheckTask
     * then read the ticket and charge through depositService.getTicketCharge().
     */
    private fun createDeposit(channel: String?) {
        this@VerifyActivity.showWaiting()

        depositService.createDeposit(
            object : SessionErrorHandler() {
                override fun onFinish() {
                    this@VerifyActivity.sendEmptyWaitMessage(WHAT_CREATE_DEPOSIT_SUCCESS)
                }

                override fun handleError(reason: String, code: Int) {
                    this@VerifyActivity.sendMessage(WHAT_CREATE_DEPOSIT_ERROR, reason)
                }
            },
            BodyCreateDeposit().apply {
                this.channel = channel
                this.depositAmount = configService.getWallet().regionDepositAmount
            }
        )
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread and its result map is
     * posted to the activity handler as WHAT_PAY_BY_ALIPAY. The SDK environment is set to ONLINE
     * before each payment.
     */
    private fun payByAlipay(order: String) {
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE)

        Thread(Runnable {
            val handler: Handler = this@VerifyActivity.handler
            val msg: Message = Message()
            msg.what = WHAT_PAY_BY_ALIPAY

            val bundle: Bundle = Bundle()
            bundle.putBoolean("wait", true)

            msg.setData(bundle)
            msg.obj = PayTask(this@VerifyActivity).payV2(order, true)
            handler.sendMessage(msg)
        }).start()
    }

    /**
     * A failed query goes straight to the failure dialog, not to WHAT_REQUEST_CHANGE_ERROR. The
     * pay button therefore stays disabled until the dialog is confirmed.
     */
    private fun queryOrder(orderId: String?) {
        this@VerifyActivity.showWaiting()

        orderService.requestChange(
            object : SessionErrorHandler() {
                override fun onFinish() {
                    this@VerifyActivity.sendEmptyWaitMessage(WHAT_REQUEST_CHANGE_SUCCESS)
                }

                override fun handleError(reason: String, code: Int) {
                    this@VerifyActivity.sendMessage(WHAT_SEND_MESSAGE_CHARGE_FAILED, reason)
                }
            },
            orderId.extractCode()
        )
    }

    /**
     * The success message carries an empty string; onMessage only needs the code.
     */
    private fun realNameAuth(idCardNumber: String?, certType: Int, name: String?) {
        this@VerifyActivity.showWaiting()

        realNameService.submitRealNameAuth(
            object : SessionErrorHandler() {
                override fun onFinish() {
                    this@VerifyActivity.sendMessage(
                        WHAT_REQUEST_REAL_NAME_AUTH_SUCCESS,
                        ""
                    )
                }

                override fun handleError(reason: String, code: Int) {
                    this@VerifyActivity.sendMessage(WHAT_REQUEST_REAL_NAME_AUTH_ERROR, reason)
                }
            },
            BodyRealNameAuth().apply {
                this.certNo = idCardNumber
                this.certType = certType
                this.name = name
            }

        )
    }

    /**
     * Reached after a successful verification, from the verify button when the user is already
     * verified, and from the retry dialog.
     */
    private fun updateAccount() {
        this@VerifyActivity.showWaiting()

        accountService.refreshSession(object : SessionErrorHandler() {
            override fun onFinish() {
                this@VerifyActivity.sendEmptyWaitMessage(WHAT_REQUEST_ACCOUNT_INFO_SUCCESS)
            }

            override fun handleError(reason: String, code: Int) {
                this@VerifyActivity.sendMessage(WHAT_REQUEST_ACCOUNT_INFO_ERROR, reason)
            }
        })
    }

    /**
     * Message codes shared by the callbacks and onMessage; each must be unique within this
     * handler. The two payment codes pair the WqPaymentActivity request with the only result code
     * that onActivityResult accepts.
     */
    companion object {
        private const val WHAT_CREATE_DEPOSIT_SUCCESS: Int = 0x0000
        private const val WHAT_CREATE_DEPOSIT_ERROR: Int = 0x0001
        private const val WHAT_REQUEST_CHANGE_PAYING: Int = 0x0002
        private const val WHAT_REQUEST_CHANGE_ERROR: Int = 0x0003
        private const val WHAT_REQUEST_CHANGE_SUCCESS: Int = 0x0004
        private const val WHAT_SEND_MESSAGE_CHARGE_FAILED: Int = 0x0005
        private const val WHAT_REQUEST_REAL_NAME_AUTH_SUCCESS: Int = 0x0008
        private const val WHAT_REQUEST_REAL_NAME_AUTH_ERROR: Int = 0x0009
        private const val WHAT_REQUEST_ACCOUNT_INFO_SUCCESS: Int = 0x000a
        private const val WHAT_REQUEST_ACCOUNT_INFO_ERROR: Int = 0x000b
        private const val WHAT_PAY_BY_ALIPAY: Int = 0x0010

        private const val REQUEST_CODE_PAYMENT: Int = 0x0448
        private const val RESULT_CODE_PAYMENT: Int = 0x0449
    }

    /**
     * Each getter call here first builds its service if the field is still null, then the service
     * is closed and its field cleared.
     */
    override fun onDestroy() {
        super.onDestroy()

        NetworkUtils.closeFields(depositService)
        depositApi = null

        NetworkUtils.closeFields(orderService)
        orderApi = null

        NetworkUtils.closeFields(realNameService)
        realNameApi = null

        NetworkUtils.closeFields(accountService)
        accountApi = null

        NetworkUtils.closeFields(configService)
        configApi = null
    }

    /**
     * Lazy getter: it builds the service on first access and returns the same instance until
     * onDestroy clears the field. The other four getters follow the same pattern.
     */
    private val depositService: TicketChargeApi
        get() {
            if (depositApi == null) {
                depositApi = TicketPaymentService()
            }

            return depositApi!!
        }

    private val orderService: ChangeTicketApi
        get() {
            if (orderApi == null) {
                orderApi = TicketChargeRepository2()
            }

            return orderApi!!
        }

    private val realNameService: RealNameAuthApi
        get() {
            if (realNameApi == null) {
                realNameApi = RealNameAuthService()
            }

            return realNameApi!!
        }

    private val accountService: UserSessionApi
        get() {
            if (accountApi == null) {
                accountApi = AccountSession()
            }

            return accountApi!!
        }

    private val configService: WalletApi
        get() {
            if (configApi == null) {
                configApi = WalletLoader()
            }

            return configApi!!
        }
}
