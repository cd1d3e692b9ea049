/*
 * Runs a recharge screen: the user types an amount, picks a payment channel, a payment is created
 * on the server, it is handed to the chosen channel, and the outcome is then verified. A click on
 * the recharge button calls createPayment, whose callback posts 0x00; onMessage then either starts
 * WqPaymentActivity (wx) or runs an Alipay PayTask on a worker thread (alipay). Both paths come
 * back as 0x02, which calls checkRechargeResult, and that ends in 0x04 or 0x05. The amount and
 * channel fields are shared between the listeners and the handler, and the lazily built services
 * keep the last server responses that onMessage reads back.
 */
package com.zenbeto.mango.activity.account

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.zenbeto.mango.wxapi.WqPaymentActivity
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.pelmebex.app.openWebPage
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.ChangeTicketApi
import com.zenbeto.mango.service.network.api.TicketChargeGbApi
import com.zenbeto.mango.service.network.bean.PayResult
import com.zenbeto.mango.service.network.bean.Ticket
import com.zenbeto.mango.service.network.body.BodyCreatePay
import com.zenbeto.mango.service.network.impl.TicketChargeRepository
import com.zenbeto.mango.service.network.impl.TicketChargeRepository2
import com.zenbeto.mango.util.DecimalInputWatcher
import com.pelmebex.app.AppConstants
import com.zenbeto.mango.component.DingRegistry
import kotlinx.android.synthetic.main.activity_mgb_recharge.*

class MGBRechargeActivity : WqUmengTouchActivity() {
    // Created on first use by getPayService; onMessage reads the charge and ticket from this same
    // instance after createPayment, so it must not be replaced between the two.
    private var payService: TicketChargeGbApi? = null
    private var channel: String = ""
    // Amount in cents, derived from the text field, e.g. input "12.5" gives 1250.0; 0.0 when the
    // field is empty.
    private var amount: Double = 0.0
    private var queryService: ChangeTicketApi? = null

    override fun createHandler(): Handler? {
        val handler = createActivityHandler()
        return handler
    }

    protected fun createActivityHandler() = ActivityHandler<MGBRechargeActivity>(this)

    /**
     * 处理消息
     */
    override
    // Dispatches on msg.what: 0x00 payment created, 0x01 creation failed, 0x02 verify the ticket,
    // 0x03 show a message, 0x04 verification returned, 0x05 verification failed, 0x08 Alipay
    // result from the worker thread.
    fun onMessage(msg: Message) {
        if (0x00 == msg.what) {
            if (channel == "wx") {
                toast(this, getString(R.string.wait))
                val intent = Intent(this, WqPaymentActivity::class.java)
                // For the wx channel the whole charge object is passed on as JSON, and the result
                // comes back through onActivityResult with request code 1096.
                intent.putExtra("charge", Gson().toJson(getPayService().getTicketChargeGb().charge))
                this.startActivityForResult(intent, 1096)
            } else if ("alipay" == channel) {
                // For alipay the charge is cast to a String and used as the order string for
                // PayTask.
                val payInfo = getPayService().getTicketChargeGb().charge as String
                startAlipay(payInfo)
            } else {
                toast(this, getString(R.string.recharge_unknown_channel))
            }
        } else if (0x02 == msg.what) {
            toast(this, getString(R.string.recharge_checking_result))
            // If the response has no ticket, a newly created Ticket supplies the id, passed
            // through nullToEmpty.
            checkRechargeResult((getPayService().getTicketChargeGb().ticket ?: Ticket::class.java.newInstance())._id.nullToEmpty())
        } else if (0x01 == msg.what) {
            val errorText = String.format(getString(R.string.recharge_get_ticket_fail), msg.data.getString("msg").nullToEmpty())
            toast(this, errorText)
        } else if (0x03 == msg.what) {
            toast(this, msg.data.getString("msg").nullToEmpty())
        } else if (0x04 == msg.what) {
            toast(this, getString(R.string.recharge_success))

            // The paid flag from the query service's latest response decides the outcome: paid
            // registers the user-info key with DingRegistry and closes the screen, otherwise it
            // falls through to the failure toast via 0x05.
            if (getQueryService().changeTicket.paid) {
                DingRegistry.instance.addWhos(AppConfig.instance.getNeedRequestUserInfoKey())
                finish()
            } else {
                sendEmptyMessage(0x05)
            }
        } else if (0x05 == msg.what) {
            toast(this, getString(R.string.recharge_check_fail))
        } else if (0x08 == msg.what) {
            // obj holds the map returned by payV2; only result status "9000" goes on to
            // verification, any other status shows the failure message.
            val payResult = PayResult(msg.obj as Map<String, String>)
            if ("9000" == payResult.getResultStatus()) {
                sendEmptyWaitMessage(0x02)
            } else {
                sendMessage(0x03, getString(R.string.recharge_fail))
            }
        }
    }

    override fun getLayoutId() = R.layout.activity_mgb_recharge

    override
    fun initData(getExtra: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("")
        setupListeners()
    }

    private fun setupListeners() {
        // Places the caret after any existing text.
        mgb_recharge_ed.setSelection(mgb_recharge_ed.text.length)
        // Added before the amount watcher below, so its callbacks run first on each edit.
        mgb_recharge_ed.addTextChangedListener(DecimalInputWatcher(mgb_recharge_ed, 4, 2))
        mgb_recharge_ed.addTextChangedListener(object : TextWatcher {
            override
            fun afterTextChanged(p0: Editable?) {
            }

            override
            fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override
            fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                pay_money.text = if (mgb_recharge_ed.text.length > 0) "" + mgb_recharge_ed.text else ""
                val thisAmount = mgb_recharge_ed.text.toString()
                if (thisAmount.length > 0) {
                    // Converts the typed value to cents, e.g. "12.34" gives about 1234.0; the
                    // small floating-point error is rounded away in createPayment.
                    amount = 100 * thisAmount.toDouble()
                } else {
                    amount = 0.0
                }
            }
        })
        // This handler and the wx one below keep the two check boxes mutually exclusive; clicking
        // an already checked row does nothing.
        ll_alipay.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(p0: View?) {
                if (!chk_alipay.isChecked) {
                    chk_alipay.isChecked = true
                    chk_wx.isChecked = false
                }
            }
        })
        // The wx option stays hidden until this row is tapped, and then takes the place of the
        // row.
        ll_other_pay.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(p0: View?) {
                ll_other_pay.setViewVisible(false)
                ll_wxpay.setViewVisible(true)
            }
        })
        ll_wxpay.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(p0: View?) {
                if (!chk_wx.isChecked) {
                    chk_wx.isChecked = true
                    chk_alipay.isChecked = false
                }
            }
        })

        recharge_tv_protocol.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(p0: View?) {
                this@MGBRechargeActivity.openWebPage("", AppConstants.paymentAgreementUrl)
            }
        })

        // The amount is checked before the channel, so an empty amount is reported even when no
        // channel is chosen.
        recharge_tv_recharge.setDebouncedClickListener {
            if (amount <= 0.0) {
                toast(this, getString(R.string.recharge_select_or_input_correct_amount_one))
            } else {
                channel = if (chk_alipay.isChecked) {
                    "alipay"
                } else if (chk_wx.isChecked) {
                    "wx"
                } else {
                    ""
                }
                if (0 == channel.length) {
                    toast(this, getString(R.string.recharge_choose_channel))
                } else {
                    createPayment(channel)
                }
            }
        }
    }

    private fun startAlipay(payInfo: String) {
        // The SDK environment is set before each payment starts.
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE)
        // payV2 blocks until the payment UI finishes, so it runs off the main thread and its
        // result reaches onMessage as a 0x08 message through the activity handler.
        val payThread = Thread(Runnable {
            val msg = Message().let {
                it.what = 0x08
                val bundle = Bundle()
                bundle.putBoolean("wait", true)
                it.data = bundle
                it.obj = PayTask(this).payV2(payInfo, true)
                it
            }

            handler.sendMessage(msg)
        })

        payThread.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result counts as a payment result only for request 1096 with result code 1097 and
        // non-null data; a cancel or any other code shows the possible-problem toast.
        if (RESULT_CANCELED != resultCode && data != null &&
                1096 == requestCode && 1097 == resultCode) {
            val pay_result = data.extras!!.getString("pay_result")
            val error_msg = data.extras!!.getString("error_msg")

            // Only "success" triggers verification; otherwise the returned error_msg is shown
            // through 0x03.
            if ("success" == pay_result) {
                sendEmptyWaitMessage(0x02)
            } else {
                sendMessage(0x03, error_msg)
            }
        } else {
            toast(this, getString(R.string.recharge_may_has_problem))
        }
    }

    // Asks the query service about the ticket; onFinish posts 0x04, where the paid flag is read,
    // and an error posts 0x05 with the reason.
    private fun checkRechargeResult(ticketId: String) {
        showWaiting()
        getQueryService().requestChange(object : SessionErrorHandler() {
            override
            fun onFinish() {
                sendEmptyMessage(0x04)
            }

            override
            fun handleError(reason: String, errorCode: Int) {
                sendMessage(0x05, reason)
            }
        }, ticketId)
    }

    // Sends the amount and channel through cancelGbPay; success posts 0x00, where the charge from
    // this response is handed to the channel, and an error posts 0x01 with the reason.
    private fun createPayment(channel: String) {
        showWaiting()
        getPayService().cancelGbPay(object : SessionErrorHandler() {
            override
            fun onFinish() {
                sendEmptyWaitMessage(0x00)
            }

            override
            fun handleError(reason: String, errorCode: Int) {
                sendMessage(0x01, reason)
            }
        }, BodyCreatePay().apply {
            // amount already holds cents; round away floating-point error
            this.amount = Math.round(this@MGBRechargeActivity.amount).toInt()
            this.channel = channel
        })
    }

    // Created on first use and reused afterwards, so the 0x04 handler sees the response fetched by
    // checkRechargeResult.
    private fun getQueryService(): ChangeTicketApi = queryService ?: TicketChargeRepository2().also { queryService = it }

    private fun getPayService(): TicketChargeGbApi =
            payService ?: TicketChargeRepository().also { payService = it }

    override fun createTitleView(): Any? = TitleBackBtnCenterTvView(this)
}
