/*
 * Exercises the help centre, work orders, reports, support chat and credit appeal by tapping
 * through real screens, then reads the newest work order or credit record back from the server
 * state. Each test starts from home() and usually reaches the help centre through helpCentre(). It
 * opens entries by their visible text with open(), which taps and follows the started activity.
 * Photos and bike numbers come in through pickPhoto() and scan(), which answer the
 * activity-for-result the screen has just started, so each must come right after the click that
 * starts it. The Place shadow gives the geocoder a street address for the pile-up report.
 */
package com.zenbeto.mango

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zenbeto.mango.activity.help.OrderProblemListActivity
import com.zenbeto.mango.activity.help.WorkOrderScanActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.io.File
import java.net.URL

/** Customer service, work orders, reports and the credit appeal, from the home screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [HelpJobsTest.Place::class])
class HelpJobsTest {
    private lateinit var d: AppDriver
    /**
     * These are getters, so each use sees the current server state. newest is the first entry of
     * the user's work orders, which the tests read as the one just filed.
     */
    private val st get() = d.server.state()
    private val user get() = st.userByTel("13800000009")
    private val newest get() = st.workOrdersOf(user)[0]

    @Before
    fun setUp() {
        d = AppDriver()
        d.login("13800000009")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(d.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    }

    @After
    fun tearDown() = d.stop()

    /**
     * Clicking the welcome root finishes that screen, and the activity it started is the home
     * screen.
     */
    private fun home() = d.launch(com.zenbeto.mango.activity.index.WelcomeActivity::class.java).let { w ->
        w.findViewById<View>(R.id.welcome_root).performClick()
        d.waitFor { w.isFinishing }
        d.follow(w)!!
    }

    /**
     * Follows the activity a started, then pauses 1.5 s so the new screen can load. The pause is
     * waitFor with a condition that never holds.
     */
    private fun next(a: Activity) = d.follow(a)!!.also { d.waitFor(1500) { false } }
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick().also { d.waitFor(300) { false } }
    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Clicks and asserts the screen closes. The tests take that close as the sign the form was
     * filed.
     */
    private fun submit(a: Activity, id: Int) = click(a, id).also { assertTrue(d.waitFor { a.isFinishing }) }
    private fun open(a: Activity, text: String) = tap(a, text).let { next(a) }
    /** Without the server's self-help entries the help centre lists its fixed questions. */
    private fun helpCentre(selfHelp: Boolean = false) =
            home().also { if (!selfHelp) st.clearSelfHelpEntries(); click(it, R.id.main_drawer_help) }.let { next(it) }

    /**
     * Depth-first search for a shown TextView whose whole text equals text. Hidden views and
     * partial matches never count, and the first match in child order wins.
     */
    private fun find(v: View, text: String): View? = if (v.isShown && v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it), text) }.firstOrNull() }

    // as a finger does: the nearest view that listens
    private fun tap(a: Activity, text: String) {
        assertTrue(text, d.waitFor { find(a.window.decorView, text) != null })
        var v = find(a.window.decorView, text)!!
        // Climbs from the matched label to the nearest ancestor with a click listener, since rows
        // often listen on a container rather than on the text itself.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        d.waitFor(300) { false }
    }

    private fun pickPhoto(a: Activity) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // Each pick writes a fresh 640×480 JPEG, named by nanoTime so files do not clash. Its Uri
        // is returned as the OK result of the request that choosing the first dialog item just
        // started.
        val f = File(d.app.cacheDir, "${System.nanoTime()}.jpg")
        f.outputStream().use { Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    // types the numbers in the scanner a started, then hands its result back
    private fun scan(a: Activity, vararg numbers: String) {
        // Builds the scanner from the very intent the screen sent, so its result goes back to the
        // same request.
        val req = shadowOf(a).nextStartedActivityForResult.intent
        val s = Robolectric.buildActivity(WorkOrderScanActivity::class.java, Intent(req)).setup().get()
        click(s, R.id.report_scan_lin_enter_code)
        // Each number is typed and confirmed in turn. The scanner must finish after the last one,
        // and its result code and intent are passed to the waiting screen.
        numbers.forEach { type(s, R.id.report_edt_number, it); click(s, R.id.report_input_code_tv_done) }
        assertTrue(d.waitFor { s.isFinishing })
        shadowOf(a).receiveResult(req, shadowOf(s).resultCode, shadowOf(s).resultIntent)
    }

    @Test
    fun photoFeedbackIsStoredListedAndRated() {
        val c = open(helpCentre(), "余额问题")
        click(c, R.id.bike_problem_tv_submit)
        assertEquals("请输入意见和建议", toast())
        click(c, R.id.ivAddPhoto)
        pickPhoto(c)
        type(c, R.id.bike_problem_content_edt, "余额少了5元")
        submit(c, R.id.bike_problem_tv_submit)
        // The stored photo URL must serve exactly the bytes of the first upload.
        assertTrue(URL(newest.photos[0]).readBytes().contentEquals(st.uploads()[0].data))
        st.replyWorkOrder(newest.id, "已退还5元")
        // Opens history and the balance-question entry, then taps 未解决. That stores a rating,
        // confirmed by the 已评价 toast.
        tap(open(open(helpCentre(), "历史反馈"), "余额问题"), "未解决")
        assertEquals("已评价", toast())
        // Checks type, summarize, commented and commentResult together as stored on the work
        // order.
        assertEquals(listOf(18, 8, true, 0), newest.run { listOf(type, summarize, commented, commentResult) })
    }

    @Test
    fun damageReportTakesTypedBikeNumber() {
        val c = open(helpCentre(), "车辆损坏")
        click(c, R.id.bike_problem_lin_scan)
        // The work order ends up with stock-3, the bike of the second number typed.
        scan(c, "10000000", "100000003")
        click(c, R.id.bike_problem_tv_submit)
        assertEquals("请选择损坏部位", toast())
        // Picking a part and the affects-ride option clears the missing-part refusal. They are
        // stored as damagePart [1] and isAffectRide true.
        tap(c, "刹车")
        tap(c, "影响")
        submit(c, R.id.bike_problem_tv_submit)
        assertEquals(listOf(8, "stock-3", listOf(1), true), newest.run { listOf(type, stockId, damagePart, isAffectRide) })
    }

    @Test
    fun tripDoubtIsFiledAgainstThePickedTrip() {
        // Adds a finished trip on the second stock so the trip list has an entry; opening
        // 100000002 picks it.
        st.addFinishedOrder(user, st.stocks()[1], 900.0, 0.0, 8)
        submit(open(open(helpCentre(), "计费不准"), "100000002"), R.id.bike_problem_tv_submit)
        // The doubt is filed against order-1, the trip just added.
        assertEquals(listOf(1, 0, "order-1"), newest.run { listOf(type, summarize, orderId) })
    }

    @Test
    fun illegalParkingReportNeedsTheBike() {
        val r = open(helpCentre(), "上报违停")
        click(r, R.id.bike_report_tv_submit)
        assertEquals("车辆编号不能为空", toast())
        click(r, R.id.bike_report_lin_scan)
        scan(r, "100000002")
        tap(r, "人行道")
        submit(r, R.id.bike_report_tv_submit)
        assertEquals(listOf(19, 10, "stock-2", 2), newest.run { listOf(type, summarize, stockId, randomStopType) })
    }

    @Test
    fun pileUpIsReportedFromTheHomeServiceSheet() {
        val h = home().also { click(it, R.id.main_btn_service) }
        // The service sheet is a dialog, so its entry is found by text in the dialog's own window
        // and clicked directly.
        find(ShadowDialog.getLatestDialog().window!!.decorView, "车辆堆积")!!.performClick()
        val heap = next(h)
        click(heap, R.id.bike_problem_tv_submit)
        assertEquals("请拍摄至少一张照片", toast())
        click(heap, R.id.bike_problem_img1)
        pickPhoto(heap)
        submit(heap, R.id.bike_problem_tv_submit)
        // The address is the one the Place shadow's geocoder returns.
        assertEquals(14 to "东长安街1号", newest.type to newest.location!!["address"].asString)
    }

    @Test
    fun selfHelpEntriesOpenTheirPagesAndFileWhatTheySend() {
        assertTrue(open(helpCentre(true), "行程疑问") is OrderProblemListActivity)
        val c = open(helpCentre(true), "意见反馈")
        click(c, R.id.bike_problem_lin_scan)
        scan(c, "100000001")
        click(c, R.id.bike_problem_img)
        pickPhoto(c)
        type(c, R.id.bike_problem_content_edt, "车铃坏了")
        submit(c, R.id.bike_problem_tv_submit)
        // The self-help feedback page files the scanned bike, the typed text and exactly one
        // photo.
        assertEquals(listOf(0, "stock-1", "车铃坏了", 1), newest.run { listOf(type, stockId, description, photos.size) })
        val r = open(helpCentre(true), "乱停乱放")
        click(r, R.id.bike_report_lin_scan)
        scan(r, "100000002")
        tap(r, "机动车道")
        submit(r, R.id.bike_report_tv_submit)
        assertEquals(listOf(-1, "stock-2", 0), newest.run { listOf(type, stockId, randomStopType) })
    }

    @Test
    fun supportChatFromTheServiceSheetCarriesThePhone() {
        val h = home()
        // Waits until home has loaded the user's phone before the chat is opened.
        assertTrue(d.waitFor { h.findViewById<TextView>(R.id.main_tv_tel).text.toString() == "13800000009" })
        click(h, R.id.main_btn_service)
        ShadowDialog.getLatestDialog().window!!.decorView.findViewById<View>(R.id.service).performClick()
        // The started chat page's url extra must carry the phone as a phone= query parameter
        // between other parameters.
        assertTrue(shadowOf(h).nextStartedActivity.getStringExtra("url")!!.contains("&phone=13800000009&"))
    }

    @Test
    fun serverRefusesAPileUpWithoutPhoto() {
        click(open(helpCentre(), "上报积压"), R.id.bike_report_tv_submit)
        // The refusal comes back from the server, so the toast is polled rather than read at once.
        assertTrue(d.waitFor { toast() == "反馈失败，请拍摄堆积车辆照片" })
    }

    @Test
    fun creditDeductionIsAppealedAndItsPointsGivenBack() {
        // Adds a 5-point credit deduction. Credit reads 95 while the appeal is pending and 100
        // once it is upheld.
        val credit = st.addCredit(user, "违规停车", 5, 1)
        val h = home().also { click(it, R.id.main_drawer_credit) }
        val appeal = open(open(next(h), "违规停车"), "申诉")
        type(appeal, R.id.appeal_edt, "车停在停车点内")
        click(appeal, R.id.appeal_tv_submit)
        assertEquals("请提供相关截图或照片", toast())
        click(appeal, R.id.appeal_img)
        pickPhoto(appeal)
        click(appeal, R.id.appeal_img) // opening the picker again and backing out keeps the photo
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        shadowOf(appeal).receiveResult(shadowOf(appeal).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        submit(appeal, R.id.appeal_tv_submit)
        // While pending, the appeal reason is stored and the credit still reflects the deduction.
        assertEquals("车停在停车点内" to 95L, credit.appealReason to user.credit)
        st.decideAppeal(credit.id, true, "")
        assertEquals(100L, user.credit)
    }

    // Robolectric's geocoder knows no street
    @Implements(Geocoder::class)
    class Place {
        companion object {
            /**
             * isPresent is static on Geocoder, hence the companion with JvmStatic. Returning true
             * reports a geocoder as available.
             */
            @JvmStatic @Implementation fun isPresent() = true
        }

        /**
         * Any coordinates resolve to one address with only its first line set.
         */
        @Implementation
        fun getFromLocation(lat: Double, lng: Double, max: Int) = listOf(Address(null).apply { setAddressLine(0, "东长安街1号") })
    }
}
