/*
 * Robolectric tests for trip history, trip detail, cost, sharing and invoice requests, each run as
 * one logged-in user whose finished trips are seeded in the driver's server state. The helpers
 * form a chain: ride adds a finished trip, fromDrawer or detail opens a page, rows reads its
 * RecyclerView, tap finds a button by its text, and submit fills in and confirms the invoice form.
 * Assertions compare screen text and started intents with the amounts on the seeded orders, then
 * read the server state to see what was stored.
 */
package com.zenbeto.mango

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.*
import android.widget.*
import com.amap.api.maps.model.Marker
import com.pelmebex.app.formatYuan
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.zenbeto.mango.activity.order.*
import com.zenbeto.mango.activity.rent.MainActivity
import com.zenbeto.mango.core.wegdit.smartrefresh.SmartRefreshLayout
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TripReceiptTest {
    private lateinit var d: AppDriver
    /**
     * A getter, so each read reaches the server state of the driver made in setUp for the current
     * test.
     */
    private val st get() = d.server.state()
    private val u get() = st.userByTel("13800000008")

    @Before fun setUp() {
        d = AppDriver()
        d.login("13800000008")
        d.waitFor(1200) { false } // debounced buttons ignore taps in the clock's first 500 ms
    }

    @After fun tearDown() = d.stop()

    /**
     * Adds a finished trip of min minutes for the test user on stock-1, always with the same two
     * numeric arguments; tests read its id, amount and path back from the returned order.
     */
    private fun ride(min: Int) = st.addFinishedOrder(u, st.stock("stock-1"), 300.0, 200.0, min)
    private fun shows(a: Activity, s: String) = d.waitFor { d.screenText(a).any { s in it } }
    private fun toast(s: String) = d.waitFor { ShadowToast.getTextOfLatestToast() == s }
    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.order_list)
    /**
     * Searches the view tree depth first and clicks the first TextView whose text is exactly s;
     * because any stops at the first true, a match whose click returns false lets the search go
     * on, and a result of false means nothing was clicked.
     */
    private fun tap(v: View, s: String): Boolean = if (v is TextView && v.text.toString() == s) v.performClick()
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).any { tap(g.getChildAt(it), s) } } ?: false
    private fun fromDrawer(id: Int): Activity {
        // Opens the home page afresh, taps the drawer entry and returns the page that tap started.
        val main = d.launch(MainActivity::class.java)
        main.findViewById<View>(id).performClick()
        return d.follow(main)!!
    }
    private fun detail(id: String) = d.launch(OrderDetailActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("zenbetomango://page/OrderDetailActivity?orderId=$id")))
    private fun submit(form: Activity, title: String) {
        form.findViewById<EditText>(R.id.et_receipt_title).setText(title)
        form.findViewById<EditText>(R.id.et_taxnumber).setText("9111")
        form.findViewById<EditText>(R.id.et_email).setText("a@b.cn")
        form.findViewById<View>(R.id.main_btn_finish_order).performClick()
        // Accepts the latest dialog, the one the finish button opened.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
    }

    @Test fun tripHistoryDetailAndCost() {
        ride(12)
        val o = ride(3)
        u.balance = 0
        val list = fromDrawer(R.id.main_drawer_orders)
        // Both trips must be rows, and the newer one's 3 minutes must appear after the distance
        // unit.
        assertTrue(d.waitFor { rows(list).childCount == 2 } && shows(list, "公里 · 3分钟"))
        rows(list).getChildAt(0).performClick()
        val det = d.follow(list)!!
        assertTrue(shows(det, o.stockNo))
        val end = det.javaClass.getDeclaredField("endMarker").apply { isAccessible = true }.get(det) as Marker
        // The second coordinate of the last path point is compared with the end marker's latitude,
        // to within 1e-6.
        assertEquals(o.path.last()[1], end.position.latitude, 1e-6)
        det.findViewById<View>(R.id.order_detail_rel_money_container).performClick()
        val cost = d.follow(det)!!
        assertTrue(shows(cost, "小计：${formatYuan(o.totalAmount.toString())} 元"))
        // an empty balance falls short by the whole trip, which the recharge offer asks for
        cost.findViewById<View>(R.id.surplus_have).performClick()
        // The recharge page is reached through a data uri whose money parameter carries the
        // amount; with the balance at 0 it equals the trip's total.
        assertEquals(o.totalAmount.toString(), shadowOf(cost).nextStartedActivity.data!!.getQueryParameter("money"))
    }

    @Test fun shareTripRecordsChannel() {
        val o = ride(5)
        val det = detail(o.id)
        assertTrue(shows(det, o.stockNo) && tap(det.window.decorView, "分享"))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.share_dialog_lin_3).performClick()
        assertTrue(toast("分享成功"))
        assertEquals(SHARE_MEDIA.QQ, ShareAction.shared().last().platform)
        assertEquals(listOf(2), o.shares)
    }

    @Test fun receiptFromTripsToHistory() {
        val sum = ride(12).totalAmount + ride(3).totalAmount
        val list = fromDrawer(R.id.main_drawer_receipt)
        assertTrue(d.waitFor { rows(list).childCount == 2 })
        // a check made before a pull-to-refresh does not stay with the row that now holds a newer trip
        rows(list).getChildAt(0).performClick()
        ride(5)
        list.findViewById<SmartRefreshLayout>(R.id.order_refresh).autoRefresh(0)
        assertTrue(d.waitFor { rows(list).childCount == 3 })
        (1..2).forEach { rows(list).getChildAt(it).performClick() }
        list.findViewById<View>(R.id.btn_next).performClick()
        val form = d.follow(list)!!
        // The form receives the chosen total as an Int extra, compared here as a Long.
        assertEquals(sum, form.intent.getIntExtra("data", 0).toLong())
        submit(form, "示例公司")
        assertTrue(d.waitFor { form.isFinishing } && d.follow(form) is WriteReceiptFinishActivity)
        // The server must hold exactly one invoice for the user, for the same total.
        assertEquals(sum, st.invoices(u).single().amount)
        val again = d.launch(WriteReceiptActivity::class.java)
        // After one invoice the count reads 1; with two already made this month it reads 0, as the
        // last test checks.
        assertTrue(shows(again, "1开票次数"))
        again.findViewById<View>(R.layout.titleview_tv_right).performClick()
        assertTrue(shows(d.follow(again)!!, formatYuan(sum.toString())))
    }

    @Test fun emptyTitleIsRefused() {
        val o = ride(4)
        val form = d.launch(WriteReceiptDetailActivity::class.java, Intent(d.app, WriteReceiptDetailActivity::class.java)
                .putExtra("data", o.totalAmount.toInt()).putStringArrayListExtra("list", arrayListOf(o.id)))
        submit(form, "")
        assertTrue(toast("开发票失败，请填写发票抬头"))
        // A refused title must leave no invoice on the server and keep the form open.
        assertTrue(st.invoices(u).isEmpty() && !form.isFinishing)
    }

    @Test fun tripListPagesTwentyAtATime() {
        repeat(21) { ride(2) }
        val list = d.launch(OrderListActivity::class.java)
        // The first load holds 20 of the 21 trips; a childCount above 0 makes sure rows are laid
        // out before scrolling.
        assertTrue(d.waitFor { rows(list).adapter!!.itemCount == 20 && rows(list).childCount > 0 })
        // Scrolling far past the end asks for the next page, which brings in the twenty-first
        // trip.
        rows(list).scrollBy(0, 100_000)
        assertTrue(d.waitFor { rows(list).adapter!!.itemCount == 21 })
    }

    @Test fun anotherUsersTripIsNotShown() {
        val o = st.addFinishedOrder(st.createReadyUser("13900000008"), st.stock("stock-2"), 100.0, 0.0, 6)
        // The trip belongs to another user, so the detail page must show the not-found error
        // instead of the trip.
        assertTrue(shows(detail(o.id), "获取行程信息失败，订单不存在"))
    }

    @Test fun noInvoicesLeftThisMonthBlocksNext() {
        // Two invoices already made leave a count of zero, so the next button must start nothing
        // even with a trip checked.
        repeat(2) { st.createInvoice(u, listOf(ride(3))) }
        ride(3)
        val list = d.launch(WriteReceiptActivity::class.java)
        assertTrue(d.waitFor { rows(list).childCount == 1 } && shows(list, "0开票次数"))
        rows(list).getChildAt(0).performClick()
        list.findViewById<View>(R.id.btn_next).performClick()
        assertNull(shadowOf(list).nextStartedActivity)
    }
}
