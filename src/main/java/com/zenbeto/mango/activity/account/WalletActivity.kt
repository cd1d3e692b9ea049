/*
 * Shows the user's wallet screen: a total of the charged and gifted balances, each part on its
 * own, a deposit-state label, the membership tier with its discount, and links to the recharge,
 * balance, red-packet, bill and web pages. Each onResume and each pull-to-refresh calls
 * loadWallet, which asks the WalletApi to fetch the wallet. The callback sends message 0 on
 * success or 1 on failure, and onMessage then stops the spinner and either binds the fetched data
 * or shows a toast. Both API fields are built on first use by their getters. onDestroy closes or
 * resets them, nulls them, and undoes the DingRegistry registration made in initData.
 */
package com.zenbeto.mango.activity.account

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.pelmebex.app.formatYuan
import com.pelmebex.app.openWebPage
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.bean.MyWalletBean
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.OrderReservationApi
import com.zenbeto.mango.service.network.api.WalletApi
import com.zenbeto.mango.service.network.impl.OrderManager
import com.zenbeto.mango.service.network.impl.WalletLoader
import org.jetbrains.anko.startActivity

/**
 * 钱包界面
 *
 */
class WalletActivity : WqUmengActivity() {

    /**
     * Built by getWalletApi on first use; its myWallet holds the data that bindWallet reads after
     * a successful fetch.
     */
    private var walletApi: WalletApi? = null

    /**
     * Only touched in onDestroy, where it is built if needed so its order state can be reset.
     */
    private var accountApi: OrderReservationApi? = null

    // 传给余额页面的 from 参数
    private var source: Int = 0

    /**
     * Returns the ActivityHandler from createPresenter, which is bound to this activity.
     */
    override fun createHandler(): Handler = createPresenter()

    protected fun createPresenter(): ActivityHandler<WalletActivity> = ActivityHandler(this)

    /**
     * The spinner is stopped first so that it ends whatever the outcome. Code 0 binds the fetched
     * wallet; code 1 takes the error text from the "msg" key and shows the code extracted from it.
     * Any other code only clears the spinner.
     */
    override fun onMessage(msg: Message) {
        findViewById<SwipeRefreshLayout>(R.id.wallet_swipe).isRefreshing = false
        when (msg.what) {
            0 -> bindWallet()
            1 -> toast("刷新失败，" + msg.data.getString("msg").extractCode())
        }
    }

    /**
     * No title view is built, and the layout's own back button in initViews handles navigation.
     */
    override fun createTitleView() = null

    override fun getLayoutId(): Int = R.layout.activity_wallet

    /**
     * The spinner is switched on here without starting a load; the fetch comes from onResume.
     */
    override fun initData(bundle: Bundle?) {
        DingRegistry.addWhos(localClassName, AppConfig.needRequestUserInfoKey, AppConfig.needRefreshUserInfoKey)
        initViews()
        findViewById<SwipeRefreshLayout>(R.id.wallet_swipe).setColorSchemeColors(ContextCompat.getColor(this, R.color.colorAccent))

        findViewById<SwipeRefreshLayout>(R.id.wallet_swipe).setOnRefreshListener { loadWallet() }
        findViewById<SwipeRefreshLayout>(R.id.wallet_swipe).isRefreshing = true
    }

    private fun bindWallet() {

        // The headline total is the sum of these two, so 10.5 and 2 would show as 12.5.
        val depositBalance = getWalletApi().myWallet.mangoBalance
        val depositRed = getWalletApi().myWallet.redPacketBalance
        val depositAll = depositBalance.toDouble() + depositRed.toDouble()

        findViewById<TextView>(R.id.wallet_tv_money).text = formatYuan(depositAll.toString())
        findViewById<TextView>(R.id.cz_2).text = formatYuan(depositBalance.toString())
        findViewById<TextView>(R.id.zs_2).text = formatYuan(depositRed.toString())

        // These two rows add a unit suffix, which the three amounts above do not.
        findViewById<TextView>(R.id.balance_tv).text = formatYuan(getWalletApi().myWallet.balance.toString()) + " 元"
        findViewById<TextView>(R.id.red_tv).text = formatYuan(getWalletApi().myWallet.withInfoAmount.toString()) + " 元"

        // clientShowState 客户端显示状态
        val depositState = getWalletApi().myWallet.clientShowState
        // If the region allows free deposit, the label ignores clientShowState. Otherwise 3 and 4
        // share the refund-in-progress label, and any code not listed, such as 2, falls back to
        // the deposit-paid label.
        val depositStateStr = if (UserSession.instance.isRegionFreeDeposit) {
            "信用良好,"
        } else when (depositState) {
            0 -> "押金未交纳"
            9 -> "已充值免押"
            3 -> "押金退款中"
            4 -> "押金退款中"
            5 -> "退款未成功"
            6 -> "冻结中"
            7 -> "已免押"
            else -> "押金已交纳"
        }
        findViewById<TextView>(R.id.wallet_tv_wallet_deposit_state).text = depositStateStr

        //<!-- 已成功信用免押 -->
        findViewById<TextView>(R.id.wallet_free_text).setViewVisible(UserSession.instance.isRegionFreeDeposit)
        //<!-- 未成功，进入信用免押 -->
        findViewById<TextView>(R.id.wallet_free_into).setViewVisible(!UserSession.instance.isRegionFreeDeposit)

        // bindWallet runs after every successful load, so the old text is cleared here; without
        // this the appended parts would pile up.
        findViewById<ShapeView>(R.id.tv_vip).clearText()
        // When vipInfo is null, a VipInfo built by reflection stands in, and whatever its default
        // discount is becomes the text.
        val discountStr = (getWalletApi().myWallet.vipInfo ?: MyWalletBean.VipInfo::class.java.newInstance()).currentDiscount.toString() + "折"


        // Grades 1 to 3 show a tier name, an icon and the discount in red. Any other grade,
        // including the null fallback, shows the normal tier with a benefits link and no discount.
        when ((getWalletApi().myWallet.vipInfo ?: MyWalletBean.VipInfo::class.java.newInstance()).currentQuarterGrade.toInt()) {
            1 -> {
                findViewById<ShapeView>(R.id.tv_vip).appendText("白银会员  ", R.color.textcolor, 14)
                findViewById<ImageView>(R.id.img_vip).setImageResource(R.drawable.mango_vip_silver)
                //设置折扣率
                findViewById<ShapeView>(R.id.tv_vip).appendText(discountStr, R.color.color_red_qq, 14)
                findViewById<ShapeView>(R.id.tv_vip).appendText("优惠", R.color.textcolor, 14)

            }

            2 -> {
                findViewById<ShapeView>(R.id.tv_vip).appendText("黄金会员  ", R.color.textcolor, 14)
                findViewById<ImageView>(R.id.img_vip).setImageResource(R.drawable.mango_vip_gold)
                //设置折扣率
                findViewById<ShapeView>(R.id.tv_vip).appendText(discountStr, R.color.color_red_qq, 14)
                findViewById<ShapeView>(R.id.tv_vip).appendText("优惠", R.color.textcolor, 14)
            }

            3 -> {
                findViewById<ShapeView>(R.id.tv_vip).appendText("白金会员  ", R.color.textcolor, 14)
                findViewById<ImageView>(R.id.img_vip).setImageResource(R.drawable.mango_vip_platinum)
                //设置折扣率
                findViewById<ShapeView>(R.id.tv_vip).appendText(discountStr, R.color.color_red_qq, 14)
                findViewById<ShapeView>(R.id.tv_vip).appendText("优惠", R.color.textcolor, 14)
            }
            else -> {
                findViewById<ShapeView>(R.id.tv_vip).appendText("普通会员  ", R.color.textcolor, 14)
                findViewById<ImageView>(R.id.img_vip).setImageResource(R.drawable.mango_vip_normal)
                findViewById<ShapeView>(R.id.tv_vip).appendText("查看权益", R.color.textcolor, 14)
            }
        }

        // The listener is set again on each bind and keeps this load's depositState. States 9 and
        // 7 open the coupon list. Other states open the deposit page only outside free-deposit
        // regions; free-deposit users in those states get no action.
        findViewById<LinearLayout>(R.id.wallet_lin_wallet_deposit).setOnClickListener { view ->
            if (depositState == 9 || depositState == 7) {
                startActivity<NewCouponListActivity>()
            } else {
                if (!UserSession.instance.isRegionFreeDeposit) {
                    openPage("DepositActivity")
                }
            }
        }
    }

    private fun initViews() {
        findViewById<View>(R.id.statusbar).setViewVisible(false)
        // Toggles the balance and red-packet rows along with the arrow icon. isOtherExpanded
        // starts false, so the first tap expands, and the flag is not reset when the data reloads.
        findViewById<LinearLayout>(R.id.wallet_other_lin).setOnClickListener { view ->
            if (!isOtherExpanded) {
                findViewById<ImageView>(R.id.other_next).setImageResource(R.drawable.down)
                findViewById<LinearLayout>(R.id.wallet_tv_wallet_balance).setViewVisible(true)
                findViewById<LinearLayout>(R.id.wallet_tv_wallet_red).setViewVisible(true)
                isOtherExpanded = true
            } else {
                findViewById<ImageView>(R.id.other_next).setImageResource(R.drawable.next_new)
                findViewById<LinearLayout>(R.id.wallet_tv_wallet_balance).setViewVisible(false)
                findViewById<LinearLayout>(R.id.wallet_tv_wallet_red).setViewVisible(false)
                isOtherExpanded = false
            }
        }
        findViewById<ImageView>(R.id.back).setDebouncedClickListener { onBackPressed() }
        findViewById<TextView>(R.id.wallet_tv_wallet_recharge).setDebouncedClickListener { openPage("RechargeActivity") }
        // source is never assigned in this class, so the page always gets from=0.
        findViewById<LinearLayout>(R.id.wallet_tv_wallet_balance).setDebouncedClickListener { openPage("MyBalanceActivity?from=" + source) }
        findViewById<LinearLayout>(R.id.wallet_tv_wallet_red).setDebouncedClickListener { startActivity<MyRedPacketActivity>() }
        findViewById<TextView>(R.id.detailed).setOnClickListener { openPage("BillCategoryActivity") }

        // The row and its icon open the same explanation page.
        findViewById<RelativeLayout>(R.id.gb_tv).setDebouncedClickListener { openWebPage("果币说明", AppConstants.fruitCoinUrl) }
        findViewById<ImageView>(R.id.gb_tv_src).setDebouncedClickListener { openWebPage("果币说明", AppConstants.fruitCoinUrl) }

        // The session jwt is read when the view is clicked and added as the token query parameter.
        findViewById<ShapeView>(R.id.tv_vip).setDebouncedClickListener { openWebPage("我的会员", AppConstants.mobileVipUrl + "?token=" + UserSession.instance.jwt) }
    }

    /**
     * Called from onResume and from pull-to-refresh. handleError passes on only the reason, so the
     * numeric code is dropped.
     */
    private fun loadWallet() {
        // Results come back as handler messages, so the UI is updated in
        // onMessage.
        getWalletApi().fetchMyWallet(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(1, reason)
            }
        })
    }


    /**
     * Remembers whether the balance and red-packet rows are shown; only the click handler in
     * initViews changes it.
     */
    private var isOtherExpanded: Boolean = false

    /**
     * Reloading on every resume means changes made on the recharge, deposit or balance pages show
     * when the user comes back.
     */
    override fun onResume() {
        super.onResume()
        loadWallet()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the registration that initData made under the same localClassName.
        DingRegistry.removeHub(localClassName)
        // Closes the wallet API before dropping it. A later getWalletApi() call would build a fresh
        // WalletLoader.
        NetworkUtils.closeFields(getWalletApi())
        walletApi = null
        // getOrderReservationApi() creates an OrderManager if none exists, just to reset its order
        // state.
        getOrderReservationApi().resetOrderState()
        accountApi = null
    }

    /**
     * Built on first use. The nulling in onDestroy means a later call gets a new WalletLoader with
     * no fetched data.
     */
    private fun getWalletApi(): WalletApi {
        if (walletApi == null) {
            walletApi = WalletLoader()
        }
        return walletApi!!
    }

    /**
     * Same lazy pattern as getWalletApi, here building an OrderManager.
     */
    private fun getOrderReservationApi(): OrderReservationApi {
        if (accountApi == null) {
            accountApi = OrderManager()
        }
        return accountApi!!
    }

}
