/*
 * Robolectric tests for the web page's JavaScript bridge, the activity centre, the invite and
 * rebate pages, SMS invites drawn from the contacts, and the join-bike orders with their buy-back
 * and withdrawal. Contacts serves a two-row address book so the invite page has phone numbers to
 * match against the server's users. Each test seeds the server state for the logged-in user,
 * enters through the welcome page and a drawer entry, then moves from page to page with tap, next,
 * see and toast, which wait on the looper and the driver. Successful payments pair the fake Alipay
 * result with a payment confirmed on the server.
 */
package com.zenbeto.mango

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.Instrumentation
import android.content.*
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.ContactsContract
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ViewFlipper
import com.alipay.sdk.app.AuthTask
import com.alipay.sdk.app.PayTask
import com.zenbeto.mango.activity.account.*
import com.zenbeto.mango.activity.buy.JoinMangoBikeActivity
import com.zenbeto.mango.activity.index.WelcomeActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.time.Duration

/** An address book: a registered user and a friend to invite. */
class Contacts : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query, whatever its uri or selection, returns the same two rows in columns n and t;
     * the second number, written with a +86 prefix and dashes, is expected on screen as plain
     * digits.
     */
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = MatrixCursor(arrayOf("n", "t"))
            .apply { addRow(arrayOf("王", "139 0000 0022")); addRow(arrayOf("李", "+86 137-0000-0033")) }
    override fun getType(u: Uri) = null
    override fun insert(u: Uri, v: ContentValues?) = null
    override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class WebInviteJoinBikeTest {
    private lateinit var driver: AppDriver
    private val st get() = driver.server.state()
    private val me get() = st.userByTel("13800000011")

    @Before fun setUp() {
        driver = AppDriver().apply { login("13800000011") }
        PayTask.setTestResult(null)
        // Set before the home page loads, since drawer waits for the join-bike entry to appear.
        st.regions()[0].enableJoinBike = true
    }

    @After fun tearDown() = driver.stop()

    /**
     * Runs 600 ms of the main looper first and only then clicks, so debounced buttons accept the
     * tap.
     */
    private fun tap(a: Activity, id: Int) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)).also { a.findViewById<View>(id).performClick() }
    /**
     * Polls until follow reports a page opened from a, keeps it, and fails the test if none comes.
     */
    private fun next(a: Activity): Activity { var n: Activity? = null; assertTrue(driver.waitFor { driver.follow(a)?.also { n = it } != null }); return n!! }
    private fun see(a: Activity, t: String) = assertTrue(t, driver.waitFor { driver.screenText(a).contains(t) })
    private fun toast(t: String) = assertTrue(t, driver.waitFor { ShadowToast.getTextOfLatestToast() == t })
    /**
     * The given list wraps a RecyclerView with id recycle; laying it out at 1080 by 1920 creates
     * rows, and the view with the given id is taken from the first row.
     */
    private fun row(a: Activity, list: Int, id: Int) = a.findViewById<View>(list).findViewById<RecyclerView>(R.id.recycle)
            .apply { measure(0, 0); layout(0, 0, 1080, 1920) }.getChildAt(0).findViewById<View>(id)
    /** Calls the JS bridge as a page does. */
    private fun js(web: Activity, name: String, vararg args: String) = shadowOf(web.findViewById<WebView>(R.id.webView))
            .getJavascriptInterface("mango_RV").let { b -> b.javaClass.methods.first { it.name == name }.invoke(b, *args) }

    private fun drawer(entry: Int): Activity {
        // A launcher intent, so the welcome page starts as it would from the home screen.
        val w = driver.launch(WelcomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(driver.app, WelcomeActivity::class.java))
        val main = next(w.also { it.findViewById<View>(R.id.welcome_root).performClick() })
        // Waits for the join-bike entry, enabled in setUp, to become visible before tapping the
        // chosen entry.
        assertTrue(driver.waitFor { main.findViewById<View>(R.id.main_drawer_join_bike).visibility == View.VISIBLE })
        tap(main, entry)
        return next(main)
    }

    @Test fun activityCentreLeadsToTheInviteAndFriendsRewards() {
        st.invites().invite(me, st.createReadyUser("13900000022"))
        st.addActivity("邀请有礼", "", "ShareFriendActivity", 1, 7)
        st.addActivity("旧活动", "", "", 0, -1)
        val centre = drawer(R.id.main_drawer_activity_centre)
        see(centre, "邀请有礼")
        assertFalse(driver.screenText(centre).contains("旧活动"))
        row(centre, R.id.drawer_list, R.id.drawer_banner_iv).performClick()
        val share = next(centre) as ShareFriendActivity
        tap(share, R.id.rl)
        val friends = next(share)
        // The invited friend appears with the middle four digits masked, and the task is marked
        // unfinished.
        see(friends, "139****0022")
        see(friends, "未完成")
    }

    @Test fun rebateInviteRanksAndInvitesContactsBySms() {
        st.setRebateEnable(true)
        val f = st.createReadyUser("13900000022")
        st.invites().run { invite(me, f); addRebate(f, 350) }
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val invest = drawer(R.id.main_drawer_invite)
        // The rebate of 350 shows as 3.5 yuan.
        see(invest, "3.5元")
        // coming back to the page binds it again, with one marquee line per rebate still
        Instrumentation().callActivityOnResume(invest)
        driver.waitFor(1500) { false }
        assertEquals(1, invest.findViewById<ViewFlipper>(R.id.viewFlipper).childCount)
        tap(invest, R.id.invest_friend)
        val friends = next(invest)
        tap(friends, R.id.tab_contacts)
        // The second contact shows as plain digits; the first, whose number belongs to a
        // registered user already invited, must not be offered.
        see(friends, "13700000033")
        assertFalse(driver.screenText(friends).contains("王"))
        row(friends, R.id.uninvested_list, R.id.uninvest_invite).performClick()
        toast("邀请短信已发送")
        // The server must record exactly one SMS invite, to the plain-digit number, after which no
        // contact is left to invite.
        assertEquals(setOf("13700000033"), st.invites().smsSent(me))
        see(friends, "通讯录里没有可邀请的好友")
    }

    @Test fun joinBikeFromTheWebPagePaidThenBoughtBack() {
        val web = drawer(R.id.main_drawer_join_bike)
        js(web, "joinEbike", """{"term":"12","amount":400000}""")
        val order = next(web)
        // The amount of 400000 from the page shows as 4000 yuan.
        see(order, "4000")
        tap(order, R.id.join_pay)
        toast("请选择支付方式")
        tap(order, R.id.ll_alipay).also { tap(order, R.id.join_pay) }
        toast("支付失败")
        // A failed Alipay payment must leave no join order.
        assertTrue(st.joinBikes().orders(me).isEmpty())
        PayTask.setTestResult(mapOf("resultStatus" to "9000"))
        tap(order, R.id.join_pay)
        // Waits up to five seconds, 100 polls of 50 ms, for a second payment ticket, then confirms
        // that ticket on the server as paid.
        repeat(100) { if (st.tickets().size < 2) Thread.sleep(50) }
        st.confirmPayment(st.tickets()[1].id)
        val dash = next(order) as JoinMangoBikeActivity
        tap(dash, R.id.join_bike_dg_lin)
        val ordered = next(dash)
        see(ordered, "2辆")
        row(ordered, R.id.ordered_list, R.id.ordered_apply).performClick()
        // Accepts the buy-back dialog; the row then reads as in buy-back and its apply text is
        // gone.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn1).performClick()
        see(ordered, "回购中")
        assertFalse(driver.screenText(ordered).contains("申请回购"))
        // 1200 of income with no inviter shows as 12 yuan withdrawable and is then withdrawn in
        // full.
        st.joinBikes().addIncome(me, null, 1200, st.now())
        AuthTask.setTestResult(mapOf("resultStatus" to "9000", "result" to "auth_code=A1"))
        tap(dash, R.id.b_go_with_lin)
        val withdraw = next(dash)
        see(withdraw, "可提现金额12元")
        withdraw.findViewById<EditText>(R.id.withdraw_ed_amount).setText("12")
        tap(withdraw, R.id.withdraw_btn)
        toast("提现申请已提交")
        assertEquals(1200L, st.joinBikes().withdrawn(me))
        // Income tied to an invited user makes that user appear, masked, on the invite page.
        st.joinBikes().addIncome(me, st.createReadyUser("13912341234"), 500, st.now())
        tap(dash, R.id.join_bike_yq_lin)
        see(next(dash), "139****1234")
    }

    @Test fun bridgePaysTouringCarsAndOpensPages() {
        val tour = st.addTouringOrder(me, 8800)
        me.hasVerified = false
        val web = drawer(R.id.main_drawer_join_bike)
        val page = shadowOf(web.findViewById<WebView>(R.id.webView))
        // a link to another site opens in the browser, away from the page's bridge
        page.webViewClient.shouldOverrideUrlLoading(web.findViewById(R.id.webView), "https://other.example/a")
        assertEquals("https://other.example/a", shadowOf(web).nextStartedActivity.dataString)
        // The download must be queued with DownloadManager to a.pdf in the public Downloads
        // directory.
        page.downloadListener.onDownloadStart("http://127.0.0.1:9010/a.pdf", "", "", "application/pdf", 1)
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.pdf")
        assertEquals(Uri.fromFile(saved), shadowOf(web.getSystemService(DownloadManager::class.java)).getRequest(0).let { shadowOf(it).destination })
        // An empty method is refused before any payment; alipay then fails, since the fake result
        // was cleared in setUp.
        js(web, "mangoPay", "", tour.id)
        toast("请选择支付方式")
        js(web, "mangoPay", "alipay", tour.id)
        toast("支付失败")
        // The failed attempt leaves one ticket, unpaid and for the tour's 8800.
        assertFalse(st.tickets()[0].paid || st.tickets()[0].amount != 8800L)
        js(web, "toFriendPage")
        assertTrue(next(web) is MyInvestFriendActivity)
        js(web, "navigateToCommutingCard", """{"name":"季卡","amount":3000,"originalAmount":0,"description":"","notice":""}""")
        // The card's amount from the JSON is passed on as a Long extra.
        assertEquals(3000L, shadowOf(web).nextStartedActivity.getLongExtra("amount", 0))
        js(web, "joinEbike", """{"term":"12","amount":200000}""")
        // me was marked unverified above, so after the next page opens this join request ends with
        // the verification toast.
        next(web)
        toast("请先完成实名认证")
    }
}
