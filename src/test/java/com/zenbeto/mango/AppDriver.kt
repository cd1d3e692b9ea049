package com.zenbeto.mango

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelmebex.app.AppConstants
import com.zenbeto.mango.component.location.MapOverlayManager
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.BaseApp
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.RetrofitClient
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.MangoServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Drives the app the way a user does: the stand-in server on this machine, a location fix, the
 * launcher intent, and each activity the app starts in turn.
 */
class AppDriver(val lat: Double = 39.909, val lng: Double = 116.397) {
    val server: MangoServer = MangoServer.start(MangoServer.OLD_PORT, MangoServer.V4_PORT)
    val app: BaseApp get() = RuntimeEnvironment.getApplication() as BaseApp

    init {
        server.state().seed(lat, lng, "北京市")
        // The manual-IP environment, stored as the IP dialog and server chooser store it.
        UserSession.putPrefString(AppConfig.runtimeSpFile, AppConfig.inputIpValueKey, MangoServer.HOST)
        BaseApp.switchServer(AppConfig.inputIpSpFile)
        // A returning user: the first-run map legend has been seen.
        UserSession.isTipShown = true
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = 10f
            time = System.currentTimeMillis()
        })
    }

    /** Lets the app's calls in flight end while the server still answers, so no answer reaches the next test. */
    fun stop() {
        val calls = (RetrofitClient.getRetrofit().callFactory() as OkHttpClient).dispatcher()
        waitFor(5000) { calls.runningCallsCount() == 0 }
        if (System.getProperty("print.screens") != null) {
            opened.forEach { printScreen(it) }
            ShadowToast.getTextOfLatestToast()?.let { println("  [toast] $it") }
        }
        server.stop()
    }

    /** Logs the given user in directly, with a token from the server. */
    fun login(tel: String): String {
        val token = server.state().issueToken(server.state().createReadyUser(tel))
        UserSession.setJwt(token)
        return token
    }

    /** The screens this run opened; with -Dprint.screens they are printed as they end. */
    private val opened = ArrayList<Activity>()

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
            Robolectric.buildActivity(cls, intent).setup().get().also { opened.add(it) }

    /** Starts the activity that [from] started last, or null when it started none. */
    fun follow(from: Activity): Activity? {
        val next = shadowOf(from).nextStartedActivity ?: return null
        val resolved = app.packageManager.resolveActivity(next, 0) ?: return null
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(resolved.activityInfo.name) as Class<Activity>
        return Robolectric.buildActivity(cls, next).setup().get().also { opened.add(it) }
    }

    /**
     * Runs the main looper, moving its clock on 100 ms a step, until [done] holds; network answers
     * arrive on other threads in real time.
     */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The text a user sees: every shown TextView of the activity, then of the latest dialog. */
    fun screenText(activity: Activity): List<String> {
        val texts = ArrayList<String>()
        collect(activity.window.decorView, texts)
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) collect(dialog.window!!.decorView, texts)
        return texts
    }

    private fun collect(view: View, texts: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }

    fun printScreen(activity: Activity) {
        println("=== " + activity.javaClass.simpleName + " ===")
        screenText(activity).forEach { println("  " + it) }
        mapOverlays(activity)?.let { println("  [map] " + it) }
    }

    /**
     * What the home map shows; the map renderer is native and draws nothing here, so its overlays
     * are listed instead.
     */
    fun mapOverlays(activity: Activity): String? {
        val field = activity.javaClass.declaredFields.firstOrNull { it.type == MapOverlayManager::class.java } ?: return null
        field.isAccessible = true
        val manager = field.get(activity) as MapOverlayManager
        val bikes = manager.markerList.filter { it.type == AppConstants.markerNearStockKey }
        return "${bikes.size} bikes " + bikes.map { it.marker?.position?.let { p -> "(%.5f,%.5f)".format(p.latitude, p.longitude) } } +
                ", ${manager.polygonList.count { it.type == AppConstants.polygonNearParkKey }} parking areas"
    }

    fun savePng(activity: Activity, file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved " + file.absolutePath)
    }
}
