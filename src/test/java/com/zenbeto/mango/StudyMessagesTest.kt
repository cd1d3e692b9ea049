/*
 * Robolectric tests that drive the app from its welcome page into the study centre, the video
 * player, the push-fed message centre and the photo viewers, against the driver's server state,
 * which each test fills first. The helpers carry the shared flow: start passes the welcome page,
 * tap clicks past the debounce and returns the page it led to, shows polls the screen text, and
 * video builds the player page from a deep link. Tests check what the server recorded as well as
 * what the screen shows, and tearDown stops the driver after every test.
 */
package com.zenbeto.mango

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import cn.jpush.android.api.JPushInterface
import com.pelmebex.video.VideoPlayerManager
import com.zenbeto.mango.activity.index.WelcomeActivity
import com.zenbeto.mango.activity.study.VideoActivity
import com.zenbeto.mango.app.bean.WqMarker
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.service.cache.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Issue 12: study centre, video page, push and message centre, photo viewers. */
@RunWith(RobolectricTestRunner::class)
class StudyMessagesTest {
    private val driver = AppDriver()
    /**
     * Read once when the test object is built; tests add videos, training bases and users to it
     * before any page loads them.
     */
    private val state = driver.server.state()

    @After
    fun tearDown() = driver.stop()

    /**
     * Taps the welcome root, waits for the welcome page to finish, then returns the page it handed
     * over to, after a second of main-looper time for that page's first loads.
     */
    private fun start(): Activity {
        val welcome = driver.launch(WelcomeActivity::class.java)
        welcome.findViewById<View>(R.id.welcome_root).performClick()
        assertTrue(driver.waitFor { welcome.isFinishing })
        return driver.follow(welcome)!!.also {
            idle(1000)
            UserSession.cityName = "北京市" // the city a fix carries (no geocoder here)
        }
    }

    /** Taps the view or a list's row, past the click debounce. */
    private fun tap(a: Activity, id: Int, index: Int = 0): Activity {
        idle(1000)
        val v = a.findViewById<View>(id)
        (if (v is ViewGroup) v.apply { measure(0, 0); layout(0, 0, 1080, 1920) }.getChildAt(index) else v).performClick()
        return driver.follow(a)!!
    }

    /**
     * Advances Robolectric's paused main looper by ms, running every post that falls due in that
     * span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun shows(a: Activity, text: String) = driver.waitFor { driver.screenText(a).contains(text) }

    /**
     * Opens the video page straight from its deep link with src fixed and the test's query
     * appended; setup takes it through create, start and resume, and the controller is returned so
     * tests can drive later lifecycle steps.
     */
    private fun video(query: String) = Robolectric.buildActivity(VideoActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("zenbetomango://page/VideoActivity?src=v.mp4&$query"))).setup()

    /** The player (a device) plays the video to its end. */
    private fun playToEnd(page: Activity) {
        page.findViewById<View>(R.id.video_btn_play).performClick()
        // Nothing really plays in the test, so the completion listener the page set on its
        // VideoView is called by hand, as if the video had reached its end.
        shadowOf(page.findViewById<VideoView>(R.id.video_view)).onCompletionListener.onCompletion(null)
    }

    @Test
    fun watchedVideoIsRecordedAndStationsOpenOnTheMap() {
        val v = state.addVideo("文明骑行", "", "8M", "a.mp4", 1)
        state.addVideo("安全驾驶", "", "6M", "b.mp4", 5)
        state.addTrainingBase("北京", "西单培训点", "西单北大街", 116.37, 39.91, "")
        driver.login("13800000001")
        val study = tap(start(), R.id.main_drawer_study)
        assertTrue(shows(study, "西单培训点"))
        // The text right after the online-study heading is the video added with 5, so it is listed
        // ahead of the one added with 1, which row index 1 then opens as v.
        assertEquals("安全驾驶", driver.screenText(study).dropWhile { it != "在线学习" }[1])
        val page = tap(study, R.id.study_list, 1)
        playToEnd(page)
        assertTrue(shows(page, "已学习"))
        // The server must hold a study record for this user and v's id, not only the label on the
        // page.
        assertTrue(state.hasStudied(state.userByTel("13800000001"), v.id))

        val map = tap(study, R.id.study_center_lin_station)
        // The map page keeps its markers in a private field, read here by reflection; the single
        // training base must give a single marker whose extra data carries its name.
        val markers = map.javaClass.getDeclaredField("markers").apply { isAccessible = true }.get(map)
        assertEquals("西单培训点", (markers as List<WqMarker>).single().extraMsg!!["name"])
    }

    @Test
    fun pushIsListedInTheMessageCentre() {
        val main = start()
        // The registration id the push library reports must already be copied into the session
        // once the main page is up.
        assertEquals(JPushInterface.getRegistrationID(main), UserSession.registrationId)
        assertTrue(shows(tap(main, R.id.main_drawer_message), "抱歉，暂无消息"))
        // Afterwards the list row shows the content item's key, the detail shows the region, the
        // day part of the target url and the title, and the take-photo button passes the target
        // text on as workOrderId.
        JPushInterface.deliverMessage(main, """{"region":"工单已处理","title":"您的工单已处理完毕",
            "target":{"url":"2024-05-01T08:30:00.000Z","text":"wo-1"},"content":{"item":{"key":"查看"}}}""")
        val list = tap(main, R.id.main_drawer_message)
        assertTrue(shows(list, "查看  》"))
        val detail = tap(list, R.id.information_list)
        assertTrue(listOf("工单已处理", "2024-05-01", "您的工单已处理完毕").all { shows(detail, it) })
        assertEquals("wo-1", tap(detail, R.id.message_takepic).intent.getStringExtra("workOrderId"))
    }

    @Test
    fun photoViewersShowTheRoutesImages() {
        val main = start()
        main.openPage("PhotoViewerActivity?title=头像&url=a.png")
        assertTrue(shows(driver.follow(main)!!, "头像"))
        // The urls parameter is a JSON array; its two entries become the pager's two pages.
        main.openPage("PhotosViewerActivity?urls=[\"a.png\",\"b.png\"]")
        val photos = driver.follow(main)!!
        assertEquals(2, photos.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
        assertTrue(shows(photos, "图片"))
    }

    @Test
    fun videoWithoutIdIsNotRecorded() {
        driver.login("13800000002")
        // An empty id still plays, but the study record is refused with a toast and the label
        // stays unstudied.
        val page = video("id=").get()
        playToEnd(page)
        assertTrue(driver.waitFor { ShadowToast.getTextOfLatestToast() == "学习记录提交失败，未观看视频" })
        assertTrue(shows(page, "未学习"))
    }

    @Test
    fun homePausesPlaybackAndBackLeavesFullScreenFirst() {
        val c = video("id=video-1")
        val page = c.get()
        val player = page.findViewById<VideoView>(R.id.video_view)
        page.findViewById<View>(R.id.video_btn_play).performClick()
        // Sends the close-system-dialogs broadcast with the homekey reason, as a Home press does;
        // idle(0) then runs the queued delivery before the page is paused and stopped.
        driver.app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"))
        idle(0)
        c.pause().stop()
        assertFalse(player.isPlaying)
        // Coming back through restart and resume must start the video again.
        c.restart().resume()
        assertTrue(player.isPlaying)
        page.findViewById<View>(R.id.video_btn_full).performClick()
        // In full screen the first Back only leaves full screen: the page must not finish and the
        // player manager must report full screen off.
        page.onBackPressed()
        assertFalse(page.isFinishing || VideoPlayerManager.getInstance().isFullScreen)
        c.pause().stop()
        assertFalse(player.isPlaying)
        assertTrue(page.findViewById<View>(R.id.video_btn_play).isShown)
    }
}
