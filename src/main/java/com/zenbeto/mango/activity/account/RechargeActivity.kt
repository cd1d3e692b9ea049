/*
 * Runs the 果币 recharge screen. It loads recharge options and lets the user pick a preset amount, a
 * free-deposit package or a typed amount. It then creates a payment order, hands the charge to
 * Alipay or to WqPaymentActivity, and asks the server whether the order was paid. Network
 * callbacks and payment results are turned into handler messages, so the flow is a chain that
 * onMessage advances: order created, payment result, result check, finish. Selection state lives
 * in shared fields (selectedAmountIndex, selectedFreeIndex, payAmount, useFreeDeposit,
 * displayAmount) that both grid adapters' click handlers and the dialogs rewrite, and the recharge
 * button reads them to build the request body. The page can also convert wallet balance into 果币
 * and apply a coupon chosen on CouponActivity.
 */
package com.zenbeto.mango.activity.account

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Html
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
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.pelmebex.app.formatYuan
import com.pelmebex.app.openWebPage
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryQuietly
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.time.formatTrimmed
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.scrollgridview.ScrollGridView
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.page.GbRechargeDialog
import com.zenbeto.mango.page.OtherAmountDialog
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.ChangeTicketApi
import com.zenbeto.mango.service.network.api.TicketChargeGbApi
import com.zenbeto.mango.service.network.bean.GBRechargeBean
import com.zenbeto.mango.service.network.bean.PayResult
import com.zenbeto.mango.service.network.bean.Ticket
import com.zenbeto.mango.service.network.body.BodyCreatePay
import com.zenbeto.mango.service.network.body.BodyToChange
import com.zenbeto.mango.service.network.impl.TicketChargeRepository
import com.zenbeto.mango.service.network.impl.TicketChargeRepository2
import com.zenbeto.mango.service.network.impl.WalletLoader
import com.zenbeto.mango.util.MediaUtils
import com.zenbeto.mango.util.StatsReporter
import com.zenbeto.mango.util.analyze.AnalyzeMonitorUtil
import com.zenbeto.mango.wxapi.WqPaymentActivity

/**
 * Overrides the base activity's hooks for handler, title view, layout and data setup; onMessage is
 * the switch that moves the recharge flow from one step to the next.
 */
class RechargeActivity : WqUmengTouchActivity() {

    private var payService: TicketChargeGbApi? = null //支付接口
    private var balanceService: ChangeTicketApi? = null //兑换果币余额接口
    private var rechargeInfoService: WalletLoader? = null //请求果币数据接口

    private var amountAdapter: AmountAdapter? = null //充值数量适配器对象
    private var freeDepositAdapter: FreeDepositAdapter? = null  //免押充值适配器对象

    private var selectedAmountIndex: Int? = null //选择的充值数量
    private var selectedFreeIndex: Int? = null //选择的免押充值数量
    /**
     * Amount, in the units sent to the server, used when no preset row is selected. It is set by
     * the other-amount dialog (typed value × 100), by the balance fallback or by the money query
     * parameter, and reset to 0 whenever a preset row is tapped.
     */
    private var payAmount = 0.0 //输入的充值数量

    private var rechargeInfo: GBRechargeBean? = null //果币充值信息
    private var transferAmount = 0.0  //转换额
    private var useFreeDeposit = false //是否使用免押充值
    private var payChannel = ""  //选择的充值方式

    /**
     * Copied from the tapped preset or free-deposit row and passed to CouponActivity as the money
     * extra; it becomes 0 when a selection is cleared.
     */
    private var displayAmount: Number = 0
    /**
     * Preset rows shown in the gv grid; updateRechargeUi rebuilds the list, and
     * selectedAmountIndex indexes into it.
     */
    private var rechargeAmounts = arrayListOf<GBRechargeBean.RechargeAmount>()

    /**
     * Filled from CouponActivity's result; couponId goes only into ordinary orders, never into
     * free-deposit payments.
     */
    private var couponMoney = ""
    private var couponId = ""

    /**
     * Read from the from query parameter; only a value of 1 switches the page to the amount
     * carried in moneyParam.
     */
    private var amountType = "-1"
    private var freeDeposits = arrayListOf<GBRechargeBean.RechargeFreeDeposit>() //免押充值数量集合
    private var moneyParam = ""

    override fun createHandler(): ActivityHandler<*> {
        return createPresenter()
    }

    protected fun createPresenter(): ActivityHandler<RechargeActivity> {
        return ActivityHandler(this)
    }

    override fun createTitleView(): View? {
        return TitleBackBtnCenterTvView(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_recharge
    }

    /**
     * Callbacks and the Alipay thread post these codes instead of touching views directly, so
     * every branch here runs through the activity's handler.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            //充值订单已经生成
            MSG_RECHARGE_ORDER_SUCCESS -> {
                // payChannel was fixed when the recharge button was tapped. The charge comes from
                // the order the pay service just created: Alipay gets it as a raw string, and the
                // WeChat screen gets it serialised to JSON.
                when (payChannel) {
                    "alipay" -> startAlipayPay(getPayService().getTicketChargeGb().charge as String)
                    "wx" -> {
                        toast(this, getString(R.string.wait))
                        val intent = Intent(this, WqPaymentActivity::class.java)
                        intent.putExtra("charge", Gson().toJson(getPayService().getTicketChargeGb().charge))
                        // Request code 1096 pairs with result code 1097 in onActivityResult.
                        startActivityForResult(intent, 1096)
                    }
                    else -> {
                        toast(this, getString(R.string.recharge_unknown_channel))
                    }
                }
            }
            //无法支付
            MSG_RECHARGE_ORDER_FAIL -> {
                // The reason stored under msg is passed through nullToEmpty before it is inserted
                // into the format string.
                toast(this, String.format(getString(R.string.recharge_get_ticket_fail), nullToEmpty(msg.data.getString("msg"))))
            }
            //充值成功
            MSG_RECHARGE_FINISH -> {
                toast(this, getString(R.string.recharge_checking_result))
                // The order id comes from the ticket attached to the created charge; a missing
                // ticket falls back to an empty Ticket, so the check still runs.
                checkRechargeResult(nullToEmpty((getPayService().getTicketChargeGb().ticket
                        ?: Ticket())._id))
            }
            //充值失败
            MSG_RECHARGE_ERROR -> toast(this, nullToEmpty(msg.data.getString("msg")))
            //支付成功
            MSG_PAYMENT_SUCCESS -> {
                toast(this, getString(R.string.recharge_success))
                // Only a ticket reported as paid registers the user-info refresh key with
                // DingRegistry and closes the page; otherwise the check-failed message follows the
                // success toast.
                if (getBalanceService().changeTicket.paid) {
                    DingRegistry.addWhos(AppConfig.needRequestUserInfoKey)
                    finish()
                } else {
                    sendEmptyMessage(MSG_RECHARGE_CHECKING_FAIL)
                }
            }
            //查询充值结果失败
            MSG_RECHARGE_CHECKING_FAIL -> toast(this, getString(R.string.recharge_check_fail))

            //显示已使用的充返券
            MSG_COUNT_COUPON_ID -> {
                (findViewById<LinearLayout>(R.id.ll_coupon)).setViewVisible(true)
                (findViewById<TextView>(R.id.tv_coupon)).text = "您已使用￥" + couponMoney + "元充返券"
            }

            //支付宝支付结果
            MSG_ALIPAY_PAYMENT -> {
                // msg.obj is the map that payV2 returned on the worker thread in startAlipayPay.
                // Only a resultStatus of "9000" goes on to checking the recharge; anything else
                // reports recharge_fail.
                val result = PayResult(msg.obj as Map<String, String>)
                if (result.resultStatus == "9000") {
                    sendEmptyWaitMessage(MSG_RECHARGE_CHECKING_RESULT)
                } else {
                    sendMessage(MSG_RECHARGE_ERROR, getString(R.string.recharge_fail))
                }
            }

            //更新充值UI
            MSG_UPDATE_RECHARGE_UI -> {
                updateRechargeUi()
            }

            //兑换果币成功
            MSG_TRANSFER_SUCCESS -> {
                toast(this, "转换成功")
                finish()
            }
            MSG_TRANSFER_FAIL -> toast(this, nullToEmpty(msg.data.getString("msg")))
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText(getString(R.string.recharge_title_gb))
        // Each query-parameter read is wrapped on its own in tryQuietly; amountType and moneyParam
        // keep their defaults "-1" and "" until a read assigns them.
        tryQuietly { amountType = intent.data.getQueryParameter("from") }
        tryQuietly { moneyParam = intent.data.getQueryParameter("money") }
        // 请求果币充值信息接口
        requestRechargeInfo()
        // 绑定控件事件监听
        bindClickListeners()
    }

    /**
     * Handles MSG_UPDATE_RECHARGE_UI, which is posted whether the info request succeeded or
     * failed, so a null gbRecharge becomes an empty GBRechargeBean. It rebuilds the rows, picks
     * the initial selection, fills the free-deposit grid and banner, and then attaches both
     * adapters.
     */
    private fun updateRechargeUi() {
        rechargeInfo = getRechargeInfoService().gbRecharge
        val tempRecharge = rechargeInfo ?: GBRechargeBean()
        rechargeAmounts.clear()
        rechargeAmounts.addAll(orEmptyList(tempRecharge.rechargeAmount))
        //删除失效的充值数量
        for (index in rechargeAmounts.indices.reversed()) {
            val amount = rechargeAmounts[index]
            if (!amount.enable) {
                rechargeAmounts.remove(amount)
            }
        }
        findViewById<TextView>(R.id.recharge_my_balance_tv).text = "我的余额（" + formatYuan(tempRecharge.balance.toString()) + "）元"
        findViewById<ShapeView>(R.id.to_gb_but).setOnClickListener {
            showGbRechargeDialog()
        }

        //优惠券入口
        findViewById<LinearLayout>(R.id.ll_coupon).setViewVisible(tempRecharge.hasRechargeCoupon)

        //如果没有获取到果币充值数量 则使用默认充值数量
        if (rechargeAmounts.isEmpty()) {
            selectedAmountIndex = 0
            findViewById<TextView>(R.id.pay_money).text = "￥5"
            displayAmount = 5
            useFreeDeposit = false
            //设置初始充值数量
            rechargeAmounts.add(GBRechargeBean.RechargeAmount().apply { amount = 500 })
            rechargeAmounts.add(GBRechargeBean.RechargeAmount().apply { amount = 1000 })
            rechargeAmounts.add(GBRechargeBean.RechargeAmount().apply { amount = 2000 })
            rechargeAmounts.add(GBRechargeBean.RechargeAmount().apply { amount = 5000 })
        } else {
            //设置角标下标为选中位置
            var isHaveChosenNode = true
            for (i in rechargeAmounts.indices) {
                if (rechargeAmounts[i].cornerMark && isHaveChosenNode) {
                    selectedAmountIndex = i
                    findViewById<TextView>(R.id.pay_money).text = "￥" + formatTrimmed(rechargeAmounts[i].amount)
                    isHaveChosenNode = false
                }
            }
            //没有角标时，按余额或第一个设置充值数量
            if (isHaveChosenNode) {
                if (UserSession.balance < AppConfig.unsetValue){
                    findViewById<TextView>(R.id.pay_money).text =  formatYuan(Math.abs(UserSession.balance).toString())
                    payAmount=Math.abs(UserSession.balance).toDouble()
                }else {
                    selectedAmountIndex = 0
                    findViewById<TextView>(R.id.pay_money).text ="￥" + formatTrimmed(rechargeAmounts[0].amount)
                }
            }
        }

        //免押充值数据设置
        freeDeposits.clear()
        freeDeposits.addAll(orEmptyList(tempRecharge.rechargeFreeDeposit))
        findViewById<ShapeView>(R.id.tv_free_recharge).run {
            clearText()
            appendText("* 充值余额", R.color.color_gray3, 12)
            appendText("不可提现、退款，仅用于支付车费、调度费", R.color.color_fd4d00, 12)
        }
        //如果免押充值信息为空，则隐藏免押充值项
        if (freeDeposits.isEmpty()) {
            findViewById<LinearLayout>(R.id.recharge_explain).setViewVisible(false)
            findViewById<ScrollGridView>(R.id.gv_free_charge).setViewVisible(false)
            //如果不满足免押充值要求，则隐藏免押充值文字提示
            findViewById<ShapeView>(R.id.tv_free_recharge).setViewVisible(false)
        }

        val activityInfo = tempRecharge.rechargeBanner ?: GBRechargeBean.RechargeBanner()
        // The banner is shown only when it has an image src, and each showing is reported. It
        // becomes clickable only if enableLink is set and link is non-empty; a click opens the
        // page and reports the click twice.
        if (activityInfo.src.isNotEmpty()){
            //广告曝光UV埋点
            AnalyzeMonitorUtil.getCounter().reportAdStat(UserSession.longitude, UserSession.latitude, "充值banner展现UV", 1, 1)
            AnalyzeMonitorUtil.getCounter().reportAdStat(UserSession.longitude, UserSession.latitude, "充值banner", 0, 1)
            findViewById<ImageView>(R.id.img_active).setViewVisible(true)
            MediaUtils.loadRoundedImage(this, activityInfo.src, findViewById<ImageView>(R.id.img_active),8)
            if (activityInfo.enableLink && activityInfo.link.isNotEmpty()){
                findViewById<ImageView>(R.id.img_active).setDebouncedClickListener {
                    openWebPage(this, "k", activityInfo.link)
                    AnalyzeMonitorUtil.getCounter().reportAdStat(UserSession.longitude, UserSession.latitude, "充值banner", 2, 1)
                    //广告点击统计
                    StatsReporter.reportAdClick(Constants.USER_MONITOR_TYPE_ENUMS.充值banner, activityInfo.id, activityInfo.src)
                }
            }
        }

        if (activityInfo.link.isNotEmpty()){

        }

        // The adapters are created once and reused; assigning them here makes both grids read the
        // freshly rebuilt lists.
        findViewById<ScrollGridView>(R.id.gv).adapter = getAmountAdapter()
        findViewById<ScrollGridView>(R.id.gv_free_charge).adapter = getFreeDepositAdapter()

        // A from value of 1 overrides any preset choice. The money parameter becomes payAmount as
        // is and is shown divided by 100, so money=1500 shows ￥15.0.
        if (amountType.toInt() == 1) {
            selectedAmountIndex = null
            payAmount = moneyParam.toDouble()
            findViewById<TextView>(R.id.pay_money).text = "￥" + (moneyParam.toDouble() / 100)
        }

        // 其他数量充值事件监听
        findViewById<ShapeView>(R.id.other_recharge).setDebouncedClickListener {
            findViewById<LinearLayout>(R.id.ll_coupon).setViewVisible(false)
            val dialog = OtherAmountDialog(this)
            dialog.setMessage("购买其他数量的果币，不享受优惠和赠送").apply { setCancelable(true) }.setCommitListener { amount ->
                if ("" != amount) {
                    dialog.dismiss()
                    payAmount = amount.toDouble() * 100
                    findViewById<TextView>(R.id.pay_money).text = "￥$amount"
                    useFreeDeposit = false
                    selectedAmountIndex = null
                    getAmountAdapter().notifyDataSetChanged()
                }
            }.show()
        }
    }

    /**
     * Converts wallet balance into 果币. The weekly limit shown comes from the last loaded
     * gbRecharge, and only input that parses as a number is accepted. The value is multiplied by
     * 100 and later truncated by toInt, so 12.345 is sent as 1234.
     */
    fun showGbRechargeDialog(){
        val dialog = GbRechargeDialog(this@RechargeActivity)
                    dialog.setMessage("我的余额转成果币后不可退还，请您转换时确认，每周只有"+getRechargeInfoService().gbRecharge.transformMangoBalanceLimit+ "次转换机会")
                            .setMessage("我的余额：" + formatYuan(UserSession.balance.toString()) + "元")
                            .setInputHint("0.01~9999")
                            .setOnCommit { amount ->
                                if (amount.toDoubleOrNull() != null) {
                                    transferAmount = amount.toDouble() * 100
                                    dialog.dismiss();
                                    transferBalance()
                                }
                            }
                            .show()
    }

    /**
     * Sets static texts and the click handlers that don't depend on loaded data. The row listeners
     * keep chk_alipay and chk_wx mutually exclusive, and the WeChat row appears only after
     * ll_other_pay is tapped.
     */
    private fun bindClickListeners() {
        //设置提示文字中文字变色
        findViewById<TextView>(R.id.tips).text = Html.fromHtml("果币充值后，<font color='#fd4d00'>不可提现、不可退款、不可转赠</font>")


        // 跳转支付协议事件监听
        findViewById<TextView>(R.id.recharge_tv_protocol).setOnClickListener {
            openWebPage(this, "支付协议", AppConstants.paymentAgreementUrl)
        }

        // 选择支付宝事件监听
        findViewById<LinearLayout>(R.id.ll_alipay).setOnClickListener {
            if (!findViewById<CheckBox>(R.id.chk_alipay).isChecked) {
                findViewById<CheckBox>(R.id.chk_alipay).isChecked = true
                findViewById<CheckBox>(R.id.chk_wx).isChecked = false
            }
        }

        // 其他支付点击事件监听
        findViewById<LinearLayout>(R.id.ll_other_pay).setOnClickListener {
            findViewById<LinearLayout>(R.id.ll_other_pay).setViewVisible(false)
            findViewById<LinearLayout>(R.id.ll_wxpay).setViewVisible(true)
        }

        // 选择微信事件监听
        findViewById<LinearLayout>(R.id.ll_wxpay).setOnClickListener {
            if (!findViewById<CheckBox>(R.id.chk_wx).isChecked) {
                findViewById<CheckBox>(R.id.chk_wx).isChecked = true
                findViewById<CheckBox>(R.id.chk_alipay).isChecked = false
            }
        }

        // 跳转充值免押事件监听
        findViewById<LinearLayout>(R.id.recharge_explain).setOnClickListener {
            openWebPage(this, "充值免押说明", AppConstants.rechargeFreeDepositUrl)
        }

        // 立即充值事件监听
        findViewById<ShapeView>(R.id.recharge_tv_recharge).setDebouncedClickListener {
            // At least one of a preset row, a free-deposit row or a nonzero typed amount is
            // required before the channel is considered.
            if (selectedAmountIndex == null && selectedFreeIndex == null && payAmount == 0.0) {
                Toast.makeText(this, getString(R.string.recharge_select_or_input_correct_amount), Toast.LENGTH_SHORT).show()
                return@setDebouncedClickListener
            }
            // Alipay is checked first, so it would win if both boxes were checked; with neither
            // checked, the channel stays empty and the user is prompted.
            payChannel = if (findViewById<CheckBox>(R.id.chk_alipay).isChecked) {
                "alipay"
            } else if (findViewById<CheckBox>(R.id.chk_wx).isChecked) {
                "wx"
            } else {
                ""
            }

            if (payChannel.isEmpty()) {
                toast(this@RechargeActivity, getString(R.string.recharge_choose_channel))
            } else {
                // useFreeDeposit picks the endpoint: free-deposit packages go to confirmGbPay
                // without a coupon, and everything else goes to createGbPay with couponId.
                if (useFreeDeposit) {
                    payFreeDeposit(payChannel)
                } else {
                    createRechargeOrderRequest(payChannel, couponId)
                }
            }
        }

        // The coupon screen receives the current displayAmount; its answer returns with request
        // code 1122 and result code 1123.
        findViewById<LinearLayout>(R.id.ll_coupon).setDebouncedClickListener {
            val intent = Intent(this, CouponActivity::class.java)
            intent.putExtra("money", displayAmount.toString())
            startActivityForResult(intent, 1122)
        }


    }


    /**
     * 新建充值订单
     */
    private fun createRechargeOrderRequest(channel: String, coupon: String) {
        // Both outcomes go through the handler: a failure carries its reason into
        // MSG_RECHARGE_ORDER_FAIL, and success triggers the channel dispatch in onMessage.
        showWaiting()
        getPayService().createGbPay(object : SessionErrorHandler() {
            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_RECHARGE_ORDER_FAIL, reason)
            }

            override fun onFinish() {
                sendEmptyWaitMessage(MSG_RECHARGE_ORDER_SUCCESS)
            }
        }, BodyCreatePay().apply {
            // A selected preset sends its own amount together with its _id as rechargePresentId.
            // Otherwise payAmount is truncated by toInt and rechargePresentId is empty, so 1250.7
            // is sent as 1250.
            amount = (if (null != selectedAmountIndex) {
                rechargeAmounts[selectedAmountIndex!!].run {
                    rechargePresentId = _id
                    amount.toInt()
                }
            } else {
                rechargePresentId = ""
                payAmount.toInt()
            })
            this.channel = channel
            rechargeCouponId = coupon
        })
    }

    /**
     * 使用免押充值
     */
    private fun payFreeDeposit(channel: String) {
        showWaiting()
        getPayService().confirmGbPay(object : SessionErrorHandler() {
            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_RECHARGE_ORDER_FAIL, reason)
            }

            override fun onFinish() {
                sendEmptyWaitMessage(MSG_RECHARGE_ORDER_SUCCESS)
            }
        }, BodyCreatePay().apply {
            // Sends the chosen free-deposit row's amount, or payAmount when none is chosen; unlike
            // the preset path, no present id or coupon is attached.
            amount = if (null != selectedFreeIndex) {
                freeDeposits[selectedFreeIndex!!].amount.toInt()
            } else {
                payAmount.toInt()
            }
            this.channel = channel
        })
    }

    /**
     * 检查充值结果
     */
    private fun checkRechargeResult(order: String) {
        // Asks the balance service about the given order id; the MSG_PAYMENT_SUCCESS branch reads
        // its changeTicket to decide whether the order was paid.
        showWaiting()
        getBalanceService().requestChange(object : SessionErrorHandler() {
            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_RECHARGE_CHECKING_FAIL, reason)
            }

            override fun onFinish() {
                sendEmptyMessage(MSG_PAYMENT_SUCCESS)
            }
        }, order)
    }

    //转移余额
    private fun transferBalance() {
        // transferAmount is set by the GbRecharge dialog just before this call; success closes the
        // page through MSG_TRANSFER_SUCCESS.
        getBalanceService().submitChange(object : SessionErrorHandler() {
            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_TRANSFER_FAIL, reason)
            }

            override fun onFinish() {
                sendEmptyMessage(MSG_TRANSFER_SUCCESS)
            }
        }, BodyToChange().apply {
            amount = transferAmount.toInt()
        })
    }


    //请求充值接口
    fun requestRechargeInfo() {
        // Error and success both post MSG_UPDATE_RECHARGE_UI, so the grids are built even when
        // nothing was loaded, using the default rows.
        showWaiting()

        getRechargeInfoService().fetchGbRecharge(object : SessionErrorHandler() {
            override fun handleError(reason: String, code: Int) {
                sendEmptyMessage(MSG_UPDATE_RECHARGE_UI)
            }

            override fun onFinish() {
                sendEmptyMessage(MSG_UPDATE_RECHARGE_UI)
            }
        })

    }

    /**
     * 支付宝支付业务
     *
     * @param params    订单信息
     */
    private fun startAlipayPay(params: String) {
        // Sets the Alipay SDK to its online environment. payV2 blocks until the user finishes, so
        // it runs on a new thread, and its result map is posted back through the handler for
        // onMessage.
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE)
        Thread {
            val alipay = PayTask(this@RechargeActivity)
            // 调用支付接口，获取支付结果
            val result = alipay.payV2(params, true)
            val msg = Message().apply {
                what = MSG_ALIPAY_PAYMENT
                data = Bundle().apply {
                    putBoolean("wait", true)
                }
                obj = result
            }
            handler.sendMessage(msg)
        }.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results and results without data are ignored. The handled pairs are 1096/1097
        // from WqPaymentActivity and 1122/1123 from CouponActivity; any other pairing shows a
        // warning toast.
        if (resultCode != Activity.RESULT_CANCELED && data != null) {

            if (requestCode == 1096 && resultCode == 1097) {
                val result = data.extras.getString("pay_result")
                val errorMsg = data.extras.getString("error_msg")
                // A pay_result of success starts the recharge check through the same code as
                // MSG_RECHARGE_FINISH; any other value reports error_msg.
                if ("success" == result) {
                    sendEmptyWaitMessage(MSG_RECHARGE_CHECKING_RESULT)
                } else {
                    sendMessage(MSG_RECHARGE_ERROR, errorMsg)
                }
            }
            //优惠券选择
            else if (requestCode == 1122 && resultCode == 1123) {
                couponMoney = data.getStringExtra("coupon_money")
                couponId = data.getStringExtra("coupon_id")

                // Only a returned coupon_money shows the used-coupon line; couponId is overwritten
                // with whatever came back either way.
                if (couponMoney != null) {
                    sendEmptyWaitMessage(MSG_COUNT_COUPON_ID)
                }
            } else {
                toast(this, getString(R.string.recharge_may_has_problem))
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Closes the pay and balance services and drops them; the getters would create fresh
        // instances if called afterwards.
        NetworkUtils.closeFields(getPayService())
        payService = null
        NetworkUtils.closeFields(getBalanceService())
        balanceService = null
    }

    /**
     * Each service is created on first use and cached in its field, so every call within the
     * page's life shares one instance.
     */
    private fun getPayService(): TicketChargeGbApi {
        if (payService == null) {
            payService = TicketChargeRepository()
        }
        return payService!!
    }

    private fun getBalanceService(): ChangeTicketApi {
        if (balanceService == null) {
            balanceService = TicketChargeRepository2()
        }
        return balanceService!!
    }

    private fun getRechargeInfoService(): WalletLoader {
        if (rechargeInfoService == null) {
            rechargeInfoService = WalletLoader()
        }
        return rechargeInfoService!!
    }

    /**
     * Each adapter is built on first request and cached, so notify calls reach the same instance
     * that the grid holds.
     */
    private fun getAmountAdapter() = amountAdapter
            ?: AmountAdapter().also { amountAdapter = it }

    private fun getFreeDepositAdapter() = freeDepositAdapter
            ?: FreeDepositAdapter().also { freeDepositAdapter = it }

    /**
     * Grid adapter over rechargeAmounts. A row's tap rewrites the activity's selection fields,
     * which both adapters render.
     */
    private inner class AmountAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return rechargeAmounts.size
        }

        override fun getItem(position: Int): Any {
            return rechargeAmounts[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            var convertView = convertView
            val thisItem = rechargeAmounts[position]
            // A fresh row is inflated on every call, so the text appended below starts from the
            // inflated layout rather than from a recycled row.
            convertView = LayoutInflater.from(this@RechargeActivity).inflate(R.layout.item_recharge, null)!!
            val idCat = convertView.findViewById<View>(R.id.marker)
            idCat.setViewVisible(thisItem.cornerMark)
            val view = convertView.findViewById<ShapeView>(R.id.recharge_tv).apply {
                appendText("充" + formatTrimmed(thisItem.amount) + "个", R.color.gra33)
                // The gift line appears only for enabled rows with a nonzero rechargePresent; for
                // example, an amount of 1000 with a present of 200 reads as two lines.
                if (thisItem.rechargePresent.toInt() != 0 && thisItem.enable) {
                    appendText("\n赠送" + formatTrimmed(thisItem.rechargePresent) + "个", R.color.tv_red)
                }
                if (null != selectedAmountIndex && selectedAmountIndex == position) {
                    setBackgroundResource(R.drawable.bg_recharge_selected)
                } else {
                    setBackgroundResource(R.drawable.bg_recharge_unselect)
                }
            }
            // A tap clears payAmount, so a typed amount no longer applies. Tapping the selected
            // row again deselects it and shows ￥0. Tapping another row selects it, clears any
            // free-deposit choice and shows the coupon entry if the loaded info offers coupons.
            view.setDebouncedClickListener {
                payAmount = 0.0
                //设置当前选择的数量
                selectedAmountIndex = if (selectedAmountIndex == position) {
                    this@RechargeActivity.findViewById<TextView>(R.id.pay_money).text = "￥0"
                    displayAmount = 0
                    useFreeDeposit = false
                    null
                } else {
                    this@RechargeActivity.findViewById<LinearLayout>(R.id.ll_coupon).setViewVisible(rechargeInfo?.hasRechargeCoupon
                            ?: GBRechargeBean().hasRechargeCoupon)
                    selectedFreeIndex = null
                    this@RechargeActivity.findViewById<TextView>(R.id.pay_money).text = "￥" + formatTrimmed(rechargeAmounts[position].amount)
                    displayAmount = rechargeAmounts[position].amount
                    useFreeDeposit = false
                    position
                }
                // Both grids are invalidated because a tap here can also remove the free-deposit
                // highlight.
                getAmountAdapter().notifyDataSetInvalidated()
                getFreeDepositAdapter().notifyDataSetInvalidated()
            }
            return convertView
        }
    }

    /**
     * Grid adapter over freeDeposits; choosing a row sets useFreeDeposit, which routes the
     * recharge button to payFreeDeposit.
     */
    private inner class FreeDepositAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return freeDeposits.size
        }

        override fun getItem(position: Int): Any {
            return freeDeposits[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            val item = freeDeposits[position]

            val convertView = LayoutInflater.from(this@RechargeActivity).inflate(R.layout.item_recharge_free, null)
            val idCat = convertView.findViewById<View>(R.id.marker)
            idCat.setViewVisible(item.cornerMark)

            val t_yuan = convertView.findViewById<TextView>(R.id.tv_recharge_yuan)
            t_yuan.text = "充${formatTrimmed(item.amount)}元"

            //免押充值内容
            val tv = convertView.findViewById<TextView>(R.id.recharge_tv)
            tv.text = "${item.validDuration}天免押金权益"

            //背景选中
            val t = convertView.findViewById<ShapeView>(R.id.rl_item_recharge_free)
            if (null != selectedFreeIndex && selectedFreeIndex == position) {
                t.setColor(Color.parseColor("#fedc00"))
            } else {
                t.setColor(Color.parseColor("#f2f2f2"))
            }

            //角标选中
            val text5 = convertView.findViewById<TextView>(R.id.xiang)
            if (null != selectedFreeIndex && selectedFreeIndex == position) {
                text5.setBackgroundResource(R.drawable.bg_red_rectangle_select)
            } else {
                text5.setBackgroundResource(R.drawable.bg_red_rectangle)
            }
            // Any tap hides the coupon entry, since free-deposit payments carry no coupon. Tapping
            // the selected row clears it and shows ￥0 but leaves useFreeDeposit true. Tapping
            // another row clears the preset choice and selects this one. payAmount is left
            // unchanged in both cases.
            t.setDebouncedClickListener {
                this@RechargeActivity.findViewById<LinearLayout>(R.id.ll_coupon).setViewVisible(false)
                if (selectedFreeIndex == position) {
                    selectedFreeIndex = null
                    this@RechargeActivity.findViewById<TextView>(R.id.pay_money).text = "￥0"
                    displayAmount = 0
                    useFreeDeposit = true
                } else {
                    selectedAmountIndex = null
                    selectedFreeIndex = position
                    this@RechargeActivity.findViewById<TextView>(R.id.pay_money).text = "￥" + formatTrimmed(freeDeposits[position].amount)
                    displayAmount = freeDeposits[position].amount
                    useFreeDeposit = true
                }
                getAmountAdapter().notifyDataSetInvalidated()
                getFreeDepositAdapter().notifyDataSetInvalidated()
            }
            return convertView
        }
    }

    /**
     * Message codes dispatched by onMessage. MSG_RECHARGE_FINISH and MSG_RECHARGE_CHECKING_RESULT
     * share the value 2, so posting either one runs the MSG_RECHARGE_FINISH branch.
     */
    companion object {

        /**
         * 处理结果：充值订单创建失败
         */
        private val MSG_RECHARGE_ORDER_FAIL = 1
        /**
         * 处理结果：充值订单创建成功
         */
        private val MSG_RECHARGE_ORDER_SUCCESS = 0
        /**
         * 处理结果：支付成功
         */
        private val MSG_PAYMENT_SUCCESS = 4
        /**
         * 处理结果：支付失败
         */
        private val MSG_RECHARGE_ERROR = 3
        /**
         * 处理结果：充值完成，检查结果
         */
        private val MSG_RECHARGE_FINISH = 2
        /**
         * 处理结果：支付完成，检查充值结果
         */
        private val MSG_RECHARGE_CHECKING_RESULT = 2
        /**
         * 处理结果：检查结果失败，刷新用户账户
         */
        private val MSG_RECHARGE_CHECKING_FAIL = 5
        /**
         * 领取优惠券
         */
        private val MSG_COUNT_COUPON_ID = 6
        /**
         * 处理结果：支付宝支付结果
         */
        private val MSG_ALIPAY_PAYMENT = 8
        /**
         * 处理结果：更新充值UI
         */
        private val MSG_UPDATE_RECHARGE_UI = 9
        /**
         * 处理结果：余额转换果币成功
         */
        private val MSG_TRANSFER_SUCCESS = 10
        /**
         * 处理结果：余额转换果币失败
         */
        private val MSG_TRANSFER_FAIL = 11

    }
}
