/*
 * Checks the home map: notices, the bike card and price rules, destination search and bike
 * reservation, all against the server state. home() logs in, passes the welcome screen and waits
 * until the map overlay summary counts six bikes, so every test starts with markers placed.
 * Because the map is native, tapBike() reaches into MainActivity by reflection and calls its
 * marker listener with the chosen bike's marker. Server state set before home() shows up on first
 * load. Later changes reach the screen after a reload such as a resume.
 */
package com.zenbeto.mango

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.zenbeto.mango.activity.index.WelcomeActivity
import com.zenbeto.mango.activity.rent.DestinationActivity.HistoryEntry
import com.zenbeto.mango.activity.rent.MainActivity
import com.zenbeto.mango.app.bean.WqPolygon
import com.zenbeto.mango.component.location.MapOverlayManager
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.util.SharedPrefListCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.Stock

/** Issue 4: the home map, destination search and reservation. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RideHomeTest {
    private lateinit var d: AppDriver
    private val st get() = d.server.state()

    @Before
    fun setUp() { d = AppDriver() }

    @After
    fun tearDown() = d.stop()

    private fun home(): MainActivity {
        d.login("13800000001")
        val w = d.launch(WelcomeActivity::class.java, Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(d.app, WelcomeActivity::class.java))
        w.findViewById<View>(R.id.welcome_root).performClick()
        assertTrue(d.waitFor { w.isFinishing })
        val m = d.follow(w) as MainActivity
        // Six bikes on the map means the stock list has loaded and markers exist for tapBike.
        assertTrue(d.waitFor { d.mapOverlays(m)!!.startsWith("6 bikes") })
        return m
    }

    /** The map is native: a tap on a bike goes to the listener the home screen gave it. */
    private fun tapBike(m: MainActivity, id: String) {
        // The overlay manager is found by field type and the listener by field name. The marker
        // passed is the one whose extraMsg stockId equals id.
        val om = MainActivity::class.java.declaredFields.first { it.type == MapOverlayManager::class.java }
                .apply { isAccessible = true }.get(m) as MapOverlayManager
        val l = MainActivity::class.java.getDeclaredField("markerClickListener").apply { isAccessible = true }
        (l.get(m) as AMap.OnMarkerClickListener).onMarkerClick(om.markerList.first { it.extraMsg?.get("stockId") == id }.marker)
    }

    private fun tap(a: Activity, id: Int) {
        // A 600 ms pause before each click lets earlier requests settle.
        d.waitFor(600) { false }
        a.findViewById<View>(id).performClick()
    }

    /**
     * Polls until some piece of the screen's text contains text, and returns the outcome for the
     * caller to assert.
     */
    private fun sees(a: Activity, text: String) = d.waitFor { d.screenText(a).any { it.contains(text) } }

    @Test
    fun homeShowsNoticeBikeCardAndPriceRules() {
        // The notice is set on the first region before the app loads, so the home screen shows it
        // on start.
        st.regions()[0].apply { noticeId = "n1"; noticeTitle = "停运通知"; noticeLines.add("明日8点前暂停运营") }
        val m = home()
        assertTrue(sees(m, "停运通知"))
        tapBike(m, "stock-1")
        assertTrue(sees(m, "车辆编号：100000001"))
        assertTrue(sees(m, "每15分钟1.5元，最低消费2元"))
        tap(m, R.id.main_tv_stock_rules)
        assertTrue(sees(m, "不足15分钟按15分钟计算"))
    }

    @Test
    fun destinationShowsParkingNearItAndOutsideTheRegionIsRefused() {
        // popPoint is read as longitude then latitude, which is why LatLng takes p[1] before p[0].
        // The prohibited area sits 0.002 east of the park's point.
        val p = st.parkingLot("park-1").popPoint
        st.addProhibitedArea(p[0] + 0.002, p[1], 30.0)
        // History is saved before launch so the destination page lists it. Row 0 is at the park;
        // row 1 is 0.2 degrees north and outside the service region.
        SharedPrefListCache.saveList("sp_history", arrayListOf(HistoryEntry("公司", "东城区", LatLng(p[1], p[0])),
                HistoryEntry("机场", "顺义区", LatLng(p[1] + 0.2, p[0]))))
        val m = home()
        fun pick(i: Int): Activity {
            tap(m, R.id.main_btn_destination)
            val dest = d.follow(m)!!
            d.waitFor(500) { false }
            dest.findViewById<RecyclerView>(R.id.recycle).getChildAt(i).findViewById<View>(R.id.item_root).performClick()
            return d.follow(dest)!!
        }
        val near = pick(0)
        assertTrue(sees(near, "请在停车区（P点）还车"))
        // getPolygons is private, so it is called by reflection. The prohibited area must appear
        // exactly once as a cant-ride polyline.
        val drawn = near.javaClass.getDeclaredMethod("getPolygons").apply { isAccessible = true }.invoke(near) as List<WqPolygon>
        assertEquals(1, drawn.count { it.type == "polyline_cant_ride" })
        assertTrue(sees(pick(1), "目的地超出服务范围"))
    }

    @Test
    fun reserveRingNavigateAndCancel() {
        val m = home()
        tapBike(m, "stock-2")
        tap(m, R.id.main_btn_reserve)
        assertTrue(sees(m, "已预约：100000002"))
        // The server marks the stock reserved, and each ring request raises its rings count.
        assertEquals(Stock.RESERVED, st.stock("stock-2").state)
        tap(m, R.id.main_btn_ring)
        assertTrue(d.waitFor { st.stock("stock-2").rings == 1 })
        tap(m, R.id.main_btn_reservation_navigate)
        assertEquals("已复制链接，打开浏览器查看", ShadowToast.getTextOfLatestToast())
        tap(m, R.id.main_btn_cancel_reservation)
        d.waitFor(600) { false }
        ShadowDialog.getLatestDialog().window!!.decorView.findViewById<View>(R.id.btn2).performClick()
        assertTrue(d.waitFor { st.stock("stock-2").isAvailable() })
        // The cancel confirmation is btn2 of the latest dialog. Afterwards the stock is free
        // again, and the reservation records cancelType 2.
        assertEquals(2, st.reservations()[0].cancelType)
        assertTrue(d.waitFor { !m.findViewById<View>(R.id.main_panel_reservation).isShown })
    }

    @Test
    fun takenBikeIsRefusedAndTheHoldEndsOnTheServerClock() {
        val m = home()
        tapBike(m, "stock-3")
        assertTrue(sees(m, "车辆编号：100000003"))
        // Another user reserves stock-3 after its card is shown, so the server refuses the app's
        // reserve request.
        st.reserve(st.createReadyUser("13800000002"), st.stock("stock-3"))
        tap(m, R.id.main_btn_reserve)
        assertTrue(d.waitFor { ShadowToast.getTextOfLatestToast() == "该车辆已被预约或正在使用" })
        tapBike(m, "stock-1")
        assertTrue(sees(m, "车辆编号：100000001"))
        tap(m, R.id.main_btn_reserve)
        assertTrue(sees(m, "保留时间 1"))
        // Moves the server clock 16 minutes ahead. Resuming the home screen makes it reload, and
        // the hold must then be gone and stock-1 available.
        st.advanceClock(16 * 60_000L)
        Instrumentation().callActivityOnResume(m)
        assertTrue(d.waitFor { !m.findViewById<View>(R.id.main_panel_reservation).isShown })
        assertTrue(st.stock("stock-1").isAvailable())
    }
}
