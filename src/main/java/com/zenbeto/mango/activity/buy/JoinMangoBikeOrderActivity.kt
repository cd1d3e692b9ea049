/*
 * Runs the payment screen for a join order. On every resume it loads the order and fills in the
 * phone, certificate number and name. The pay button submits a join ticket built from the intent's
 * amount and term, then routes the returned charge either to the Alipay SDK on a worker thread or
 * to WqPaymentActivity. A reported success triggers a verification request, and the screen closes
 * only if the ticket comes back paid. Every async callback posts a numbered message to the
 * activity handler, so onMessage is the single place where results are handled on the UI thread.
 */
package com.zenbeto.mango.activity.buy

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message

import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.zenbeto.mango.R
import com.pelmebex.app.formatYuan
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.network.closeFields
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.ChangeTicketApi
import com.zenbeto.mango.service.network.api.JoinApi
import com.zenbeto.mango.service.network.bean.JoinOrder
import com.zenbeto.mango.service.network.bean.JoinTicket
import com.zenbeto.mango.service.network.bean.PayResult
import com.zenbeto.mango.service.network.bean.Ticket
import com.zenbeto.mango.service.network.impl.JoinOrderRepository
import com.zenbeto.mango.service.network.impl.TicketChargeRepository2
import com.zenbeto.mango.wxapi.WqPaymentActivity
import kotlinx.android.synthetic.main.activity_joint_mango_order_details.*
import org.jetbrains.anko.startActivity

class JoinMangoBikeOrderActivity : WqUmengTouchActivity() {

    /**
     * Created on first use by getOrderService and set back to null in onDestroy, so any later
     * access builds a new repository.
     */
    private var orderService: JoinApi? = null
    private var payService: ChangeTicketApi? = null

    /**
     * 充值金额
     */
    private var amount: Int = 0

    /**
     * 支付通道
     */
    private var payChannel: String = ""

    /**
     * 有效期限
     */
    private var term: String = ""

    /**
     * The cast in initData depends on this title view becoming the content view.
     */
    override fun createTitleView(): Any? =
            TitleBackBtnCenterTvRightTvView(this)

    override fun createHandler(): Handler =
            ActivityHandler(this)

    /**
     * Message codes: 0 order loaded, 1 load error, 2 ticket submitted, 3 submit error, 4 payment
     * reported success, 5 payment failure text, 6 verification finished, 7 verification failed, 8
     * raw Alipay result.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                fillOrderDetails()
            }
            1 -> {
                toast("${msg.data.getString("msg").extractCode()}")
            }
            2 -> {
                // payChannel is whatever was last set by a row click or by the pay button, and it
                // picks the SDK for the charge just returned.
                when (payChannel) {
                    "alipay" -> payWithAlipay(getOrderService().ticketCharge.charge as String)
                    "wx" -> {
                        toast(getString(R.string.wait))
                        val i = Intent(this, WqPaymentActivity::class.java)
                        // The WeChat path serializes the charge object to JSON; the outcome
                        // returns through onActivityResult under request code 1096.
                        i.putExtra("charge", Gson().toJson(getOrderService().ticketCharge.charge))
                        startActivityForResult(i, 1096)
                    }
                    else -> toast(getString(R.string.recharge_unknown_channel))
                }
            }
            3 -> {
                val s = String.format(getString(R.string.recharge_get_ticket_fail), msg.data.getString("msg").extractCode())
                toast(s)
            }
            4 -> {
                toast(getString(R.string.recharge_checking_result))
                // A missing ticket becomes a default Ticket instead of throwing, and its id is
                // still sent to payOrder.
                val ticket: Ticket = getOrderService().ticketCharge.ticket ?: Ticket()
                payOrder(ticket._id.extractCode())
            }
            5 -> {
                toast(msg.data.getString("msg").extractCode())
            }
            6 -> {
                toast(getString(R.string.recharge_success))
                // Completing the verification call is not enough on its own; only a paid flag
                // closes this screen and opens JoinMangoBikeActivity, otherwise message 7 shows
                // the check-failed toast.
                if (getPayService().changeTicket.paid) {
                    finish()
                    startActivity<JoinMangoBikeActivity>()
                } else
                    this.sendEmptyMessage(7)
            }
            7 -> {
                toast(getString(R.string.recharge_check_fail))
            }
            8 -> {
                // obj is the map returned by payV2 on the worker thread in payWithAlipay, and the
                // cast to it is unchecked.
                val payResult = PayResult(msg.obj as Map<String, String>)
                // Alipay reports a successful payment with resultStatus "9000"; any other status
                // is treated as a failure.
                if (payResult.resultStatus == "9000") {
                    this.sendEmptyWaitMessage(4)
                } else {
                    this.sendMessage(5, getString(R.string.recharge_fail))
                }
            }
        }
    }

    /**
     * Asks the pay service to confirm the order id. An error posts 7 with the reason, and
     * completion posts 6, which then inspects changeTicket.
     */
    private fun payOrder(orderId: String) {
        showWaiting()
        getPayService().requestChange(object : SessionErrorHandler() {
            override fun handleError(reason: String, code: Int) {
                this@JoinMangoBikeOrderActivity.sendMessage(7, reason)
            }

            override fun onFinish() {
                this@JoinMangoBikeOrderActivity.sendEmptyMessage(6)
            }
        }, orderId)
    }

    private fun payWithAlipay(charge: String) {
        // Points the Alipay SDK at its production environment before each payment.
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE)
        // payV2 blocks until the user finishes, so it runs on a new thread and hands its result
        // back to the handler as message 8.
        val payRunnable = Runnable {
            val payHandler = handler
            val msg = Message()
            msg.what = 8
            msg.data = Bundle().apply { putBoolean("wait", true) }
            val alipay = PayTask(this@JoinMangoBikeOrderActivity)
            // 调用支付接口，获取支付结果
            msg.obj = alipay.payV2(charge, true)
            payHandler.sendMessage(msg)
        }

        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * Only request 1096 with result 1097 and non-null data is handled. Every other case, including
     * resultCode 0 (RESULT_CANCELED), falls through to the "may have a problem" toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != 0 && null != data) {
            if (requestCode == 1096) {
                if (resultCode == 1097) {
                    // The !! throws if the returned intent carries no extras.
                    val result = data.getExtras()!!.getString("pay_result")
                    val errorMsg = data.getExtras()!!.getString("error_msg")
                    if ("success" == result) {
                        sendEmptyWaitMessage(4)
                    } else {
                        this.sendMessage(5, errorMsg)
                    }
                    return
                }
            }
        }
        toast(getString(R.string.recharge_may_has_problem))
    }

    /**
     * Missing auth or cert objects are replaced by default beans, so the views get those beans'
     * field values instead of failing on null.
     */
    private fun fillOrderDetails() {
        val o = getOrderService().joinOrder
        join_tel.text = (o.auth ?: JoinOrder.AuthBean()).tel
        join_card.text = (o.cert ?: JoinOrder.CertBean()).certNo
        join_name.text = (o.cert ?: JoinOrder.CertBean()).name
    }

    override fun getLayoutId(): Int = R.layout.activity_joint_mango_order_details

    override fun initData(savedInstanceState: Bundle?) {
        (contentView as TitleBackBtnCenterTvRightTvView).setCenterText("")
        // Registered under the class name; onDestroy removes the same key.
        DingRegistry.instance.addWhos(localClassName, AppConfig.instance.getNeedRequestVideoDataKey())
        bindClickListeners()

        term = intent.getStringExtra("term") ?: ""
        // amount defaults to 0 when the extra is absent, and that 0 is then shown and submitted.
        amount = intent.getIntExtra("amount", 0)
        join_money.text = "${formatYuan(amount.toString())}"

    }

    /**
     * On success, message 2 routes the charge held by the order service according to payChannel.
     */
    private fun requestJoinTicket(channel: String) {
        showWaiting()
        getOrderService().submitJoinTicket(object : Callback {
            override fun onFinish() {
                this@JoinMangoBikeOrderActivity.sendEmptyMessage(2)
            }

            override fun onError(reason: String, code: Int) {
                this@JoinMangoBikeOrderActivity.sendMessage(3, reason)
            }
        }, JoinTicket().apply {
            // The qualified this is needed because JoinTicket's own amount property shadows the
            // activity field inside apply.
            amount = this@JoinMangoBikeOrderActivity.amount
            validDuration = term
            this.channel = channel
        })
    }

    private fun bindClickListeners() {
        // The "other payment" row hides itself and reveals the WeChat row.
        ll_other_pay.setDebouncedClickListener {
            ll_other_pay.setViewVisible(false)
            ll_wxpay.setViewVisible(true)
        }
        //微信支付
        ll_wxpay.setDebouncedClickListener {
            // The two check boxes are kept mutually exclusive by hand, since each row click sets
            // one and clears the other.
            if (!chk_wx.isChecked) {
                chk_wx.isChecked = true
                chk_alipay.isChecked = false
            }
            payChannel = "wx"
        }
        ll_alipay.setDebouncedClickListener {
            if (!chk_alipay.isChecked) {
                chk_wx.isChecked = false
                chk_alipay.isChecked = true
            }
            payChannel = "alipay"
        }

        join_pay.setDebouncedClickListener {
            // The channel is re-derived from the check boxes, so with neither checked it stays
            // empty and the user is asked to choose.
            payChannel = if (chk_alipay.isChecked)
                "alipay"
            else if (chk_wx.isChecked)
                "wx"
            else ""

            if (payChannel.isEmpty()) {
                toast(getString(R.string.recharge_choose_channel))
            } else {
                requestJoinTicket(payChannel)
            }
        }
    }

    private fun loadOrder() {
        getOrderService().loadJoinOrder(object : Callback {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun onError(reason: String, code: Int) {
                sendMessage(1, reason)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the details after returning from the payment
        // screens.
        loadOrder()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the services' fields and drops both references; a later getter call would
        // create fresh repositories.
        DingRegistry.instance.removeHub(localClassName)
        getOrderService().closeFields()
        getPayService().closeFields()
        orderService = null
        payService = null
    }

    /**
     * Lazy creation with no synchronization; the !! is safe only because the assignment just above
     * runs first.
     */
    private fun getOrderService(): JoinApi {
        if (null == orderService)
            orderService = JoinOrderRepository()
        return orderService!!
    }

    private fun getPayService(): ChangeTicketApi {
        if (null == payService) {
            payService = TicketChargeRepository2()
        }
        return payService!!
    }

}
