/*
 * Shows the user's wallet: the total, recharge and gift balances, the red packet amount, the
 * deposit state and the VIP grade, with links to the related pages. A swipe gesture or onResume
 * calls loadWallet, which asks WalletApi to fetch the wallet; the callback posts message 0 on
 * finish or message 1 with the reason on error. onMessage handles either message by stopping the
 * refresh spinner, then either binds the views from UserSession and the cached wallet or shows a
 * toast. Both API objects are created lazily by their getters and released in onDestroy.
 */
package com.zenbeto.mango.activity.account

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.pelmebex.app.openWebPage
import com.pelmebex.app.setDebouncedClickListener
import com.pelmebex.app.formatYuan
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.bean.WalletNew
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.time.formatTrimmed
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.OrderReservationApi
import com.zenbeto.mango.service.network.api.WalletApi
import com.zenbeto.mango.service.network.impl.OrderManager
import com.zenbeto.mango.service.network.impl.WalletLoader
import org.jetbrains.anko.startActivity

class OldWalletActivity : WqUmengActivity() {
    /**
     * The ActivityHandler built by createPresenter is bound to this activity, so the messages sent
     * in loadWallet come back through onMessage.
     */
    override fun createHandler(): Handler? = createPresenter()

    /**
     * Created on first use by getWalletApi and set back to null in onDestroy.
     */
    private var walletApi: WalletApi? = null
    /**
     * Created on first use by getOrderReservationApi and only used in onDestroy.
     */
    private var sessionApi: OrderReservationApi? = null

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvRightTvView(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_wallet_old
    }

    protected fun createPresenter(): ActivityHandler<OldWalletActivity> {
        return ActivityHandler(this)
    }

    override fun onMessage(msg: Message) {
        // The spinner is stopped before the switch, so it clears on success, on failure and for
        // any other message code.
        this.findViewById<SwipeRefreshLayout>(R.id.wallet_swipe).setRefreshing(false)
        when (msg.what) {
            0 -> bindWallet()
            // The error text comes from the message bundle's "msg" string, passed through
            // extractCode before it is appended.
            1 -> toast(
                this,
                "刷新失败，" + msg.data.getString("msg").extractCode()
            )
        }
    }

    override fun initData(bundle: Bundle?) {
        // Registers this screen under its localClassName with both user-info keys. onDestroy
        // removes the same name, so the two calls must stay paired.
        DingRegistry.addWhos(
            this.localClassName,
            AppConfig.needRequestUserInfoKey,
            AppConfig.needRefreshUserInfoKey
        )
        (this.contentView as TitleBackBtnCenterTvRightTvView)
            .setCenterText("我的钱包")
            .setRightText("明细")
            .setRightClickListener {
                this.openPage("BillCategoryActivity")
            }
        this.initListeners()
        this.findViewById<SwipeRefreshLayout>(R.id.wallet_swipe).setColorSchemeColors(
            ContextCompat.getColor(
                this,
                R.color.colorAccent
            )
        )
        // A manual pull runs the same loadWallet path as onResume.
        this.findViewById<SwipeRefreshLayout>(R.id.wallet_swipe)
            .setOnRefreshListener { this.loadWallet() }
        // The spinner is shown up front and stays until onMessage receives the result of the first
        // load.
        this.findViewById<SwipeRefreshLayout>(R.id.wallet_swipe).setRefreshing(true)
    }

    private fun bindWallet() {
        // The recharge and gift balances are read from UserSession, not from the wallet object, so
        // they reflect whatever the session last stored.
        val rechargeBalance: String =
            UserSession.balance
                .toString().formatYuan()
        val giftBalance: String =
            UserSession.redPacketBalance
                .toString().formatYuan()
        // The two raw balances are added before formatYuan runs, so the total is formatted once
        // from the numeric sum rather than built from two formatted strings.
        val totalBalance: String =
            (UserSession.balance + UserSession.redPacketBalance).toString()
                .formatYuan()

        // Without wallet info, a fresh WithInfo is made by reflection. This needs a no-argument
        // constructor, and its default amount is what gets displayed.
        val withInfo =
            this.getWalletApi().getWallet().withInfo ?: WalletNew.WithInfo::class.java.newInstance()

        val amountText = withInfo.amount.formatTrimmed()

        this.findViewById<TextView>(R.id.wallet_tv_money).setText(totalBalance)
        this.findViewById<TextView>(R.id.wallet_tv_gift_balance).setText(giftBalance)
        this.findViewById<TextView>(R.id.wallet_tv_recharge_balance).setText(rechargeBalance)
        this.findViewById<TextView>(R.id.wallet_tv_red_balance).setText(amountText)
        // showState is read once here and used both for the label and inside the click listener
        // below. Each bind registers a new listener that holds that bind's value.
        val showState = this.getWalletApi().getWallet().clientShowState
        this.findViewById<TextView>(R.id.wallet_tv_wallet_deposit_state)
            .apply {
                // In a free-deposit region the label ignores showState. Otherwise states 3 and 4
                // share a label, and any state not listed falls to the last text.
                this.setText(
                    if (UserSession.isRegionFreeDeposit) {
                        "信用良好,"
                    } else {
                        when (showState) {
                            0 -> "押金未交纳"
                            9 -> "已充值免押"
                            3 -> "押金退款中"
                            4 -> "押金退款中"
                            5 -> "退款未成功"
                            6 -> "冻结中"
                            7 -> "已免押"
                            else -> "押金已交纳"
                        }
                    }
                )
            }
        // The free-deposit view and the deposit text view are driven by opposite values of the
        // same flag, so exactly one of them is visible.
        this.findViewById<TextView>(R.id.wallet_tv_wallet_deposit_free).setViewVisible(
            UserSession.isRegionFreeDeposit
        )
        this.findViewById<TextView>(R.id.wallet_tv_wallet_deposit_text).setViewVisible(
            !UserSession.isRegionFreeDeposit
        )

        this.findViewById<LinearLayout>(R.id.ll_vip).setViewVisible(
            true
        )
        // bindWallet runs after every successful refresh, so the VIP text is cleared before the
        // appends below rebuild it.
        this.findViewById<ShapeView>(R.id.tv_vip)
            .clearText()
        // The discount label is currentDiscount followed by the 折 suffix; for example, a
        // currentDiscount of 8 produces "8折".
        val discountText =
            "${(getWalletApi().getWallet().vipInfo ?: WalletNew.VipInfo::class.java.newInstance()).currentDiscount}折"

        // The grade is converted with toInt. Grades 1, 2 and 3 each pick their own drawable and
        // then append the discount and a closing word. Any other value, including the default 0
        // from a reflected VipInfo, shows the normal-member text and image.
        when ((getWalletApi().getWallet().vipInfo ?: WalletNew.VipInfo::class.java.newInstance()).currentQuarterGrade.toInt()) {
            1 -> {
                this.findViewById<ShapeView>(R.id.tv_vip)
                    .appendText("白银会员  ")
                this.findViewById<ImageView>(R.id.img_vip)
                    .setImageResource(R.drawable.mango_vip_silver)

                this.findViewById<ShapeView>(R.id.tv_vip)
                    .appendText(
                        discountText,
                        R.color.color_red_qq,
                        12
                    )
                this.findViewById<ShapeView>(R.id.tv_vip)
                    .appendText("优惠", R.color.textcolor, 12)
            }

            2 -> {
                this.findViewById<ShapeView>(R.id.tv_vip)
                    .appendText("黄金会员  ")
                this.findViewById<ImageView>(R.id.img_vip)
                    .setImageResource(R.drawable.mango_vip_gold)
                this.findViewById<ShapeView>(R.id.tv_vip)
                    .appendText(
                        discountText,
                        R.color.color_red_qq,
                        12
                    )
                this.findViewById<ShapeView>(R.id.tv_vip)
                    .appendText("优惠", R.color.textcolor, 12)
            }

            3 -> {
                this.findViewById<ShapeView>(R.id.tv_vip)
                    .appendText("白金会员  ")
                this.findViewById<ImageView>(R.id.img_vip)
                    .setImageResource(R.drawable.mango_vip_platinum)
                this.findViewById<ShapeView>(R.id.tv_vip)
                    .appendText(
                        discountText
                        , R.color.color_red_qq,
                        12
                    )
                this.findViewById<ShapeView>(R.id.tv_vip)
                    .appendText("优惠", R.color.textcolor, 12)
            }

            else -> {
                this.findViewById<ShapeView>(R.id.tv_vip)
                    .appendText("普通会员  ", R.color.textcolor, 12)
                this.findViewById<ImageView>(R.id.img_vip)
                    .setImageResource(R.drawable.mango_vip_normal)
                this.findViewById<ShapeView>(R.id.tv_vip)
                    .appendText("查看权益", R.color.textcolor, 12)
            }
        }

        this.findViewById<LinearLayout>(R.id.wallet_lin_wallet_deposit)
            .setOnClickListener {
                // States 7 and 9 always open the coupon list, even in a free-deposit region. For
                // other states, a free-deposit region makes the click do nothing, and otherwise it
                // opens the deposit page.
                if (showState == 7 || showState == 9) {
                    this.startActivity<NewCouponListActivity>()
                } else {
                    if (UserSession.isRegionFreeDeposit) {
                        return@setOnClickListener
                    }
                    this.openPage("DepositActivity")
                }
            }

    }

    /**
     * Registers the fixed click targets once from initData. The VIP text view's click is set here,
     * not in bindWallet, so rebuilding its text does not add more listeners.
     */
    private fun initListeners() {
        /**
         * 支付协议
         */
        this.findViewById<LinearLayout>(R.id.wallet_ll_recharge_balance).setOnClickListener {
            // The recharge and gift rows use a plain click listener. The three actions further
            // down go through setDebouncedClickListener.
            openWebPage(
                this,
                "支付协议",
                AppConstants.paymentAgreementUrl
            )
        }
        /**
         * 赠送余额说明
         */
        this.findViewById<LinearLayout>(R.id.wallet_ll_gift_balance).setOnClickListener {
            openWebPage(
                this,
                "赠送余额说明",
                AppConstants.giftBalanceUrl
            )
        }
        //充值
        setDebouncedClickListener(
            this.findViewById<TextView>(R.id.wallet_tv_wallet_recharge)
        ) {
            this.openPage("OldRechargeActivity")
        }
        //红包
        setDebouncedClickListener(
            this.findViewById<LinearLayout>(R.id.wallet_ll_red_balance)
        ) {
            this.startActivity<MyRedPacketActivity>()
        }
        //我的vip
        setDebouncedClickListener(
            this.findViewById<ShapeView>(R.id.tv_vip)
        ) {
            // The session JWT is appended as the token query parameter, so the page gets whatever
            // token is current when the click happens, not when the listener was set.
            openWebPage(
                this,
                "我的会员",
                "${AppConstants.mobileVipUrl}?token=${UserSession.jwt}",
            )
        }
    }

    private fun loadWallet() {
        // Both callbacks only post a message code, and any view changes wait until onMessage runs.
        this.getWalletApi().fetchWallet(object : SessionErrorHandler() {
            override fun onFinish() {
                this@OldWalletActivity.sendEmptyMessage(0)
            }

            override fun handleError(reason: String, code: Int) {
                this@OldWalletActivity.sendMessage(1, reason)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the balances after the user comes back from the
        // recharge, deposit or red packet pages opened from here.
        this.loadWallet()
    }

    override fun onDestroy() {
        super.onDestroy()
        DingRegistry.removeHub(this.localClassName)
        // getWalletApi builds a WalletLoader if none exists yet, so closeFields always receives an
        // instance, even when no load ever ran.
        NetworkUtils.closeFields(this.getWalletApi())
        // Clearing the reference means a later getWalletApi() call builds a new WalletLoader
        // instead of reusing the closed one.
        this.walletApi = null
        // getOrderReservationApi() creates an OrderManager if none exists yet, so resetOrderState
        // always has an instance to act on.
        this.getOrderReservationApi().resetOrderState()
        // Dropping the reference lets the next getOrderReservationApi call build a new
        // OrderManager.
        this.sessionApi = null
    }

    /**
     * Lazy getter; the non-null assertion holds because the field is assigned just above when it
     * was null.
     */
    private fun getWalletApi(): WalletApi {
        if (this.walletApi == null) {
            this.walletApi = WalletLoader()
        }

        return this.walletApi!!
    }

    /**
     * Same lazy pattern as getWalletApi.
     */
    private fun getOrderReservationApi(): OrderReservationApi {
        if (this.sessionApi == null) {
            this.sessionApi = OrderManager()
        }

        return this.sessionApi!!
    }
}
