/*
 * Drives the wallet's coupon and card screens end to end against the test server. Each test
 * reaches the card list through cards(), acts on it with WalletScreens taps, and checks both the
 * screen text and the wallet record kept in the shared server state. Payments fail unless
 * providerPays() has armed both the payment SDK result and the server, so each paid step is first
 * tried unpaid and shown to leave no record. tearDown must clear the SDK result, or one test's
 * success would carry into the next.
 */
package com.zenbeto.mango

import android.app.Instrumentation
import android.content.Intent
import android.view.View
import android.widget.GridView
import com.alipay.sdk.app.PayTask
import com.zenbeto.mango.activity.account.SeasonCommutesActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.Json

/**
 * Issue 7: coupons and cards. A recharge-free-deposit user reaches them from the wallet's deposit
 * row (已充值免押).
 */
@RunWith(RobolectricTestRunner::class)
class CouponJobsTest {
    val d = AppDriver()
    val s = WalletScreens(d)
    val state = s.state

    @After
    fun tearDown() {
        PayTask.setTestResult(null)
        d.stop()
    }

    /**
     * Gives the user no deposit and a free-deposit period ending ten days ahead (86_400_000 ms a
     * day × 10). The setup applies before the wallet opens, and the deposit row is then tapped to
     * reach the coupon and card list.
     */
    fun cards() = s.open(s.wallet {
        s.user.depositState = 0
        state.wallet(s.user).freeDepositUntil = state.now() + 86_400_000L * 10
    }, R.id.wallet_lin_wallet_deposit)

    /**
     * Arms both the payment SDK's returned status and the server's provider flag. The steps that
     * follow expect a payment to go through.
     */
    fun providerPays() {
        PayTask.setTestResult(mapOf("resultStatus" to "9000"))
        state.setProviderPays(true)
    }

    @Test
    fun redeemCodeOnceAndUnknownOnesRefused() {
        val list = cards()
        s.tap(list, R.id.change_coupon)
        // A code of only spaces is refused as empty, so input is trimmed before the check.
        s.tap(null, R.id.confirm, "兑换码不能为空", R.id.edittext, "  ")
        s.tap(null, R.id.confirm, "兑换码无效", R.id.edittext, "NOPE")
        s.tap(list, R.id.change_coupon)
        s.tap(null, R.id.confirm, "优惠券兑换成功", R.id.edittext, "mango5")
        s.shows(list, "1张")
        s.tap(list, R.id.change_coupon)
        // The upper-case form of the code just redeemed is refused as already used, so codes match
        // regardless of case. The earlier success left the count at one (1张).
        s.tap(null, R.id.confirm, "该兑换码已兑换", R.id.edittext, "MANGO5")
        s.shows(s.open(list, R.id.ll_coupon), "骑行券")
    }

    @Test
    fun freeRideCardNeedsItsBondFirst() {
        val list = cards()
        s.row(list, R.id.list, 0).findViewById<View>(R.id.bt).performClick()
        // Follows to the card's sale page and pauses so it can load before the countdown is
        // checked.
        val card = d.follow(list)!!.also { d.waitFor(1500) { false } }
        // the sale's countdown shows while it runs
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.clockView).visibility)
        s.tap(card, R.id.btn)
        s.tap(null, R.id.btn1)
        val bond = d.follow(card)!!
        s.tap(bond, R.id.bond_recharge)
        // No payment result is armed yet, so the pay button reports failure and the wallet must
        // keep no bond entry.
        s.tap(null, R.id.card_recharge, "支付失败")
        assertTrue(state.wallet(s.user).ensurePrices.isEmpty())
        providerPays()
        s.tap(bond, R.id.bond_recharge)
        s.tap(null, R.id.card_recharge)
        assertTrue(d.waitFor { bond.isFinishing })
        // Resuming the card page makes it reload and see the paid bond. Buying the card then goes
        // straight to its payment without the bond step.
        Instrumentation().callActivityOnResume(card)
        d.waitFor(1500) { false }
        s.tap(card, R.id.btn)
        s.tap(null, R.id.card_recharge)
        assertTrue(d.waitFor { s.user.isFreeRideCard })
        // While the card runs its bond cannot be refunded.
        s.shows(s.open(list, R.id.margin_manager), "7天后可退保证金")
    }

    @Test
    fun commutingAndSeasonCards() {
        val list = cards()
        s.row(list, R.id.list, 1).findViewById<View>(R.id.bt).performClick()
        val commutes = d.follow(list)!!
        s.shows(commutes, "(北京市)")
        s.tap(commutes, R.id.btn)
        s.tap(null, R.id.card_recharge, "支付失败")
        assertTrue(state.wallet(s.user).commutingCards.isEmpty())
        // The web page's navigateToCommutingCard starts the season card with these extras.
        val season = d.launch(SeasonCommutesActivity::class.java, Intent(d.app, SeasonCommutesActivity::class.java)
                .putExtra("name", "季卡").putExtra("amount", 9900L).putExtra("originalAmount", 12000L)
                .putExtra("description", "90天通勤").putExtra("notice", "限本城市"))
        // amount and originalAmount are in hundredths of a yuan, so 9900 is shown as ¥99.
        s.shows(season, "¥99")
        providerPays()
        s.tap(season, R.id.deposit_tv_btn)
        assertTrue(d.waitFor { season.isFinishing })
        assertEquals("季卡", state.wallet(s.user).commutingCards[0].get("name").asString)
    }

    @Test
    fun refundableBondRefundsAndDispatchCouponsList() {
        val list = cards()
        val w = state.wallet(s.user)
        // Seeds one bond record in state 0 and one dispatch coupon straight into the wallet before
        // the margin page opens. The page shows the seeded bond as refundable.
        w.ensurePrices.add(Json.obj("ticket", "t1", "optionId", "frc-7", "ensurePrice", 9900, "validDuration", 7, "state", 0))
        w.dispatchCoupons.add(Json.obj("_id", "d1", "state", "0", "createdAt", "2026-01-02T03:04:05.000Z"))
        val margin = s.open(list, R.id.margin_manager)
        s.shows(margin, "可退款")
        val grid = margin.findViewById<GridView>(R.id.gv)
        grid.adapter.getView(0, null, grid).findViewById<View>(R.id.state).performClick()
        s.tap(null, R.id.btn1)
        // Tapping the state cell of the first grid row and confirming moves the stored bond to
        // state 3, which the page then labels 退款中.
        assertTrue(d.waitFor { w.ensurePrices[0].get("state").asInt == 3 })
        s.shows(margin, "退款中")
        // The dispatch list shows the date part of the seeded createdAt.
        s.shows(s.open(list, R.id.margin_dispatch), "2026-01-02")
    }
}
