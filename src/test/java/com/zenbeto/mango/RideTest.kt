/*
 * Runs a ride from scan to payment against the test server. scan() types a bike number into the
 * scanner. ride() confirms on the detail page, unlocks, and resumes home so it shows the running
 * ride; each test then locks, ends, pays or retries from home. Dialogs are driven through dlg(),
 * which clicks a view in the latest dialog. Results are checked both on screen with sees() and in
 * the server's order and user records, where money is held in hundredths of a yuan.
 */
package com.zenbeto.mango

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import com.zenbeto.mango.activity.index.WelcomeActivity
import com.zenbeto.mango.activity.rent.MainActivity
import com.zenbeto.mango.component.location.LocationHelper
import com.zenbeto.mango.core.service.cache.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.User

/** Issue 5: scan and unlock a bike, ride, end the ride and pay. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RideTest {
    private lateinit var d: AppDriver
    private lateinit var u: User
    private val st get() = d.server.state()
    /**
     * The user's first order; each test here makes one ride, so it is that ride's order.
     */
    private val order get() = st.orders(u)[0]

    @Before
    fun setUp() {
        d = AppDriver()
        shadowOf(d.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // A ready user starts with a balance of 5000, as the last test's unchanged-balance check
        // shows.
        u = st.createReadyUser("13800000001")
        // The location client is a process-wide singleton; give it this test's device.
        Class.forName("com.zenbeto.mango.component.location.LocationService").getDeclaredField("instance")
                .apply { isAccessible = true }.set(null, null)
        // Init runs after the reset, so the location client is set up for this test's app.
        LocationHelper.init(d.app)
    }

    @After
    fun tearDown() = d.stop()

    private fun home(): MainActivity {
        // Logs in by putting an issued token straight into the session rather than through
        // d.login.
        UserSession.setJwt(st.issueToken(u))
        val w = d.launch(WelcomeActivity::class.java, Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(d.app, WelcomeActivity::class.java))
        w.findViewById<View>(R.id.welcome_root).performClick()
        assertTrue(d.waitFor { w.isFinishing })
        val m = d.follow(w) as MainActivity
        assertTrue(d.waitFor { d.mapOverlays(m)!!.startsWith("6 bikes") })
        return m
    }

    private fun tap(a: Activity, id: Int) {
        d.waitFor(600) { false }
        a.findViewById<View>(id).performClick()
    }

    private fun dlg(id: Int) {
        d.waitFor(600) { false }
        ShadowDialog.getLatestDialog().window!!.decorView.findViewById<View>(id).performClick()
    }

    private fun sees(a: Activity, text: String) = d.waitFor { d.screenText(a).any { it.contains(text) } }

    private fun scan(m: Activity, number: String): Activity {
        tap(m, R.id.main_btn_scan)
        val s = d.follow(m)!!
        tap(s, R.id.scan_lin_enter_code)
        s.findViewById<EditText>(R.id.input_code_edt).setText(number)
        tap(s, R.id.input_code_tv_done)
        return s
    }

    /** Scans, confirms (after [onDetail]), unlocks and comes back home. */
    private fun ride(m: MainActivity, number: String, onDetail: (Activity) -> Unit = {}): Activity {
        val s = scan(m, number)
        // A known number makes the scanner finish and start the bike detail page.
        assertTrue(d.waitFor { s.isFinishing })
        val detail = d.follow(s)!!
        onDetail(detail)
        tap(detail, R.id.start)
        val lock = d.follow(detail)!!
        // Resuming home makes it reload and show the ride the unlock started.
        Instrumentation().callActivityOnResume(m)
        return lock
    }

    private fun next(a: Activity): Activity {
        // Waits until a start is pending, since the next screen opens only after a server reply.
        assertTrue(d.waitFor { shadowOf(a).peekNextStartedActivity() != null })
        return d.follow(a)!!
    }

    @Test
    fun wrongNumberRefusedCardUnpaidThenTheBikeUnlocks() {
        val m = home()
        val s = scan(m, "12345")
        // Five digits are rejected locally: the scanner stays open and starts nothing.
        assertTrue(!s.isFinishing && shadowOf(s).peekNextStartedActivity() == null)
        s.findViewById<EditText>(R.id.input_code_edt).setText("123456789")
        tap(s, R.id.input_code_tv_done)
        // Nine digits pass the local check but match no bike, so the not-found message shows.
        assertTrue(sees(s, "未找到编号为123456789的车辆，请核对后重试"))
        val lock = ride(m, "100000001") {
            tap(it, R.id.rl_chartered_bike)
            tap(it, R.id.start)
            // No payment result is armed, so paying for the chartered ticket fails. Neither a paid
            // ticket nor a riding order may exist before the test switches to a plain ride.
            dlg(R.id.card_recharge)
            assertTrue(d.waitFor { ShadowToast.getTextOfLatestToast() == "支付失败" })
            assertTrue(st.tickets().none { it.paid } && st.ridingOrder(u) == null)
            tap(it, R.id.rl_ride_bike)
        }
        assertTrue(d.waitFor { lock.findViewById<View>(R.id.ll_double).isShown })
        assertTrue(sees(m, "骑行中：100000001"))
    }

    @Test
    fun lockUnlockRideIntoAParkFinishPayAndRate() {
        val m = home()
        ride(m, "100000001")
        tap(m, R.id.main_btn_ride_lock)
        dlg(R.id.lock_bike)
        assertTrue(d.waitFor { order.isLocked })
        tap(m, R.id.main_btn_ride_lock)
        assertTrue(sees(m, "开锁成功，开始计费"))
        // Twenty minutes is two started 15-minute blocks at 1.5 yuan, so the ride costs 3 yuan.
        st.advanceClock(20 * 60_000L)
        val p = st.parkingLot("park-1").popPoint
        shadowOf(d.app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER)
                .apply { latitude = p[1]; longitude = p[0]; accuracy = 10f; time = System.currentTimeMillis() })
        // The simulated location is put at the park's point. Waiting for the session latitude
        // ensures the app has it before the ride ends.
        assertTrue(d.waitFor { Math.abs(UserSession.getLatitude() - p[1]) < 1e-5 })
        tap(m, R.id.main_btn_ride_finish)
        assertTrue(sees(m, "您已在停车区内"))
        dlg(R.id.btn1)
        val fin = next(m)
        // From 5000, paying 300 leaves 4700. The order must also be marked in the park with a
        // distance above 100.
        assertTrue(sees(fin, "本次支付3元") && u.balance == 4700L && order.inPark && order.distance > 100)
        assertTrue(sees(fin, "为本次骑行评分"))
        // Child 4 of the rating bar is the fifth star, stored as point 5. The first of the three
        // labels is 车况良好.
        fin.findViewById<ViewGroup>(R.id.rb).getChildAt(4).performClick()
        val grid = fin.findViewById<GridView>(R.id.scroll)
        assertTrue(d.waitFor { grid.adapter?.count == 3 })
        grid.adapter.getView(0, null, grid).findViewById<View>(R.id.evaluate_tv).performClick()
        tap(fin, R.id.commit)
        assertTrue(d.waitFor { order.point == 5 } && order.commentLabels == listOf("车况良好"))
    }

    @Test
    fun photoReturnOutsideAParkChargesDispatchAndLeavesItUnpaid() {
        // A balance of 100, one yuan, is too little for the charge that follows.
        u.balance = 100
        val m = home()
        ride(m, "100000002")
        // Forty minutes is three 15-minute blocks, 4.5 yuan. With the 5-yuan dispatch fee the
        // total is 9.5 yuan (950), and 1 − 9.5 leaves −8.5, so the order stays unpaid.
        st.advanceClock(40 * 60_000L)
        tap(m, R.id.main_btn_ride_finish)
        assertTrue(sees(m, "停车区外还车需拍照，并收取调度费5元"))
        dlg(R.id.btn2)
        dlg(R.id.upload_finish)
        assertEquals("请先拍摄车辆停放照片", ShadowToast.getTextOfLatestToast())
        dlg(R.id.upload_photo_end)
        val cam = d.follow(m)!!
        tap(cam, R.id.take_photo_button)
        // The camera page's result is handed to home with the intent home started it with.
        shadowOf(m).receiveResult(cam.intent, shadowOf(cam).resultCode, shadowOf(cam).resultIntent)
        dlg(R.id.upload_finish)
        val fin = next(m)
        assertTrue(sees(fin, "调度费：5元") && sees(fin, "还剩余额：-8.5元"))
        assertTrue(order.totalAmount == 950L && !order.paid && order.photos.size == 1)
        dlg(R.id.finish_check_lin_no)
        dlg(R.id.finish_check_bt)
        // Answering no on the check and submitting stores reasonForOutsideParkingLot 1.
        assertTrue(d.waitFor { order.reasonForOutsideParkingLot == 1 })
        tap(fin, R.id.question_have)
        val q = next(fin)
        val reasons = q.findViewById<RecyclerView>(R.id.extra_pay_list)
        assertTrue(d.waitFor { reasons.childCount == 3 })
        reasons.getChildAt(1).findViewById<View>(R.id.item_extra_pay_root).performClick()
        tap(q, R.id.extra_pay_btn_2)
        // Picking the second of three reasons and submitting files one work order for this order,
        // with type 6.
        assertTrue(d.waitFor { q.isFinishing } && st.workOrdersOf(u).single().run { orderId == order.id && type == 6 })
        fin.onBackPressed()
        Instrumentation().callActivityOnResume(m)
        // After the finish page closes, home reloads and the session marks an unpaid order, which
        // then blocks a new scan.
        assertTrue(d.waitFor { UserSession.hasUnpaidOrder })
        tap(m, R.id.main_btn_scan)
        assertTrue(sees(m, "您有未支付的行程，请先支付"))
        dlg(R.id.btn2)
        // Paying from the prompt fails for the 8.5-yuan shortfall, and the balance stays at 100.
        assertTrue(d.waitFor { ShadowToast.getTextOfLatestToast() == "余额不足，请先充值8.5元" } && u.balance == 100L)
    }

    @Test
    fun bikeThatDoesNotStartIsRetriedThenEndedAsBad() {
        // With the bike offline, the unlock fails and home offers a retry, which fails too.
        st.stock("stock-2").online = false
        val m = home()
        assertTrue(sees(ride(m, "100000002"), "车辆启动失败，请在首页重试"))
        assertTrue(sees(m, "车辆未启动，请点击重新启动"))
        tap(m, R.id.main_btn_ride_retry)
        assertTrue(sees(m, "车辆启动失败，请稍后重试"))
        dlg(R.id.layout_fragment_opening_retry_result_bad_lin_finish_normal)
        dlg(R.id.finish_check_lin_no)
        dlg(R.id.finish_check_bt)
        // Ending as bad stores isBad, charges nothing and leaves the balance at 5000.
        assertTrue(d.waitFor { order.isBad } && order.totalAmount == 0L && u.balance == 5000L)
    }
}
