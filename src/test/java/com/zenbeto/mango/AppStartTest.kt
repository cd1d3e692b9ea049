package com.zenbeto.mango

import android.content.Intent
import android.view.View
import com.zenbeto.mango.activity.index.AdActivity
import com.zenbeto.mango.activity.index.WelcomeActivity
import com.zenbeto.mango.activity.rent.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start: launcher intent → WelcomeActivity → (AdActivity) → MainActivity, against the
 * stand-in server. Run alone it is also the README's start command (it prints each screen and
 * saves a PNG of the last one).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        driver = AppDriver()
    }

    @After
    fun tearDown() = driver.stop()

    /** Launches from the launcher intent, taps the splash (debug builds load the config on a tap). */
    private fun launchWelcome(): WelcomeActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(driver.app, WelcomeActivity::class.java)
        val welcome = driver.launch(WelcomeActivity::class.java, intent)
        driver.printScreen(welcome)
        welcome.findViewById<View>(R.id.welcome_root).performClick()
        return welcome
    }

    private fun markersOf(main: MainActivity): Int =
            driver.mapOverlays(main)!!.substringBefore(" bikes").toInt()

    @Test
    fun startShowsServerBikesOnTheMap() {
        val welcome = launchWelcome()
        assertTrue(driver.waitFor { welcome.isFinishing })
        val main = driver.follow(welcome) as MainActivity
        val nearby = driver.server.state().stocks().size
        assertTrue("bikes drawn", driver.waitFor { markersOf(main) == nearby })
        driver.printScreen(main)
        driver.savePng(main, File(System.getProperty("start.png", "target/start.png")))
        assertEquals(nearby, markersOf(main))
    }

    @Test
    fun splashWithAdGoesThroughAdActivity() {
        driver.server.state().setAd(0, "", "", 0, "开屏", "", 3000)
        val welcome = launchWelcome()
        assertTrue(driver.waitFor { welcome.isFinishing })
        val ad = driver.follow(welcome)
        assertTrue(ad is AdActivity)
        // No ad is ever served by the ad SDK stand-in, so the page goes on to the home screen.
        assertTrue(driver.waitFor { ad!!.isFinishing })
        assertTrue(driver.follow(ad!!) is MainActivity)
    }

    @Test
    fun configErrorOffersRetry() {
        driver.server.state().setFailAdConfig(true)
        val welcome = launchWelcome()
        assertTrue(driver.waitFor { driver.screenText(welcome).contains("重试") })
        assertTrue(driver.screenText(welcome).contains("服务器忙，请稍后再试"))
        driver.server.state().setFailAdConfig(false)
    }
}
