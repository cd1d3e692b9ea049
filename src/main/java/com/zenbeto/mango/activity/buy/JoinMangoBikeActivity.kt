/*
 * Shows a dashboard of earnings figures (yesterday, total, withdrawn) and invite figures. It also
 * has buttons that open the order, invite, income, withdrawal-record and withdrawal screens, plus
 * the join web page. Each resume or swipe refresh calls loadJoinBikeOrder, and the callback posts
 * message 0 or 1 to the activity handler. onMessage stops the refresh spinner in both cases, then
 * shows the figures or a toast. The repository behind joinService() is created on demand;
 * onDestroy closes it and drops the reference, and removes the DingRegistry entry made in
 * initData.
 */
package com.zenbeto.mango.activity.buy

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.pelmebex.app.formatYuan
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
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.service.network.api.JoinApi
import com.zenbeto.mango.service.network.bean.JoinBikeOrder
import com.zenbeto.mango.service.network.impl.JoinOrderRepository
import kotlinx.android.synthetic.main.activity_joint_bike.*

class JoinMangoBikeActivity : WqUmengTouchActivity() {
    // Returning null means no title view is created; the layout supplies its own back control at
    // iv_back.
    override fun createTitleView(): Any? {
        return null
    }

    // Nullable so onDestroy can release it; reads go through joinService() rather than through
    // this field.
    private var joinService: JoinApi? = null

    override fun getLayoutId(): Int = R.layout.activity_joint_bike

    override fun createHandler(): Handler = ActivityHandler(this)

    // Both branches reset isRefreshing, because a swipe refresh leaves the spinner running until
    // the fetch ends either way.
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                findViewById<SwipeRefreshLayout>(R.id.join_refresh).isRefreshing = false

                showIncomeStats()
            }
            1 -> {
                findViewById<SwipeRefreshLayout>(R.id.join_refresh).isRefreshing = false
                // The reason is taken from the message data under "msg" and passed through
                // extractCode before being appended to the fixed failure text.
                toast("获取加盟购车订单页面数据失败，${msg.data.getString("msg").extractCode()}")
            }
        }
    }

    private fun showIncomeStats() {
        // Reads the result stored on the repository, so this is only valid after loadJoinBikeOrder
        // has finished.
        val joinBikeOrder = joinService().joinBikeOrder

        // A missing income or invite section falls back to a freshly built bean, so the views show
        // that bean's default values instead of failing on null.
        val income = joinBikeOrder.income ?: JoinBikeOrder.IncomeBean()
        val invite = joinBikeOrder.invite ?: JoinBikeOrder.InviteBean()

        // Each amount goes through toString and formatYuan and then gets the 元 suffix; the invite
        // count instead gets 个.
        findViewById<TextView>(R.id.tv_yesterday_income).setText(formatYuan(income.yesterday.toString()) + "元")
        findViewById<TextView>(R.id.tv_total_income).setText(formatYuan(income.total.toString()) + "元")
        findViewById<TextView>(R.id.tv_total_cash).setText(formatYuan(joinBikeOrder.withdrawTotal.toString()) + "元")

        findViewById<TextView>(R.id.tv_invite_usercoun).setText("${invite.userCount}" + "个")
        findViewById<TextView>(R.id.tv_invite_income).setText(formatYuan(invite.income.toString()) + "元")
    }

    override fun initData(savedInstanceState: Bundle?) {
        // statusbar comes from the synthetic layout import and is hidden on this screen.
        statusbar.setViewVisible(false)

        // Registers this screen under its localClassName with AppConfig's needRequestVideoDataKey.
        // onDestroy removes the same name, so the two calls must stay paired.
        DingRegistry.instance.addWhos(localClassName, AppConfig.instance.needRequestVideoDataKey)
        // Only the spinner colour is set here; the refresh listener is attached in bindClicks.
        findViewById<SwipeRefreshLayout>(R.id.join_refresh).setColorSchemeColors(ContextCompat.getColor(this, R.color.colorAccent))

        bindClicks()

    }


    private fun bindClicks() {
//        refresh
        findViewById<SwipeRefreshLayout>(R.id.join_refresh).setOnRefreshListener(object : android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A swipe runs the same fetch as onResume, and onMessage turns the spinner off
                // when it ends.
                loadData()
            }

        })

        //返回
        findViewById<LinearLayout>(R.id.iv_back).setDebouncedClickListener {
            finish()
        }

        // 我的订单
        findViewById<LinearLayout>(R.id.join_bike_dg_lin).setDebouncedClickListener {
            startActivity(Intent(this, OrderedActivity::class.java))
        }


        //我的邀请
        findViewById<LinearLayout>(R.id.join_bike_yq_lin).setDebouncedClickListener {
            startActivity(Intent(this, MyInvitationActivity::class.java))
        }

        //我的收益
        findViewById<LinearLayout>(R.id.join_bike_sy_lin).setDebouncedClickListener {
            startActivity(Intent(this, InComeActivity::class.java))
        }

        //提现记录
        findViewById<LinearLayout>(R.id.join_bike_tx_lin).setDebouncedClickListener {
            startActivity(Intent(this, BWithDrawActivity::class.java))
        }

        //提现
        findViewById<ShapeView>(R.id.b_go_with_lin).setDebouncedClickListener {
            startActivity(Intent(this, GoWithDrawActivity::class.java))
        }

        findViewById<TextView>(R.id.bike_join_into).setDebouncedClickListener {
            // Opens the join page with the session jwt appended as the token query parameter. It
            // then finishes this screen, so going back does not return here.
            openWebPage(this@JoinMangoBikeActivity, "示例电单车，加盟返租", AppConstants.instance.joinBikeUrl + "?token=${UserSession.instance.jwt}", AppConstants.instance.fromInvestFriendSource)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }


    private fun loadData() {

        joinService().loadJoinBikeOrder(object : Callback {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun onError(reason: String, code: Int) {
                sendMessage(1, reason)
            }
        })


    }

    override fun onDestroy() {
        super.onDestroy()
        DingRegistry.instance.removeHub(localClassName)

        // Releases the repository through NetworkUtils.closeFields before the reference is
        // cleared.
        NetworkUtils.closeFields(joinService())

        joinService = null
    }


    // Creates a JoinOrderRepository when the field is null and returns it; the !! holds because
    // the field has just been set.
    private fun joinService(): JoinApi {

        if (joinService == null) joinService = JoinOrderRepository()

        return joinService!!
    }
}
