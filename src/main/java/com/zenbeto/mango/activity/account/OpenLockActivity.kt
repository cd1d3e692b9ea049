package com.zenbeto.mango.activity.account

import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import cn.admobiletop.adsuyi.ad.ADSuyiBannerAd
import cn.admobiletop.adsuyi.ad.data.ADSuyiAdInfo
import cn.admobiletop.adsuyi.ad.error.ADSuyiError
import cn.admobiletop.adsuyi.ad.listener.ADSuyiBannerAdListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.JsonObject
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError
import com.zenbeto.mango.R
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.tryQuietly
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.impl.OrderService
import com.zenbeto.mango.util.CommandExecutor
import com.zenbeto.mango.util.DialogUtils
import com.zenbeto.mango.util.MediaUtils
import com.zenbeto.mango.util.analyze.AnalyzeMonitorUtil

class OpenLockActivity : WqUmengActivity() {

    private var request: OrderService? = null

    private var stock: String = ""
    private var park: String = ""

    override fun getLayoutId(): Int = R.layout.activity_open_lock

    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

    override fun createHandler(): Handler = ActivityHandler(this)

    override fun onMessage(message: Message) {
        when (message.what) {
            0 -> {
                if (getRequest().getCreateOrderResult().succeed) {
                    AnalyzeMonitorUtil.getCounter().counter.recordValue(1)
                    MediaUtils.loadGifWithCallback(R.drawable.gif_open_success, findViewById<ImageView>(R.id.gif)) {
                        findViewById<LinearLayout>(R.id.ll_double).setViewVisible(true)
                    }
                } else {
                    AnalyzeMonitorUtil.getCounter().counter.recordValue(2)
                    sendMessage(1, getRequest().getCreateOrderResult().error)
                }
                CommandExecutor.execute(getRequest().getCreateOrderResult().executeCommands.orEmptyList())
            }
            1 -> {
                findViewById<ShapeView>(R.id.tv_content).clearText()
                findViewById<ShapeView>(R.id.tv_content).setText(message.data.getString("msg").extractCode())
                MediaUtils
                    .loadGifWithCallback(R.drawable.gif_open_faile, findViewById<ImageView>(R.id.gif))
            }
            else -> {

            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("")
        tryQuietly {
            stock = intent.getStringExtra("stock")
            if (UserSession.isRegionParkingStop) {
                park = intent.getStringExtra("park")
            }
            sendOpenRequest(stock, park)
        }
        initOpeningView()
        // close the page automatically after two minutes
        handler.postDelayed({finish() } , 2 * 60 * 1000L)
    }

    private fun sendOpenRequest(stock: String, park: String) {
        AnalyzeMonitorUtil.getCounter().logEvent("OpenLockActivity", "", "")
        val jsonObject = JsonObject()
        jsonObject.addProperty("stock", stock)
        if (park.isNotEmpty()) {
            jsonObject.addProperty("destinationParkingLot", park)
        }
        if (UserSession.isEnableMangoBalance()) {
            getRequest().createOrderByJsonRetry(object : SessionErrorHandler() {
                override fun onFinish() {
                    sendEmptyMessage(0)
                    AnalyzeMonitorUtil.getCounter().logEvent("OpenLockActivity", "", "")
                }

                override fun handleError(error: String, errorCode: Int) {
                    sendMessage(1, error)
                }
            }, jsonObject)
            findViewById<LinearLayout>(R.id.ll_double).setDebouncedClickListener {
                DialogUtils.showOpenVideo(this@OpenLockActivity)
            }
        } else {
            getRequest().createOrderByJson(object : SessionErrorHandler() {
                override fun onFinish() {
                    sendEmptyMessage(0)
                    AnalyzeMonitorUtil.getCounter().logEvent("OpenLockActivity", "", "")
                }

                override fun handleError(error: String, errorCode: Int) {
                    sendMessage(1, error)
                }
            }, jsonObject)
            findViewById<LinearLayout>(R.id.ll_double).setDebouncedClickListener {
                DialogUtils.showOpenVideo(this@OpenLockActivity)
            }
        }
    }

    private fun initOpeningView() {
        Glide.with(this).load(R.drawable.gif_opening).asGif().dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(findViewById<ImageView>(R.id.gif))
        val content = findViewById<ShapeView>(R.id.tv_content)
        content.clearText()
        content.appendText("", R.color.textcolor)
        content.appendText("", R.color.color_red_qq)
        content.appendText("", R.color.textcolor)
        content.appendText("", R.color.color_red_qq)
        createBannerAd().loadAd(AppConfig.getApiKeyFallback())
    }

    private fun createBannerAd(): ADSuyiBannerAd {
        val bannerAd = ADSuyiBannerAd(this, findViewById<RelativeLayout>(R.id.open_lock_banner))
        bannerAd.setAutoRefreshInterval(0)
        bannerAd.setListener(BannerAdListener())
        return bannerAd
    }

    class BannerAdListener : ADSuyiBannerAdListener {
        override fun onAdReceive(adSuyiAdInfo: ADSuyiAdInfo) {
            Log.d("", "onAdReceive----->")
        }

        override fun onAdExpose(adSuyiAdInfo: ADSuyiAdInfo) {
            Log.d("", "onAdExpose----->")
        }

        override fun onAdClick(adSuyiAdInfo: ADSuyiAdInfo) {
            Log.d("", "")
        }

        override fun onAdClose(adSuyiAdInfo: ADSuyiAdInfo) {
            Log.d("", "")
        }

        override fun onAdFailed(adSuyiError: ADSuyiError) {
            Log.d("", "onAdFailed----->${adSuyiError.toString()}")
        }
    }

    private fun createUnifiedBanner(): UnifiedBannerView {
        val bv = UnifiedBannerView(this, AppConfig.getQqAppId(),
            AppConfig.getThirdPartyAppId(), object : UnifiedBannerADListener {
                override fun onNoAD(error: AdError?) = findViewById<RelativeLayout>(R.id.open_lock_banner).setViewVisible(false)
                override fun onADReceive() {
                    AnalyzeMonitorUtil.getCounter().reportAdStat(UserSession.getLongitude(),
                        UserSession.getLatitude(),
                        "", 1, 1)
                    AnalyzeMonitorUtil.getCounter().reportAdStat(UserSession.getLongitude(),
                        UserSession.getLatitude(),
                        "", 0, 1)
                }

                override fun onADExposure() {

                }

                override fun onADClicked() {
                    AnalyzeMonitorUtil.getCounter().reportAdStat(UserSession.getLongitude(),
                        UserSession.getLatitude(),
                        "", 2, 1)
                }

                override fun onADClosed() {
                }

                override fun onADLeftApplication() {
                }

                override fun onADOpenOverlay() {
                }

                override fun onADCloseOverlay() {
                }
            })
        bv.setRefresh(3)
        findViewById<RelativeLayout>(R.id.open_lock_banner).addView(bv, bannerLayoutParams())
        return bv
    }

    private fun bannerLayoutParams(): FrameLayout.LayoutParams {
        val point = Point()
        val windowManager = getWindowManager()
        windowManager.getDefaultDisplay().getSize(point)
        return FrameLayout.LayoutParams(point.x, Math.round(point.x / 6.4F))
    }

    private fun getRequest(): OrderService {
        if (request == null) {
            request = OrderService()
        }
        return request!!
    }

    override fun onDestroy() {
        CommandExecutor.release()
        super.onDestroy()
    }
}
