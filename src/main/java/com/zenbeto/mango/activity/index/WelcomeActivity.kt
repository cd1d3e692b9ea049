/*
 * Splash screen that asks for runtime permissions and then waits for two independent results: a
 * config download via ConfigRepository and a location fix via LocationHelper. Both callbacks
 * report through message codes that onMessage switches on: 0 and 10 set the readiness flags, while
 * 1 and 11 show retry dialogs. tryNavigate waits until both flags are set, tops the splash up to
 * AppConfig.splashDuration, and then picks AdActivity or MainActivity from the cached ad config.
 * Debug builds hold config loading back until the tester taps the screen, so a server or IP can be
 * chosen first.
 */
package com.zenbeto.mango.activity.index

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.View
import com.amap.api.location.AMapLocation
import com.autonavi.amap.mapcore.FileUtil
import com.pelmebex.dialog.DialogHelper
import com.umeng.analytics.MobclickAgent
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.component.location.LocationCallback
import com.zenbeto.mango.component.location.LocationHelper
import com.zenbeto.mango.component.service.MangoOrderService
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.BaseApp
import com.zenbeto.mango.core.app.ifBlank
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryQuietly
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.util.DebugLog
import com.zenbeto.mango.page.IPDialog
import com.zenbeto.mango.page.WqDialog
import com.zenbeto.mango.service.network.bean.AdConfigBean
import com.zenbeto.mango.service.network.impl.AccountSession
import com.zenbeto.mango.service.network.impl.ConfigRepository
import com.zenbeto.mango.util.PermissionUtil
import com.zenbeto.mango.util.bitmap.BitmapCallback
import com.zenbeto.mango.util.bitmap.BitmapSaveTask
import kotlinx.android.synthetic.main.activity_welcome.*
import org.jetbrains.anko.startActivity
import java.io.File

class WelcomeActivity : WqUmengActivity() {

    /**
     * Set only by message 0, after fetchExtraPayList finishes; tryNavigate needs it together with
     * locationReady.
     */
    private var configLoaded: Boolean = false
    /**
     * Set only by message 10, which the location listener sends for a fix with errorCode 0.
     */
    private var locationReady: Boolean = false
    /**
     * Stamped when permissions are granted; tryNavigate subtracts it from the current time to
     * shorten the remaining splash delay.
     */
    private var startTime: Long = 0L
    /**
     * Guards tryNavigate so navigation is posted once, even when retries or onResume deliver
     * message 0 or 10 again.
     */
    private var navigationPosted: Boolean = false

    /**
     * Cached by getLocationListener so the same instance is registered with LocationHelper.
     */
    private var locationListener: LocationCallback? = null
    private var loadThread: Thread? = null

    /**
     * The handler wraps this activity through ActivityHandler.
     */
    override fun createHandler(): Handler? = createActivityHelper()

    protected fun createActivityHelper(): ActivityHandler<WelcomeActivity> {
        return ActivityHandler(this)
    }

    /**
     * Returning null gives the splash no title view.
     */
    override fun createTitleView(): Any? {
            return null
        }

    override fun getLayoutId(): Int = R.layout.activity_welcome

    /**
     * Codes 0 and 10 come from loadConfig and the location listener on success; 1 and 11 are their
     * failure counterparts.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                configLoaded = true
                tryNavigate()
            }
            10 -> {
                locationReady = true
                tryNavigate()
            }
            1 -> {
                // Config failure: shows the server reason, or a default text when it is blank.
                // Retry calls loadConfig again, Exit finishes, and the dialog cannot be dismissed
                // any other way.
                WqDialog(this)
                        .setTitle("提示")
                        .setMessage(msg.data.getString("msg").ifBlank("配置信息同步失败，请重试"))
                        .setNegativeButton("退出", View.OnClickListener { finish() })
                        .setPositiveButton("重试", View.OnClickListener { loadConfig() })
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .show()
            }
            11 -> {
                // Location failure: Retry only restarts location under this class name; the
                // listener already registered in onGranted delivers the outcome.
                WqDialog(this).setTitle("未能获取定位信息").setMessage("请检查是否授权定位权限，检查GPS开关是否开启及网络状况是否良好")
                        .setNegativeButton("退出", View.OnClickListener {
                            finish()
                        })
                        .setPositiveButton("重试", View.OnClickListener {
                            LocationHelper.startLocationFor(localClassName)
                        })
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false).show()
            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        statusBar.setColor(Color.parseColor("#ffffeb0d"))
        // Launched again from the launcher while the task already runs: drop this duplicate
        if (!isTaskRoot && intent != null) {
            val action = intent.action
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == action) {
                finish()
                return
            }
        }
        // Everything after this point runs only from onGranted, so the timer, the location
        // callback and config loading all wait for the permission grant.
        PermissionUtil.requestPermissions(this, AppConstants.permissionRequestCode,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), true,
                object : PermissionUtil.PermissionGrantedListener {
                    override fun onGranted() {
                        startTime = System.currentTimeMillis()
                        // Result is not needed here
                        AccountSession().accountConfig(object : Callback {
                            override fun onFinish() {
                            }

                            override fun onError(reason: String, code: Int) {
                            }
                        })
                        // The callback is keyed by localClassName, the same key that
                        // startLocationFor uses in tryNavigate, onResume and the retry dialog.
                        LocationHelper.addCallback(localClassName, getLocationListener())
                        tryQuietly({
                            // Builds the cache folder on external storage and copies the
                            // style.data asset into it. mkdir creates only the last path level.
                            val path = Environment.getExternalStorageDirectory().toString() + File.separator +
                                    AppConfig.cacheFileName
                            val file = File(path)
                            if (!file.exists()) {
                                file.mkdir()
                            }
                            val targetFile = File(path + File.separator + "style.data")
                            FileUtil.copy(this@WelcomeActivity, "style.data", targetFile)
                        })
                        // Debug builds let the tester pick a server or enter an IP before continuing
                        if (DebugLog.isDebuggable()) {
                            // Server switch: clears the JWT, sync time, account and wallet, stops
                            // the order service, signs out of analytics, flags a user-info
                            // refresh, then relaunches the app's launch intent with CLEAR_TOP.
                            DialogHelper.setCallback { server ->
                                UserSession.clearJwt()
                                UserSession.syncTime = 0L
                                stopService(Intent(BaseApp.getInstance(), MangoOrderService::class.java))
                                MobclickAgent.onProfileSignOff()
                                UserSession.clearAccount()
                                UserSession.clearWallet()
                                DingRegistry.addWhos(AppConfig.needRefreshUserInfoKey)
                                BaseApp.switchServer(server)
                                val intent = packageManager.getLaunchIntentForPackage(packageName)
                                intent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                startActivity(intent)
                            }
                            welcome_root.setOnLongClickListener {
                                DialogHelper.show(this@WelcomeActivity)
                                // Returning false leaves the long press unconsumed, so lifting the
                                // finger also delivers the click below and starts loadConfig.
                                false
                            }
                            welcome_root.setOnClickListener {
                                // In debug builds this tap is what starts loading config; the
                                // release branch calls it straight away.
                                loadConfig()
                            }
                            welcome_logo.setOnClickListener {
                                // Stores the typed IP in the runtime prefs, then reopens the
                                // server dialog so it can be picked as the manual entry.
                                val ipDialog = IPDialog(this@WelcomeActivity)
                                ipDialog.setMessage("Please input yours IP")
                                        .setInputHint("For example:192.168.1.200")
                                        .setOnCommit {
                                            UserSession.putPrefString(AppConfig.runtimeSpFile, AppConfig.inputIpValueKey, it)
                                            ipDialog.dismiss()
                                            toast(this@WelcomeActivity, "请选择手动输入")
                                            DialogHelper.show(this@WelcomeActivity)
                                        }.show()
                            }
                        } else {
                            loadConfig()
                        }
                    }
                })
    }

    private fun loadConfig() {
        // The result only matters as a signal: onFinish sends 0 and onError sends 1 with the
        // reason that the dialog shows.
        ConfigRepository.fetchExtraPayList(object : Callback {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun onError(reason: String, code: Int) {
                sendMessage(1, reason)
            }
        })
    }

    private fun tryNavigate() {
        // If either result is still missing, the else branch restarts location. This also runs
        // when config arrives first.
        if (configLoaded && locationReady) {
            if (navigationPosted) return
            navigationPosted = true
            // Elapsed time since permissions were granted, clamped at 0 in case the clock moved
            // back.
            var delayMillis = System.currentTimeMillis() - startTime
            if (delayMillis < 0L) {
                delayMillis = 0L
            }
            // The delay tops the splash up to splashDuration. With a duration of 3000 and 1200 ms
            // elapsed, it posts after 1800 ms; with 4000 ms elapsed, it posts at once.
            handler?.postDelayed({
                // Each read falls back to a freshly built AdConfigBean when getAdConfig returns
                // null, so the property reads never touch a null config.
                when ((ConfigRepository.getAdConfig() ?: AdConfigBean::class.java.newInstance())._id.isNotEmpty()) {
                    true -> {
                        // adType 0 opens AdActivity straight away with the config as "data",
                        // without checking for a saved image.
                        if ((ConfigRepository.getAdConfig() ?: AdConfigBean::class.java.newInstance()).adType.toInt() == 0) {
                            startActivity<AdActivity>("data" to (ConfigRepository.getAdConfig() ?: AdConfigBean::class.java.newInstance()))
                            overridePendingTransition(0, 0)
                            finish()
                        } else {
                            // Any other adType shows the ad only when the stored ad id matches
                            // this config's id and a saved image path exists; otherwise the image
                            // is downloaded and the main page opens instead.
                            val adId = UserSession.getPrefString(AppConfig.adIdSpKey, AppConfig.adIdKey)
                            if (adId == (ConfigRepository.getAdConfig() ?: AdConfigBean::class.java.newInstance())._id) {
                                val filePath = UserSession.getPrefString(AppConfig.adImageSpFile, AppConfig.adPicKey)
                                if (filePath.isNotEmpty()) {
                                    startActivity<AdActivity>("data" to (ConfigRepository.getAdConfig() ?: AdConfigBean::class.java.newInstance()))
                                    overridePendingTransition(0, 0)
                                    finish()
                                } else {
                                    saveAdImageAndOpenMain()
                                }
                            } else {
                                saveAdImageAndOpenMain()
                            }
                        }
                    }
                    false -> {
                        // No ad id: go straight to MainActivity.
                        openPage(this, "MainActivity")
                        finish()
                    }
                }
            }, if (AppConfig.splashDuration > delayMillis) AppConfig.splashDuration - delayMillis else 0L)
        } else {
            LocationHelper.startLocationFor(localClassName)
        }
    }

    private fun saveAdImageAndOpenMain() {
        // Downloads the ad image on a background thread. On success, it records the ad id, so the
        // id check in tryNavigate can match on a later launch.
        loadThread = Thread(BitmapSaveTask(applicationContext, (ConfigRepository.getAdConfig() ?: AdConfigBean::class.java.newInstance()).image, object : BitmapCallback {
            override fun onSuccess(bitmap: Bitmap) {
                UserSession.putPrefString(AppConfig.adIdSpKey, AppConfig.adIdKey, (ConfigRepository.getAdConfig() ?: AdConfigBean::class.java.newInstance())._id)
                if (loadThread != null) {
                    loadThread!!.interrupt()
                    loadThread = null
                }
            }

            // A failed download records nothing, so the next launch takes this path again.
            override fun onError() {
            }
        }))
        loadThread!!.start()
        // MainActivity opens immediately; the download thread runs on without being awaited.
        openPage(this, "MainActivity")
        finish()
    }

    private fun getLocationListener(): LocationCallback {
        if (locationListener == null) {
            locationListener = object : LocationCallback {
                override fun onLocationSuccess(location: AMapLocation?) {
                    // AMap reports success as errorCode 0; a null location or any other code goes
                    // to the failure path and sends 11.
                    if (location != null && location.errorCode == 0) {
                        sendEmptyMessage(10)
                    } else {
                        onLocationFailed()
                    }
                }

                override fun onLocationFailed() {
                    sendEmptyMessage(11)
                }
            }
        }
        return locationListener!!
    }

    override fun onResume() {
        super.onResume()
        // Location restarts every time the activity resumes, for example after returning from the
        // settings screen.
        LocationHelper.startLocationFor(localClassName)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results go to PermissionUtil, the same helper that took the onGranted listener in
        // initData, before the base class sees them.
        PermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        DialogHelper.reset()
        // Cleanup on destroy: resets the debug server dialog helper and closes what NetworkUtils
        // holds for ConfigRepository.
        NetworkUtils.closeFields(ConfigRepository)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed, so the splash cannot be left with it; other keys get default handling.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else super.onKeyDown(keyCode, event)
    }
}
