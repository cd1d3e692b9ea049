/*
 * Shows a launch advertisement and then moves on to MainActivity. onCreate reads an AdConfigBean
 * from the intent and, by its adType, either loads a third-party splash ad into adContainer or
 * shows a cached image ad with a countdown. The splash path leaves through the ad listener's close
 * or failure callbacks. The image path leaves when countdownRunnable runs showTime down, when the
 * skip view or the ad is tapped, or when the cached image fails to load. The handler is created
 * only on the image path, and finish() removes pending ticks from it, so countdown work stops once
 * the page closes.
 */
package com.zenbeto.mango.activity.index

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import cn.admobiletop.adsuyi.ad.ADSuyiSplashAd
import cn.admobiletop.adsuyi.ad.data.ADSuyiAdInfo
import cn.admobiletop.adsuyi.ad.error.ADSuyiError
import cn.admobiletop.adsuyi.ad.listener.ADSuyiSplashAdListener
import cn.admobiletop.adsuyi.util.ADSuyiToastUtil

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget
import com.zenbeto.mango.R
import com.zenbeto.mango.activity.rent.MainActivity
import com.pelmebex.app.AppConstants
import com.pelmebex.app.openLinkPage
import com.pelmebex.app.openWebPage
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.wegdit.loadingview.RoundProgressBar
import com.zenbeto.mango.service.network.bean.AdConfigBean
import com.zenbeto.mango.service.network.impl.ConfigRepository
import com.zenbeto.mango.util.StatsReporter
import com.zenbeto.mango.util.analyze.AnalyzeMonitorUtil
import com.zenbeto.mango.util.bitmap.BitmapCallback
import com.zenbeto.mango.util.bitmap.BitmapSaveTask

class AdActivity : AppCompatActivity() {
    /**
     * Filled in onCreate from the "data" extra and read by every later method, so it has to be set
     * before the adType switch runs.
     */
    private lateinit var adConfig: AdConfigBean

    /**
     * Milliseconds the image ad stays up. loadImageAd copies it from adConfig.showTime, and each
     * countdown tick lowers it by 1000.
     */
    private var showTime: Long = 0

    /**
     * Makes sure only the first countdown tick starts the round progress animation.
     */
    private var progressStarted = false

    //消息处理器
    private var handler: Handler? = null

    private var countdownPending = true

    //存储图片任务线程
    private var downloadThread: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad)
        tryOrNull {
            adConfig = intent.getSerializableExtra("data") as AdConfigBean
        }
        // adType 0 and 3 both use the third-party splash ad. Type 0 also hides the image-ad
        // layout, while type 3 leaves it shown. Both report the two splash statistics. Any other
        // value shows the cached image ad instead.
        when (adConfig.adType.toInt()) {
            0 -> {
                findViewById<RelativeLayout>(R.id.rl_img_ad).setViewVisible(false)
                findViewById<RoundProgressBar>(R.id.skip_view).setViewVisible(false)
                findViewById<View>(R.id.shelter).setViewVisible(false)
                loadSplashAd()
                AnalyzeMonitorUtil.counter.reportAdStat(UserSession.longitude, UserSession.latitude, "广告位开屏展现UV", 1, 1)
                AnalyzeMonitorUtil.counter.reportAdStat(UserSession.longitude, UserSession.latitude, "广告位开屏", 0, 1)
            }
            3 -> {
                findViewById<RoundProgressBar>(R.id.skip_view).setViewVisible(false)
                findViewById<View>(R.id.shelter).setViewVisible(false)
                loadSplashAd()
                AnalyzeMonitorUtil.counter.reportAdStat(UserSession.longitude, UserSession.latitude, "广告位开屏展现UV", 1, 1)
                AnalyzeMonitorUtil.counter.reportAdStat(UserSession.longitude, UserSession.latitude, "广告位开屏", 0, 1)
            }
            else -> loadImageAd()
        }
        // Skipping goes straight to MainActivity. On the splash paths this view is hidden, so only
        // the image ad shows it.
        findViewById<RoundProgressBar>(R.id.skip_view).setDebouncedClickListener {
            startActivity(Intent(this@AdActivity, MainActivity::class.java))
            finish()
        }
    }

    /**
     * 开屏广告视图
     */
    private var splashAd: ADSuyiSplashAd? = null

    /**
     * 开屏广告加载
     */
    private fun loadSplashAd() {
        // On Android M and later, any of these not yet granted is requested before the ad loads.
        // Below M the missing list stays empty and the ad loads at once.
        val permissions = arrayOf(
                Manifest.permission.READ_PHONE_STATE,//获取手机状态权限
                Manifest.permission.WRITE_EXTERNAL_STORAGE,//读取、写入存储卡权限
                Manifest.permission.ACCESS_COARSE_LOCATION//获取粗略定位的权限
        )
        val missingPermissions: MutableList<String> = ArrayList()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (permission in permissions) {
                val checkPermissionResult = ContextCompat.checkSelfPermission(this, permission)
                if (checkPermissionResult != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permission)
                }
            }
        }
        // Must equal the code checked in onRequestPermissionsResult, which starts the load held
        // back here.
        val permissionRequestCode = 7722//自定义码值
        splashAd = ADSuyiSplashAd(this, findViewById<FrameLayout>(R.id.adContainer))
        splashAd!!.setImmersive(true)
        splashAd!!.setOnlySupportPlatform(AppConfig.overrideDomain)
        splashAd!!.setListener(object : ADSuyiSplashAdListener {
            override fun onAdReceive(adSuyiAdInfo: ADSuyiAdInfo) {
                Log.d(AppConfig.smsChannel, "广告获取成功回调... ")
            }

            override fun onAdExpose(adSuyiAdInfo: ADSuyiAdInfo) {
                Log.d(AppConfig.smsChannel, "广告展示回调，有展示回调不一定是有效曝光，如网络等情况导致上报失败")
            }

            override fun onAdSkip(adSuyiAdInfo: ADSuyiAdInfo?) {
                Log.d(AppConfig.smsChannel, "广告跳过回调")
            }

            override fun onAdClick(adSuyiAdInfo: ADSuyiAdInfo) {
                Log.d(AppConfig.smsChannel, "广告点击回调，有点击回调不一定是有效点击，如网络等情况导致上报失败")
                AnalyzeMonitorUtil.counter.reportAdStat(UserSession.longitude, UserSession.latitude, "广告位开屏", 2, 1)
            }

            // On the splash path, closing the ad is where the page leaves for MainActivity and
            // finishes.
            override fun onAdClose(adSuyiAdInfo: ADSuyiAdInfo) {
                Log.d(AppConfig.smsChannel, "广告关闭回调，需要在此进行页面跳转")
                startActivity(Intent(this@AdActivity, MainActivity::class.java))
                finish()
            }

            // A failed load still continues to MainActivity after a toast, so the page does not
            // stay on an empty container.
            override fun onAdFailed(adSuyiError: ADSuyiError?) {
                ADSuyiToastUtil.show(applicationContext, "广告获取失败")
                if (adSuyiError != null) {
                    Log.d(AppConfig.smsChannel, "onAdFailed----->$adSuyiError")
                }
                startActivity(Intent(this@AdActivity, MainActivity::class.java))
                finish()
            }
        })
        // The splash ad is built and given its listener first, so either branch can load it later
        // through splashAd.
        if (missingPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missingPermissions.toTypedArray(), permissionRequestCode)
        } else {
            splashAd!!.loadAd(AppConfig.apiKeyAlt)
        }
    }

    /**
     * 倒计时，结束后进入主页
     */
    private var countdownRunnable: Runnable = object : Runnable {
        override fun run() {
            // Each tick first takes 1000 ms off showTime, then shows it. With showTime 5000,
            // showAdContent shows "5 s", and ticks then show 4, 3, 2, 1 and 0 s. At 0 the page
            // moves to MainActivity, about 5 s in. The page moves on once showTime reaches 0L or
            // less.
            showTime -= 1000L
            // Started on the first tick with showTime already lowered: 5000 gives a 4000 ms
            // animation, which matches the remaining ticks.
            if (!progressStarted) {
                progressStarted = true
                findViewById<RoundProgressBar>(R.id.skip_view).startProgress(
                       showTime, LinearInterpolator()
                )
            }
            findViewById<RoundProgressBar>(R.id.skip_view).setTitleStr(Math.round(showTime / 1000f).toString() + " s")
            if (showTime <= 0L) {
                startActivity(Intent(this@AdActivity, MainActivity::class.java))
                finish()
            } else {
                // After finish() the handler is null, so no further tick is posted.
                handler?.postDelayed(this, 1000)
            }
        }
    }

    /**
     * 根据缓存的图片路径加载图片广告
     */
    private fun loadImageAd() {
        StatsReporter.reportAdClick(Constants.USER_MONITOR_TYPE_ENUMS.开屏广告,  adConfig._id, adConfig.image)
        // Set before the image loads so showAdContent can show the first value. The handler
        // created next is the one the countdown posts to.
        showTime = adConfig.showTime
        //初始化handler
        handler = Handler()
        // Loads the image path stored in preferences under adImageSpFile and adPicKey. Success
        // shows the ad and starts the countdown, while failure falls back to the network image.
        Glide.with(this)
                .load(UserSession.getPrefString(AppConfig.adImageSpFile,
                                AppConfig.adPicKey))
                .crossFade()
                .into(object : GlideDrawableImageViewTarget(findViewById<ImageView>(R.id.image_ad)) {

                    override fun onResourceReady(resource: GlideDrawable?, animation: GlideAnimation<in GlideDrawable>?) {
                        super.onResourceReady(resource, animation)
                        showAdContent()
                    }

                    override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                        super.onLoadFailed(e, errorDrawable)
                        // Puts the remote image into the view and downloads the current config's
                        // image on a new thread. The page still moves straight on to MainActivity
                        // below without waiting.
                        Glide.with(this@AdActivity).load(adConfig.image).centerCrop().into(findViewById<ImageView>(R.id.image_ad))
                        // If the repository returns no config, a fresh AdConfigBean instance
                        // supplies the image value, and the same holds for the id saved on
                        // success.
                        val saveTask = BitmapSaveTask(applicationContext, (ConfigRepository.getAdConfig() ?: AdConfigBean::class.java.newInstance()).image, object : BitmapCallback {
                            override fun onSuccess(bitmap: Bitmap) {
                                UserSession.putPrefString(AppConfig.adIdSpKey,
                                        AppConfig.adIdKey, (ConfigRepository.getAdConfig() ?: AdConfigBean::class.java.newInstance())._id)
                                // After a successful download the thread is interrupted and its
                                // reference dropped.
                                if (downloadThread != null) {
                                    downloadThread!!.interrupt()
                                    downloadThread = null
                                }
                            }

                            // On a failed download both the stored ad id and the image path are
                            // reset to empty strings.
                            override fun onError() {
                                UserSession.putPrefString(AppConfig.adIdSpKey,
                                        AppConfig.adIdKey, "")
                                UserSession.putPrefString(AppConfig.adImageSpFile,
                                        AppConfig.adPicKey, "")
                            }
                        })
                        downloadThread = Thread(saveTask)
                        downloadThread!!.start()
                        startActivity(Intent(this@AdActivity, MainActivity::class.java))
                        finish()
                    }
                })
    }

    //权限请求结束后继续加载开屏
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val permissionRequestCode = 7722
        // The load runs whatever the grant results are, because only the request code is checked.
        if (permissionRequestCode == requestCode) {
            splashAd!!.loadAd(AppConfig.apiKeyAlt)
        }
    }

    /**
     * 屏蔽返回键和home键
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true for back and home consumes those keys here, so they do not close the ad
        // page.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<RoundProgressBar>(R.id.skip_view).clearAnimation()
    }

    override fun finish() {
        // Removing countdownRunnable and clearing handler stops pending ticks. The null check lets
        // finish run more than once without error.
        if (handler != null) {
            handler!!.removeCallbacks(countdownRunnable)
            handler = null
        }
        super.finish()
    }

    /**
     * 显示广告的相关信息
     *
     */
    private fun showAdContent() {
        findViewById<View>(R.id.shelter).setViewVisible(false)
        // The description view is shown only when there is text, and otherwise it keeps its layout
        // visibility.
        if (adConfig.description.isNotEmpty()) {
            findViewById<TextView>(R.id.describe).setViewVisible(true)
            findViewById<TextView>(R.id.describe).text = adConfig.description
        }
        countdownPending = false
        // Rounds to whole seconds: 5000 shows "5 s", and 4500 gives 4.5, which also rounds to "5
        // s".
        findViewById<RoundProgressBar>(R.id.skip_view).setTitleStr(Math.round(showTime / 1000f).toString() + " s")
        // The first tick runs one second later. On paths with no handler, nothing is posted.
        handler?.postDelayed(countdownRunnable, 1000)
        //点击图片跳转广告界面
        findViewById<RelativeLayout>(R.id.rl_img_ad).setDebouncedClickListener {
            // With an empty link a tap does nothing. linkType 0 and 2 open a web page with
            // different source tags. Type 1 starts MainActivity and then opens the link page. Any
            // other value only starts MainActivity. Every branch then finishes this page.
            if ((adConfig.link.isNotEmpty())) {
                //根据类型做跳转
                when (adConfig.linkType.toInt()) {
                    0 -> {
                        openWebPage(this, adConfig.name, adConfig.link, AppConstants.fromAdSource)
                    }
                    1 -> {
                        startActivity(Intent(this@AdActivity, MainActivity::class.java))
                       openLinkPage(this@AdActivity,adConfig.link,Constants.AD_SHARE_JUMP_TYPE_ENUMS.开屏页面)
                    }
                    2 -> {
                        openWebPage(this, adConfig.name, adConfig.link, AppConstants.fromWebTokenSource)
                    }
                    else -> {
                        startActivity(Intent(this@AdActivity, MainActivity::class.java))
                    }
                }
                finish()
            }
        }
    }
}
