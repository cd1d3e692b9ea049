package com.zenbeto.mango

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.GridView
import com.alipay.sdk.app.AuthTask
import com.alipay.sdk.app.PayTask
import com.zenbeto.mango.activity.index.WelcomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Issue 6: wallet, bills, recharge and red packets, reached from the home drawer's 我的钱包. */
@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {
    val d = AppDriver()
    val state = d.server.state()
    val user by lazy { state.userByTel("13800000067")!! }

    @After
    fun tearDown() {
        PayTask.setTestResult(null)
        AuthTask.setTestResult(null)
        d.stop()
    }

    fun wallet(mango: Boolean = false): Activity {
        d.login("13800000067")
        state.regions()[0].enableMangoBalance = mango
        val welcome = d.launch(WelcomeActivity::class.java, Intent(d.app, WelcomeActivity::class.java))
        welcome.findViewById<View>(R.id.welcome_root).performClick()
        d.waitFor { welcome.isFinishing }
        return open(d.follow(welcome)!!.also { d.waitFor(2000) { false } }, R.id.main_tv_wallet)
    }

    fun open(from: Activity, id: Int): Activity {
        from.findViewById<View>(id).performClick()
        return d.follow(from)!!.also { d.waitFor(1500) { false } }
    }

    /** Taps a view (or a dialog's, after typing text into input), then waits for toast if given. */
    fun tap(a: Activity?, id: Int, toast: String? = null, input: Int = 0, text: String = "") {
        val root = a?.window?.decorView ?: ShadowDialog.getLatestDialog().window!!.decorView
        if (input != 0) root.findViewById<EditText>(input).setText(text)
        root.findViewById<View>(id).performClick()
        if (toast != null) assertTrue(toast, d.waitFor { ShadowToast.getTextOfLatestToast() == toast })
        d.waitFor(500) { false }
    }

    /** Taps the recharge amount at index (10, 20, 50, 100) through the page's own grid adapter. */
    fun pick(a: Activity, index: Int) {
        val grid = a.findViewById<GridView>(R.id.gv)
        grid.adapter.getView(index, null, grid).findViewById<View>(R.id.recharge_tv).performClick()
    }

    fun tapFirstRow(a: Activity, toast: String?) {
        val rv = a.findViewById<RecyclerView>(R.id.coupon_list)
        val holder = rv.adapter!!.createViewHolder(rv, 0)
        rv.adapter!!.bindViewHolder(holder, 0)
        holder.itemView.performClick()
        if (toast != null) assertTrue(d.waitFor { ShadowToast.getTextOfLatestToast() == toast })
    }

    fun shows(a: Activity, text: String) = assertTrue(text, d.waitFor { d.screenText(a).contains(text) })

    @Test
    fun balanceToMangoCoinsOncePerWeekAndBilled() {
        val wallet = wallet(mango = true)
        tap(wallet, R.id.wallet_other_lin)
        val balance = open(wallet, R.id.wallet_tv_wallet_balance)
        tap(balance, R.id.to_change)
        tap(null, R.id.dialog_recharge_other_btn_commit, input = R.id.dialog_recharge_other_input, text = "20")
        shows(balance, "30")
        assertEquals(2000L, user.mangoBalance)
        tap(balance, R.id.to_change)
        tap(null, R.id.dialog_recharge_other_btn_commit, "本周转换次数已用完", R.id.dialog_recharge_other_input, "5")
        assertEquals(3000L, user.balance)
        val bills = open(wallet, R.id.detailed)
        tap(bills, R.id.bill_category_chk_2)
        shows(bills, "余额转果币")
    }

    @Test
    fun unpaidRechargeLeavesBalanceAndPaidOneCredits() {
        val recharge = open(wallet(), R.id.wallet_tv_wallet_recharge)
        pick(recharge, 2)
        tap(recharge, R.id.recharge_tv_recharge, "支付未完成，余额未变动")
        // Alipay says paid but the server never heard of it: nothing is credited.
        PayTask.setTestResult(mapOf("resultStatus" to "9000"))
        tap(recharge, R.id.recharge_tv_recharge, "未查询到支付成功，余额未变动")
        assertEquals(5000L, user.balance)
        state.setProviderPays(true)
        tap(recharge, R.id.recharge_tv_recharge)
        assertTrue(d.waitFor { recharge.isFinishing })
        assertEquals(10000L, user.balance)
        assertEquals(800L, user.redPacketBalance)
    }

    @Test
    fun rechargeCouponOnlyForAmountsItReaches() {
        val wallet = wallet(mango = true)
        state.addRechargeCoupon(user, "10元充返券", 1000, 5000, 30)
        val recharge = open(wallet, R.id.wallet_tv_wallet_recharge)
        pick(recharge, 1)
        tapFirstRow(open(recharge, R.id.ll_coupon), "该充返券不满足使用条件")
        pick(recharge, 2)
        val picker = open(recharge, R.id.ll_coupon)
        tapFirstRow(picker, null)
        shadowOf(recharge).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        shows(recharge, "您已使用￥10元充返券")
        PayTask.setTestResult(mapOf("resultStatus" to "9000"))
        state.setProviderPays(true)
        tap(recharge, R.id.recharge_tv_recharge)
        assertTrue(d.waitFor { recharge.isFinishing })
        assertEquals(5800L, user.mangoBalance)
        assertEquals(1000L, user.redPacketBalance)
    }

    @Test
    fun redPacketTransferAndAlipayWithdrawal() {
        val wallet = wallet()
        state.wallet(user).withInfoAmount = 1500
        val red = open(wallet, R.id.wallet_ll_red_balance)
        tap(red, R.id.btn_transfer)
        tap(null, R.id.check, "转账成功", R.id.edittext, "5")
        assertEquals(5500L, user.balance)
        val withdraw = open(red, R.id.btn_withdraw)
        tap(withdraw, R.id.withdraw_btn, "提现金额不能大于可提现金额", R.id.withdraw_ed_amount, "50")
        tap(withdraw, R.id.withdraw_btn, "支付宝授权未完成，未提现", R.id.withdraw_ed_amount, "6")
        assertEquals(1000L, state.wallet(user).withInfoAmount)
        AuthTask.setTestResult(mapOf("resultStatus" to "9000", "result" to "success=true&auth_code=A1"))
        tap(withdraw, R.id.withdraw_btn, "提现申请已提交", R.id.withdraw_ed_amount, "6")
        shows(withdraw, "可提现金额4元")
        assertEquals(400L, state.wallet(user).withInfoAmount)
    }
}
