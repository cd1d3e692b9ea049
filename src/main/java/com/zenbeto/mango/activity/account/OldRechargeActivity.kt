/*
 * Shows a recharge screen. It loads wallet settings and fills two grids, one with preset recharge
 * amounts and one with free-deposit packages. The user picks one of them, types a custom amount or
 * applies a coupon, then pays by Alipay or WeChat. Work is chained through handler messages: the
 * wallet fetch posts 9 to build the views, a created order posts 0 to launch payment, a payment
 * success posts 2 to query the ticket, and that query posts 4 or 5. The choice lives in
 * selectedAmountIndex, selectedDepositIndex, customAmount and freeDepositMode, which every tap
 * handler must keep consistent because the recharge button reads them.
 */
package com.zenbeto.mango.activity.account

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.zenbeto.mango.wxapi.WqPaymentActivity
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.pelmebex.app.formatYuan
import com.pelmebex.app.openWebPage
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryQuietly
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.bean.WalletNew
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.time.formatTrimmed
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.scrollgridview.ScrollGridView
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.page.OtherAmountDialog
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.ChangeTicketApi
import com.zenbeto.mango.service.network.api.TicketChargeApi
import com.zenbeto.mango.service.network.bean.PayResult
import com.zenbeto.mango.service.network.bean.Ticket
import com.zenbeto.mango.service.network.body.BodyCreatePay
import com.zenbeto.mango.service.network.impl.TicketChargeRepository2
import com.zenbeto.mango.service.network.impl.TicketChargeService
import com.zenbeto.mango.service.network.impl.WalletLoader
import com.zenbeto.mango.util.MediaUtils
import com.zenbeto.mango.util.StatsReporter
import com.zenbeto.mango.util.analyze.AnalyzeMonitorUtil

/**
 * The network helpers are created lazily by the getters near the end of the class. onDestroy
 * closes the pay and ticket helpers.
 */
class OldRechargeActivity : WqUmengTouchActivity() {

    private var payApi: TicketChargeApi? = null
    private var ticketApi: ChangeTicketApi? = null
    private var walletApi: WalletLoader? = null

    /**
     * The handler returned here receives the numbered messages that onMessage dispatches.
     */
    override fun createHandler(): Handler {
        return this.createPresenter()
    }

    protected fun createPresenter(): ActivityHandler<OldRechargeActivity> {
        return ActivityHandler(this)
    }

    protected override fun getLayoutId(): Int = R.layout.activity_recharge_old

    protected override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

    /**
     * The URI query parameters from and money are read before the wallet load, because
     * populateViews later checks sourceType to decide whether money overrides the default
     * selection.
     */
    protected override fun initData(bundle: Bundle?) {
        (getContentView() as TitleBackBtnCenterTvView).setCenterText(getString(R.string.recharge_title))
        // With no data URI or no such parameter, the !! throws inside tryQuietly and the field
        // keeps its default, so sourceType stays "-1" and money stays empty.
        tryQuietly { sourceType = intent.data!!.getQueryParameter("from")!!}
        tryQuietly { money = intent.data!!.getQueryParameter("money")!! }
        loadRechargeData()
        bindClickListeners()
    }

    // 从钱包接口获取充值数据
    fun loadRechargeData() {
        // Both the error callback and the finish callback post message 9, so populateViews runs
        // even when the fetch fails, using whatever wallet getWallet then returns.
        showWaiting()
        getWalletApi().fetchWallet(object : com.zenbeto.mango.service.network.SessionErrorHandler() {
            override fun handleError(error: String, code: Int) {
                sendEmptyMessage(9)
            }
            override fun onFinish() {
                sendEmptyMessage(9)
            }
        })
    }

    /**
     * Runs on message 9. It rebuilds the amount list, the default selection, the banner and both
     * grids, and it may run more than once, so lists and note text are reset before being filled.
     */
    private fun populateViews() {
        // 充值金额数据
        var rechargeDiscount = getWalletApi().getWallet().rechargeDiscount
            ?: WalletNew.RechargeDiscount::class.java.newInstance()
        this.rechargeDiscount = rechargeDiscount
        this.hasCoupon = getWalletApi().getWallet().hasRechargeCoupon
        // The list is cleared before refilling so a repeated call does not duplicate entries; the
        // deposit list is handled the same way further down.
        rechargeAmounts.clear()
        rechargeAmounts.addAll(rechargeDiscount.rechargeAmount.orEmptyList())
        // Walks the indices from the end so that removing an entry does not shift the entries not
        // yet visited. For example, with [enabled, disabled, disabled] it removes index 2, then
        // index 1, and leaves one entry.
        for (i in rechargeAmounts.indices.reversed()){
            if (rechargeAmounts[i].enable==false)
            {
                rechargeAmounts.remove(rechargeAmounts[i])
            }

        }
        Log.e("asd",""+rechargeAmounts.size)
        //设置其他充值样式
        var otherReCharge = findViewById(R.id.other_recharge) as ShapeView
        // The other-amount button and the coupon row follow the wallet flags each time the views
        // are built.
        setViewVisible(otherReCharge, rechargeDiscount.enableOtherAmount)
        //设置优惠券样式
        var couponIcon = findViewById(R.id.ll_coupon) as LinearLayout
        setViewVisible(couponIcon, hasCoupon)
        // When no enabled amounts remain, four fallback entries of 500, 1000, 2000 and 5000 are
        // added and index 0 is preselected, so the grid and the recharge button still have
        // something to work with.
        if (rechargeAmounts.isEmpty()) {
            //没有充值金额数据时显示的默认金额
            selectedAmountIndex = 0
            var rechargeMoney = findViewById(R.id.pay_money) as TextView
            rechargeMoney.text="￥5"
            payAmount=5
            freeDepositMode = false
            var recharge: WalletNew.RechargeDiscount.RechargeAmount = WalletNew.RechargeDiscount.RechargeAmount()
            recharge.amount=500
            rechargeAmounts.add(recharge)
            var recharge2: WalletNew.RechargeDiscount.RechargeAmount = WalletNew.RechargeDiscount.RechargeAmount()
            recharge2.amount=1000
            rechargeAmounts.add(recharge2)
            var recharge3: WalletNew.RechargeDiscount.RechargeAmount = WalletNew.RechargeDiscount.RechargeAmount()
            recharge3.amount=2000
            rechargeAmounts.add(recharge3)
            var recharge4: WalletNew.RechargeDiscount.RechargeAmount = WalletNew.RechargeDiscount.RechargeAmount()
            recharge4.amount=5000
            rechargeAmounts.add(recharge4)
        } else {
            // ishas stays true until an entry is preselected. The loop takes the first cornerMark
            // entry, and only while selectedDepositIndex is non-null; later cornerMark entries are
            // skipped once ishas is false.
            var ishas=true
            for (i in rechargeAmounts.indices) {
                if (rechargeAmounts[i].cornerMark == true && ishas == true&&selectedDepositIndex != null) {
                    selectedAmountIndex = i
                    var money = findViewById(R.id.pay_money) as TextView
                    money.text = "￥" + formatTrimmed(rechargeAmounts[i].amount)
                    payAmount = rechargeAmounts[i].amount
                    ishas = false
                }
            }


            // When nothing was preselected and the balance is under the threshold, the amount goes
            // into customAmount and selectedAmountIndex is left as it is, so the order carries
            // that custom amount. For a balance of -300 under the threshold, payAmount becomes 300
            // and customAmount 300.0. Otherwise entry 0 is selected.
            if (ishas)
            {
                //余额低于阈值时按余额的绝对值充值
                if (UserSession.instance.balance<AppConfig.instance.getUnsetValue())
                {
                    var money = findViewById(R.id.pay_money) as TextView
                    money.text = formatYuan(Math.abs(UserSession.instance.balance).toString())
                    payAmount = Math.abs(UserSession.instance.balance)
                    customAmount=Math.abs(UserSession.instance.balance).toDouble()
                }else
                {
                    selectedAmountIndex = 0
                    var rechargeMoney = findViewById(R.id.pay_money) as TextView
                    rechargeMoney.text="￥"+ formatTrimmed(rechargeAmounts[0].amount)
                    payAmount = rechargeAmounts[0].amount
                }
            }
        }
        // 免押金数据
        val freeDeposit = getWalletApi().getWallet().rechargeFreeDeposit
        freeDeposits.clear()
        freeDeposits.addAll(freeDeposit.orEmptyList())
        var removeAll = findViewById(R.id.tv_free_recharge) as ShapeView
        // The note is cleared before the two spans are appended; without this, each rebuild would
        // add the same sentence again.
        removeAll.clearText()
        var tvFreeRecharge = findViewById(R.id.tv_free_recharge) as ShapeView
        tvFreeRecharge.appendText("* 充值余额", R.color.color_gray3, 12)
        tvFreeRecharge.appendText("不可提现、退款，仅用于支付车费、调度费", R.color.color_fd4d00, 12)
        // 没有免押金数据时隐藏免押金说明
        if (freeDeposits.isEmpty()) {
            var tvFreeRecharge = findViewById(R.id.recharge_explain) as LinearLayout
            setViewVisible(tvFreeRecharge, false)
            var tvFreeRecharge2 = findViewById(R.id.gv_free_charge) as ScrollGridView
            setViewVisible(tvFreeRecharge2, false)
            var tvFreeRecharge3 = findViewById(R.id.tv_free_recharge) as ShapeView
            setViewVisible(tvFreeRecharge3, false)
        }

        //banner图片的加载
        var banner = rechargeDiscount.rechargeBanner
            ?: WalletNew.RechargeDiscount.RechargeBanner::class.java.newInstance()
        // The banner is shown and counted only when enableSrc is set and src is non-empty. It
        // becomes clickable only when enableLink is also set and link is non-empty. Each rebuild
        // reports the display counters again.
        if (banner.enableSrc) {
            if (banner.src.isNotEmpty()) {
                var banner2 = findViewById(R.id.img_active) as ImageView
                setViewVisible(banner2, true)
                AnalyzeMonitorUtil.getCounter().reportAdStat(UserSession.instance.longitude, UserSession.instance.latitude, "充值banner展现UV", 1, 1)
                AnalyzeMonitorUtil.getCounter().reportAdStat(UserSession.instance.longitude, UserSession.instance.latitude, "充值banner", 0, 1)
                MediaUtils.instance.loadRoundedImage(this, banner.src, findViewById(R.id.img_active) as ImageView,8)
                if (banner.enableLink) {
                    if (banner.link.isNotEmpty()) {
                        var activityBan = findViewById(R.id.img_active) as ImageView
                        // A click reports to both ad counters before opening the link as a web
                        // page.
                        activityBan.setDebouncedClickListener {
                            AnalyzeMonitorUtil.getCounter().reportAdStat(UserSession.instance.longitude, UserSession.instance.latitude, "充值banner", 2, 1)
                            StatsReporter.instance.reportAdClick(Constants.USER_MONITOR_TYPE_ENUMS.充值banner, banner.id, banner.src)
                            openWebPage("k", ((banner.link)))
                        }
                    }
                }
            }
        }
        val link = banner.link
        //数据加载完成后将其传入adapter
        var grid = findViewById(R.id.gv) as ScrollGridView
        grid.adapter=(getAmountAdapter())
        var gv = findViewById(R.id.gv_free_charge) as ScrollGridView
        gv.adapter=(getDepositAdapter())
        //按跳转参数指定充值金额
        if (sourceType.toInt()==1)
        {
            selectedAmountIndex=null
            customAmount=money.toDouble()
            var rechargeMoney = findViewById(R.id.pay_money) as TextView
            rechargeMoney.text="￥"+money.toDouble()/100
        }
        //其他充值
        var otherRecharge = findViewById(R.id.other_recharge) as ShapeView
        // The custom-amount dialog hides the coupon row; its message says custom amounts take no
        // part in the bonus offer.
        otherRecharge.setDebouncedClickListener {
            var couponIcon = findViewById(R.id.ll_coupon) as LinearLayout
            setViewVisible(couponIcon, false)
            var slaveDialog = OtherAmountDialog(this)
            slaveDialog.setMessage("其它金额不参与赠送活动")
                .setUnit(false).setCommitListener {
                    // An empty entry leaves the dialog open. Otherwise the input is multiplied by
                    // 100 into customAmount, so "12.5" becomes 1250.0. Both grid selections and
                    // freeDepositMode are cleared so the order uses this amount, and both adapters
                    // are notified to drop their highlights.
                    if (it.length > 0) {
                        slaveDialog.dismiss()
                        customAmount = it.toDouble() * 100
                        var rechargeMoney = findViewById(R.id.pay_money) as TextView
                        rechargeMoney.text="￥" + it
                        freeDepositMode = false
                        selectedAmountIndex = null
                        selectedDepositIndex = null
                        getAmountAdapter().notifyDataSetChanged()
                        getDepositAdapter().notifyDataSetChanged()
                    }
                }.show()
        }
    }

    /**
     * Wires the fixed controls. Each handler looks up its views with findViewById when it is
     * clicked.
     */
    fun bindClickListeners(){
        // 充值协议
        var compati = findViewById(R.id.recharge_tv_protocol) as TextView
        compati.setOnClickListener({
            openWebPage("支付协议", AppConstants.paymentAgreementUrl)
        })
        // 支付宝支付
        var recharge_alipay = findViewById(R.id.ll_alipay) as LinearLayout
        // The Alipay and WeChat checkboxes are kept mutually exclusive by hand: tapping a row
        // checks its box and unchecks the other, and tapping an already checked row changes
        // nothing.
        recharge_alipay.setOnClickListener{
            var chkAlipay = findViewById(R.id.chk_alipay) as CheckBox
            if (!chkAlipay.isChecked) {
                var chkAlipay = findViewById(R.id.chk_alipay) as CheckBox
                chkAlipay.isChecked = true
                var chk_wx = findViewById(R.id.chk_wx) as CheckBox
                chk_wx.isChecked=false
            }
        }
        // 微信支付
        var other_pay = findViewById(R.id.ll_other_pay) as LinearLayout
        // Tapping ll_other_pay hides it and shows ll_wxpay in its place.
        other_pay.setOnClickListener({
            var other_pay = findViewById(R.id.ll_other_pay) as LinearLayout
            setViewVisible(other_pay, false)
            var other_pay2 = findViewById(R.id.ll_wxpay) as LinearLayout
            setViewVisible(other_pay2, true)
        })
        var wxpay = findViewById(R.id.ll_wxpay) as LinearLayout
        wxpay.setOnClickListener({
            var chkWx = findViewById(R.id.chk_wx) as CheckBox
            if (!chkWx.isChecked) {
                var chkWx = findViewById(R.id.chk_wx) as CheckBox
                chkWx.isChecked = true
                var chkAlipay = findViewById(R.id.chk_alipay) as CheckBox
                chkAlipay.isChecked = false
            }
        })
        // 充值免押金说明
        var recharge_explain = findViewById<LinearLayout>(R.id.recharge_explain)
        recharge_explain.setOnClickListener({
            openWebPage("充值免押说明", AppConstants.rechargeFreeDepositUrl)
        })
        // 充值
        var rechargeBtn = findViewById(R.id.recharge_tv_recharge) as ShapeView
        // The button needs a selected preset, a selected deposit package or a non-zero
        // customAmount. Tapping a preset resets customAmount to 0.0, so deselecting that preset
        // leaves nothing chosen and this toast appears.
        rechargeBtn.setDebouncedClickListener {
            if (selectedAmountIndex == null && selectedDepositIndex == null && customAmount == (0.0)) {
                Toast.makeText(this, getString(R.string.recharge_select_or_input_correct_amount), Toast.LENGTH_SHORT).show()
            } else {
                // Alipay wins if both boxes are checked. The channel is kept in payChannel because
                // message 0 reads it after the order returns.
                payChannel = if (findViewById<CheckBox>(R.id.chk_alipay).isChecked) {
                    "alipay"
                } else if (findViewById<CheckBox>(R.id.chk_wx).isChecked) {
                    "wx"
                } else {
                    ""
                }
                if (payChannel.isEmpty()) {
                    toast(this, getString(R.string.recharge_choose_channel))
                } else {
                    // freeDepositMode sends a deposit order through confirmPay without a coupon.
                    // Otherwise a recharge order goes through createPay with couponId, which is an
                    // empty string if no coupon was chosen.
                    if(freeDepositMode){
                        createDepositOrder(payChannel)
                    }else{
                        createRechargeOrder(payChannel,couponId)
                    }
                }
            }
        }
        // 点击选择优惠券
        var ll_coupon = findViewById(R.id.ll_coupon) as LinearLayout
        // Request code 1122 pairs with result code 1123 in onActivityResult. payAmount is passed
        // to the coupon screen as text.
        ll_coupon.setDebouncedClickListener {
            var couponIntent = Intent(this, CouponActivity::class.java)
            couponIntent.putExtra("money",payAmount.toString())
            startActivityForResult(couponIntent, 1122)
        }
    }

    // 创建充值订单
    private fun createRechargeOrder(channel: String?, couponId: String ) {
        // Finishing posts message 0, which reads the charge from getPayApi() and starts payment.
        // An error posts 1, which shows the ticket-failure toast.
        showWaiting()
        getPayApi().createPay(object : com.zenbeto.mango.service.network.SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyWaitMessage(0)
            }

            override fun handleError(error: String, code: Int) {
                sendMessage(1, error)
            }
        }, com.zenbeto.mango.service.network.body.BodyCreatePay().apply {
            // A selected preset supplies both its _id as rechargePresentId and its amount. With no
            // preset, the id is empty and customAmount is truncated by toInt, so 1250.7 becomes
            // 1250.
            this.rechargePresentId = selectedAmountIndex?.let { rechargeAmounts[it]._id } ?: ""
                this.amount = selectedAmountIndex?.let { rechargeAmounts[it].amount.toInt() } ?:customAmount.toInt()
            this.channel = channel
                this.rechargeCouponId=couponId
        })
    }

    // 创建免押金订单
    private fun createDepositOrder(channel: String?) {
        // Follows the same flow as createRechargeOrder. The amount comes from the selected deposit
        // package or, with none selected, from customAmount.
        showWaiting()
        getPayApi().confirmPay(object : com.zenbeto.mango.service.network.SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyWaitMessage( 0)
            }

            override fun handleError(error: String, code: Int) {
                sendMessage(1, error)
            }
        }, BodyCreatePay().apply {
            this.amount = selectedDepositIndex?.let { freeDeposits[it].amount.toInt() }
                ?: customAmount.toInt()
            this.channel = channel
        })
    }

    // 启动支付宝支付
    private fun startAlipayPayment(info: String) {
        // Selects the SDK's online environment. payV2 blocks until the Alipay flow ends, so it
        // runs on a new thread, and its result map comes back as message 8 with the wait flag set
        // in the bundle.
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE)
        Thread({
            handler.sendMessage(Message().apply {
                what = 8
                data = Bundle().apply { putBoolean("wait", true) }
                obj = PayTask(this@OldRechargeActivity).payV2(info, true)
            })
        }).start()
    }

    // 查询充值结果
    private fun queryRechargeResult(ticketId: String) {
        // Asks for the ticket's state after payment. Completion posts 4 and an error posts 5.
        showWaiting()
        getTicketApi().requestChange(object : SessionErrorHandler() {
            override fun handleError(error: String, code: Int) {
                sendMessage(5, error)
            }

            override fun onFinish() {
                sendEmptyMessage(4)
            }
        }, ticketId)
    }

    protected override fun onMessage( msg: Message) {
        when (msg.what) {
            9 -> populateViews()
            0 -> {
                if (payChannel == "alipay") {
                    // For Alipay the charge is cast directly to a String. For WeChat it is
                    // serialized to JSON, and the result comes back through onActivityResult under
                    // PAY_WECHAT_REQUEST_CODE.
                    startAlipayPayment(getPayApi().getTicketCharge().charge as String)
                } else if (payChannel == "wx") {
                    toast(this, getString(R.string.wait))
                    startActivityForResult(Intent(this, WqPaymentActivity::class.java).apply {
                        putExtra("charge", Gson().toJson(getPayApi().getTicketCharge().charge))
                    }, PAY_WECHAT_REQUEST_CODE)
                } else {
                    toast(this, getString(R.string.recharge_unknown_channel))
                }
            }
            1 -> {
                // The error text is read from the "msg" key of the message data and passed through
                // extractCode before formatting.
                toast(this, String.format(getString(R.string.recharge_get_ticket_fail), msg.data.getString("msg").extractCode()))
            }
            3 -> {
                toast(this, msg.data.getString("msg").extractCode())
            }
            4 -> {
                toast(this, getString(R.string.recharge_success))
                // The success toast is shown before paid is checked. An unpaid ticket then posts
                // 5, which adds the check-failed toast. A paid ticket registers
                // needRequestUserInfoKey with DingRegistry and closes the screen.
                if (getTicketApi().changeTicket.paid) {
                    DingRegistry.instance.addWhos(AppConfig.instance.needRequestUserInfoKey)
                    finish()
                } else {
                    sendEmptyMessage(5)
                }
            }
            8 -> {
                var payResult = PayResult(msg.obj as Map<String, String>)
                // "9000" is Alipay's success status. Any other status posts message 3 with the
                // generic failure text.
                if ("9000" == payResult.resultStatus) {
                    sendEmptyWaitMessage(2)
                } else {
                    sendMessage(3, getString(R.string.recharge_fail))
                }
            }
            5 -> {
                toast(this, getString(R.string.recharge_check_fail))
            }
            2 -> {
                toast(this, getString(R.string.recharge_checking_result))
                // If the charge holds no ticket, a Ticket made through its no-argument constructor
                // supplies the _id, which is passed through extractCode before the query.
                queryRechargeResult((getPayApi().getTicketCharge().ticket ?: Ticket::class.java.newInstance())._id.extractCode())
            }
            //优惠券使用金额
            6->{
                // Shows the coupon row with the amount that onActivityResult stored in
                // couponMoney.
                var couponIcon = findViewById(R.id.ll_coupon) as LinearLayout
                setViewVisible(couponIcon, true)
                var couponMoney2 = findViewById(R.id.tv_coupon) as TextView
                couponMoney2.text= "您已使用￥" +couponMoney+"元充返券"
            }
        }
    }

    //优惠券信息
    private var couponMoney :String=""
    /**
     * couponId stays empty until the coupon screen returns one. In the fields below, null indexes
     * mean nothing is chosen, a customAmount of 0.0 means no custom amount, and payAmount is read
     * only when opening the coupon screen.
     */
    private var couponId:String=""
    // 选中的充值金额索引
    private var selectedAmountIndex: Int? = null
    // 选中的免押金金额索引
    private var selectedDepositIndex: Int? = null
    // 自定义金额
    private var customAmount: Double = 0.0
    // 充值配置
    private var rechargeDiscount: WalletNew.RechargeDiscount? = null
    // 免押金充值模式
    private var freeDepositMode = false
    // 支付渠道
    private var payChannel = ""
    // 是否有充值优惠券
    private var hasCoupon=false
    // 充值金额列表
    private var rechargeAmounts = ArrayList<WalletNew.RechargeDiscount.RechargeAmount>()
    // 免押金列表
    private var freeDeposits = ArrayList<WalletNew.RechargeFreeDeposit>()
    //支付的钱数
    private var payAmount:Number=0
    // 跳转参数
    private var sourceType="-1"
    /**
     * sourceType and money come from the intent URI. money is used only when sourceType parses to
     * 1.
     */
    private var money=""
    /**
     * Each getter creates its helper on first use and returns the same instance afterwards.
     * onDestroy clears the pay and ticket helpers.
     */
    private fun getPayApi(): TicketChargeApi {
        if (payApi == null) payApi = TicketChargeService()
        return payApi!!
    }

    private fun getTicketApi(): ChangeTicketApi {
        if (this.ticketApi == null) {
            this.ticketApi = TicketChargeRepository2()
        }
        return this.ticketApi!!
    }

    private fun getWalletApi(): WalletLoader {
        if (this.walletApi == null) {
            this.walletApi = WalletLoader()
        }
        return this.walletApi!!
    }

    override fun onDestroy() {
        super.onDestroy()
        // Going through the getters here creates a helper if none existed yet, so both are closed
        // before being nulled.
        NetworkUtils.closeFields(getPayApi())
        payApi=null
        NetworkUtils.closeFields(getTicketApi())
        ticketApi = null
    }

    // 充值金额适配器
    private var amountAdapter: RechargeAmountAdapter? = null

    private fun getAmountAdapter(): RechargeAmountAdapter {
        if (this.amountAdapter == null) {
            this.amountAdapter = RechargeAmountAdapter()
        }
        return this.amountAdapter!!
    }

    /**
     * Each getView inflates a fresh item and ignores convertView, so an item's highlight and click
     * handler always reflect the current fields.
     */
    private inner class RechargeAmountAdapter  : BaseAdapter(){
        override fun getView(index: Int, convertView: View?, parent: ViewGroup?): View {
            val recharge = rechargeAmounts.get(index)
            val layoutInflater = LayoutInflater.from(this@OldRechargeActivity)
            val view = layoutInflater.inflate(R.layout.item_recharge, null)
            var mark = view.findViewById(R.id.marker) as View
            setViewVisible(mark, recharge.cornerMark)
            var rechargeText = view.findViewById(R.id.recharge_tv) as ShapeView
            rechargeText.appendText("充" + formatTrimmed(recharge.amount) + "元", R.color.gra33)
            // The bonus line appears only for enabled entries whose rechargePresent is non-zero.
            if (recharge.rechargePresent.toInt()!=0 && recharge.enable) {
                rechargeText.appendText("\n赠送" + formatTrimmed(recharge.rechargePresent) + "元", R.color.tv_red)
            }
            rechargeText.setBackgroundResource(if(selectedAmountIndex != null&&selectedAmountIndex == index)  R.drawable.bg_recharge_selected else R.drawable.bg_recharge_unselect)
            // Each tap clears customAmount and shows the coupon row if the wallet has coupons.
            // Tapping the selected entry deselects it and zeroes payAmount and the label. Tapping
            // another entry selects it and clears any deposit selection. Both grids are then
            // invalidated so their highlights redraw.
            rechargeText.setDebouncedClickListener {
                customAmount = 0.0
                var couponIcon = findViewById(R.id.ll_coupon) as LinearLayout
                setViewVisible(couponIcon, hasCoupon)
                if (selectedAmountIndex != null) {
                    if (selectedAmountIndex == index) {
                        selectedAmountIndex=null
                        var payMoney = findViewById(R.id.pay_money) as TextView
                        payMoney.text="￥0"
                        payAmount=0
                        freeDepositMode = false
                    } else {
                        selectedDepositIndex = null
                        selectedAmountIndex=index
                        var payMoney = findViewById(R.id.pay_money) as TextView
                        payMoney.text="￥"+ formatTrimmed(rechargeAmounts.get(index).amount)
                        payAmount= rechargeAmounts[index].amount
                        freeDepositMode = false
                    }
                } else {
                    selectedDepositIndex = null
                    selectedAmountIndex =index
                    var payMoney = findViewById(R.id.pay_money) as TextView
                    payMoney.text="￥"+ formatTrimmed(rechargeAmounts.get(index).amount)
                    payAmount= rechargeAmounts[index].amount
                    freeDepositMode = false
                }
                getAmountAdapter().notifyDataSetInvalidated()
                getDepositAdapter().notifyDataSetInvalidated()
            }
            return view
        }

        override fun getItem(position: Int): Any = rechargeAmounts.get(position)

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getCount(): Int = rechargeAmounts.size

    }

    // 免押金适配器
    private var depositAdapter: RechargeDepositAdapter? = null

    private fun getDepositAdapter(): RechargeDepositAdapter {
        if (this.depositAdapter == null) {
            this.depositAdapter = RechargeDepositAdapter()
        }
        return this.depositAdapter!!
    }

    private inner class RechargeDepositAdapter()  : BaseAdapter(){
        /**
         * Each package shows its amount and its validDuration in days. The selected package gets
         * the #fedc00 background and the selected drawable, and the others get #f2f2f2.
         */
        override fun getView(index: Int, convertView: View?, parent: ViewGroup?): View {
                val deposit = freeDeposits[index]
                val layoutInflater = LayoutInflater.from(this@OldRechargeActivity)
                val view2 = layoutInflater.inflate(R.layout.item_recharge_free, null)
                var mark2 = view2.findViewById(R.id.marker) as View
                setViewVisible(mark2, deposit.cornerMark)
                var rechargeMoney2 = view2.findViewById(R.id.tv_recharge_yuan) as TextView
                rechargeMoney2.text="充" + formatTrimmed(deposit.amount) + "元"
                var rechargeText2 = view2.findViewById(R.id.recharge_tv) as TextView
                rechargeText2.text=deposit.validDuration.toString() + "天免押金权益"
                var color = view2.findViewById(R.id.rl_item_recharge_free) as ShapeView
                color.setColor(if(selectedDepositIndex != null && selectedDepositIndex == index) Color.parseColor("#fedc00")  else Color.parseColor("#f2f2f2"))
                var xiang = view2.findViewById(R.id.xiang) as TextView
                xiang.setBackgroundResource(if(selectedDepositIndex != null  && selectedDepositIndex == index) R.drawable.bg_red_rectangle_select  else R.drawable.bg_red_rectangle)
                var free = view2.findViewById<View>(R.id.rl_item_recharge_free)
                // Tapping hides the coupon row, since deposit orders carry no coupon. Deselecting
                // zeroes payAmount and the label but keeps freeDepositMode true. Selecting clears
                // the preset selection. customAmount is not changed here.
                free.setDebouncedClickListener {
                    var couponIcon = findViewById(R.id.ll_coupon) as LinearLayout
                    setViewVisible(couponIcon, false)
                    if (selectedDepositIndex != null && selectedDepositIndex == index ) {
                        selectedDepositIndex=null
                        var payMoney = findViewById(R.id.pay_money) as TextView
                        payMoney.text="￥0"
                        payAmount=0
                        freeDepositMode=true
                    }else {
                        selectedAmountIndex=null
                            selectedDepositIndex=index
                        var payMoney = findViewById(R.id.pay_money) as TextView
                        payMoney.text="￥"+ formatTrimmed(freeDeposits[index].amount)
                        payAmount=freeDeposits[index].amount
                        freeDepositMode = true
                    }
                    getAmountAdapter().notifyDataSetInvalidated()
                    getDepositAdapter().notifyDataSetInvalidated()
                }
                return view2

        }

        override fun getItem(position: Int): Any =freeDeposits[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getCount(): Int = freeDeposits.size
    }

    /**
     * A result code of 0 or missing data ends here without a message. WeChat results need result
     * code 1097: a pay_result of "success" posts 2 to query the ticket, and anything else posts 3
     * with error_msg. Coupon results need 1122 and 1123; they store the amount and id, then post
     * 6. Any other combination shows a warning toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == 0 || data == null) {
            return
        }
        if (requestCode == PAY_WECHAT_REQUEST_CODE && resultCode == 1097) {
            var pay_result = data.extras!!.getString("pay_result")
            var error_msg = data.extras!!.getString("error_msg")
            if ("success" == pay_result) {
                sendEmptyWaitMessage(2)
            } else {
                sendMessage(3, error_msg)
            }
        } else if(requestCode==1122&& resultCode==1123){
            couponMoney = data.getStringExtra("coupon_money")!!
            couponId = data.getStringExtra("coupon_id")!!
            if (couponMoney != null) {
                sendEmptyWaitMessage(6)
            }
        }else {
            toast(this, getString(R.string.recharge_may_has_problem))
        }
    }

    companion object {
        /**
         * Request code for WqPaymentActivity; onActivityResult matches it together with result
         * code 1097.
         */
        private val PAY_WECHAT_REQUEST_CODE = 1096 // 微信支付请求码
    }
}
