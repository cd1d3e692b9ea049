/*
 * Robolectric tests for the wallet: moving balance into mango coins, recharges paid through
 * Alipay, a recharge coupon, and red-packet transfer and withdrawal. WalletScreens holds the flow
 * the tests share: wallet logs the fixed user in, sets the region's mango-balance flag, passes the
 * welcome page and opens the wallet; open, tap, row and shows then step through pages and dialogs
 * with a pause after each step. Stored amounts are a hundred times the yuan shown on screen, and
 * the test user starts with a balance of 5000.
 */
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

/** Drives the wallet and coupon screens (issues 6 and 7) from the app's start. */
class WalletScreens(val d: AppDriver) {
    val state = d.server.state()
    /**
     * Lazy, so the lookup waits until first read; the !! fails if no user with that number exists
     * by then.
     */
    val user by lazy { state.userByTel("13800000067")!! }

    /** Logs in, starts from the launcher and opens 我的钱包 from the home drawer. */
    fun wallet(mango: Boolean = false, setup: () -> Unit = {}): Activity {
        d.login("13800000067")
        // Set before launching, so the pages built afterwards read the flag of the first region.
        state.regions()[0].enableMangoBalance = mango
        setup()
        val welcome = d.launch(WelcomeActivity::class.java, Intent(d.app, WelcomeActivity::class.java))
        welcome.findViewById<View>(R.id.welcome_root).performClick()
        d.waitFor { welcome.isFinishing }
        // A waitFor whose condition never holds just lets two seconds pass for the home page to
        // load before the wallet entry is tapped.
        return open(d.follow(welcome)!!.also { d.waitFor(2000) { false } }, R.id.main_tv_wallet)
    }

    fun open(from: Activity, id: Int): Activity {
        from.findViewById<View>(id).performClick()
        return d.follow(from)!!.also { d.waitFor(1500) { false } }
    }

    /** Taps a view of a (of the latest dialog when null), after typing text into input; waits for toast. */
    fun tap(a: Activity?, id: Int, toast: String? = null, input: Int = 0, text: String = "") {
        // With a null page the latest dialog's window is searched instead, which is how dialog
        // buttons are reached.
        val root = a?.window?.decorView ?: ShadowDialog.getLatestDialog().window!!.decorView
        if (input != 0) root.findViewById<EditText>(input).setText(text)
        root.findViewById<View>(id).performClick()
        // The expected toast text doubles as the assertion's failure message.
        if (toast != null) assertTrue(toast, d.waitFor { ShadowToast.getTextOfLatestToast() == toast })
        d.waitFor(500) { false }
    }

    /** Row position of a's list, bound by the page's own adapter. */
    fun row(a: Activity, list: Int, position: Int): View {
        val rv = a.findViewById<RecyclerView>(list)
        // Creates and binds a row directly through the adapter with view type 0, so no layout pass
        // is needed; the returned view carries whatever listeners the binding set.
        val holder = rv.adapter!!.createViewHolder(rv, 0)
        rv.adapter!!.bindViewHolder(holder, position)
        return holder.itemView
    }

    fun shows(a: Activity, text: String) = assertTrue(text, d.waitFor { d.screenText(a).any { it.contains(text) } })
}

/** Issue 6: wallet, bills, recharge and red packets. */
@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {
    val d = AppDriver()
    val s = WalletScreens(d)
    val state = s.state
    val user by lazy { s.user }

    @After
    fun tearDown() {
        // The fake Alipay results live outside the test objects, so they are cleared after each
        // test.
        PayTask.setTestResult(null)
        AuthTask.setTestResult(null)
        d.stop()
    }

    /** Taps the recharge amount at index (10, 20, 50, 100) through the page's own grid adapter. */
    fun pick(a: Activity, index: Int) {
        val grid = a.findViewById<GridView>(R.id.gv)
        // Builds the grid cell with the page's adapter and clicks its amount view, without laying
        // the grid out.
        grid.adapter.getView(index, null, grid).findViewById<View>(R.id.recharge_tv).performClick()
    }

    @Test
    fun balanceToMangoCoinsOncePerWeekAndBilled() {
        val wallet = s.wallet(mango = true)
        s.tap(wallet, R.id.wallet_other_lin)
        val balance = s.open(wallet, R.id.wallet_tv_wallet_balance)
        s.tap(balance, R.id.to_change)
        // a lone decimal point is no amount: the dialog waits for one
        s.tap(null, R.id.dialog_recharge_other_btn_commit, input = R.id.dialog_recharge_other_input, text = ".")
        // Of the 50 yuan balance, converting 20 leaves 30 on screen, and the 20 yuan arrives as
        // 2000 in the mango balance.
        s.tap(null, R.id.dialog_recharge_other_btn_commit, input = R.id.dialog_recharge_other_input, text = "20")
        s.shows(balance, "30")
        assertEquals(2000L, user.mangoBalance)
        s.tap(balance, R.id.to_change)
        // A second conversion in the same week is refused, so the balance stays at 3000.
        s.tap(null, R.id.dialog_recharge_other_btn_commit, "本周转换次数已用完", R.id.dialog_recharge_other_input, "5")
        assertEquals(3000L, user.balance)
        val bills = s.open(wallet, R.id.detailed)
        // The second bill category lists the conversion entry.
        s.tap(bills, R.id.bill_category_chk_2)
        s.shows(bills, "余额转果币")
    }

    @Test
    fun unpaidRechargeLeavesBalanceAndPaidOneCredits() {
        val recharge = s.open(s.wallet(), R.id.wallet_tv_wallet_recharge)
        pick(recharge, 2)
        // Index 2 is 50 yuan; with no fake Alipay result set, the payment fails.
        s.tap(recharge, R.id.recharge_tv_recharge, "支付失败")
        // Alipay says paid but the server never heard of it: nothing is credited.
        PayTask.setTestResult(mapOf("resultStatus" to "9000"))
        s.tap(recharge, R.id.recharge_tv_recharge, "支付结果查询失败，请稍后查看")
        // Neither failed attempt may touch the 5000 balance.
        assertEquals(5000L, user.balance)
        state.setProviderPays(true)
        // Once the server confirms payment, the 50 yuan arrives: 5000 becomes 10000, and 800 is
        // credited to the red-packet balance alongside.
        s.tap(recharge, R.id.recharge_tv_recharge)
        assertTrue(d.waitFor { recharge.isFinishing })
        assertEquals(10000L, user.balance)
        assertEquals(800L, user.redPacketBalance)
    }

    @Test
    fun rechargeCouponOnlyForAmountsItReaches() {
        val wallet = s.wallet(mango = true)
        state.addRechargeCoupon(user, "10元充返券", 1000, 5000, 30)
        val recharge = s.open(wallet, R.id.wallet_tv_wallet_recharge)
        pick(recharge, 1)
        // Index 1 is 20 yuan, and choosing the coupon in the picker is refused for that amount.
        s.row(s.open(recharge, R.id.ll_coupon), R.id.coupon_list, 0).performClick()
        assertTrue(d.waitFor { ShadowToast.getTextOfLatestToast() == "该充返券不满足使用条件" })
        pick(recharge, 2)
        val picker = s.open(recharge, R.id.ll_coupon)
        s.row(picker, R.id.coupon_list, 0).performClick()
        // The picker's result is handed back to the recharge page by hand, as Robolectric does not
        // return it on its own.
        shadowOf(recharge).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        s.shows(recharge, "您已使用￥10元充返券")
        PayTask.setTestResult(mapOf("resultStatus" to "9000"))
        state.setProviderPays(true)
        s.tap(recharge, R.id.recharge_tv_recharge)
        assertTrue(d.waitFor { recharge.isFinishing })
        // With the mango balance on, the paid 50 yuan recharge with the coupon ends at 5800 mango
        // balance and 1000 red-packet balance.
        assertEquals(5800L, user.mangoBalance)
        assertEquals(1000L, user.redPacketBalance)
    }

    @Test
    fun redPacketTransferAndAlipayWithdrawal() {
        val wallet = s.wallet()
        state.wallet(user).withInfoAmount = 1500
        val red = s.open(wallet, R.id.wallet_ll_red_balance)
        s.tap(red, R.id.btn_transfer)
        s.tap(null, R.id.check, "转账成功", R.id.edittext, "5")
        // Transferring 5 yuan out of the red packet raises the 5000 balance to 5500 and takes 500
        // off the 1500 withdrawable, leaving 1000.
        assertEquals(5500L, user.balance)
        val withdraw = s.open(red, R.id.btn_withdraw)
        // 50 yuan is more than the 10 yuan withdrawable, so it is refused.
        s.tap(withdraw, R.id.withdraw_btn, "提现金额不能大于可提现金额", R.id.withdraw_ed_amount, "50")
        s.tap(withdraw, R.id.withdraw_btn, "支付宝授权未完成，未提现", R.id.withdraw_ed_amount, "6")
        // The withdrawal of 6 without Alipay authorisation must leave the 1000 untouched.
        assertEquals(1000L, state.wallet(user).withInfoAmount)
        AuthTask.setTestResult(mapOf("resultStatus" to "9000", "result" to "success=true&auth_code=A1"))
        s.tap(withdraw, R.id.withdraw_btn, "提现申请已提交", R.id.withdraw_ed_amount, "6")
        s.shows(withdraw, "可提现金额4元")
        // With authorisation, 6 yuan is withdrawn: 1000 less 600 leaves 400, shown as 4 yuan.
        assertEquals(400L, state.wallet(user).withInfoAmount)
    }
}
