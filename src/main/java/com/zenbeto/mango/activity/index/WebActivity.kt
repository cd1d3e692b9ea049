/*
 * Hosts a WebView that loads a page named by the launching intent, rewrites its URL according to
 * the "from" source, and lets the page call into the app through a JavaScript bridge for payments,
 * sharing, image saving, downloads and native navigation. Payments run in stages: a bridge call
 * starts a network request, its callback posts a message code, and onMessage routes
 * WHAT_ORDER_READY to either WeChat (through WqPaymentActivity and onActivityResult) or Alipay (a
 * background thread posting WHAT_PAY_RESULT). After payment the ticket charge is polled, retrying
 * on a 2000 ms delay, and the outcome goes back to the page through finishPay or isApply. The
 * fields payChannel, buyCardMode, retryCount and shareReady carry state between these stages, and
 * payService and shareService are each created once on first use. initData must read the extras
 * before buildUrl, and buildUrl must finish before the page is loaded.
 */
package com.zenbeto.mango.activity.index

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareConfig
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.zenbeto.mango.R
import com.zenbeto.mango.activity.account.MyInvestFriendActivity
import com.zenbeto.mango.activity.account.MyRedPacketActivity
import com.zenbeto.mango.activity.account.SeasonCommutesActivity
import com.zenbeto.mango.activity.buy.JoinMangoBikeOrderActivity
import com.zenbeto.mango.activity.rent.MainActivity
import com.pelmebex.app.AppConstants
import com.pelmebex.app.handleWebProtocol
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.ifBlank
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryCatchFinally
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.app.tryQuietly
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.time.logWithTag
import com.zenbeto.mango.core.util.DebugLog
import com.zenbeto.mango.core.util.DisplayUtil
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.bean.AdPayDetailBean
import com.zenbeto.mango.service.network.bean.BuyingGroupPay
import com.zenbeto.mango.service.network.bean.PayResult
import com.zenbeto.mango.service.network.bean.Ticket
import com.zenbeto.mango.service.network.bean.TicketCharge
import com.zenbeto.mango.service.network.body.BodRequstAdPay
import com.zenbeto.mango.service.network.impl.AdPayManager
import com.zenbeto.mango.service.network.impl.InviteRepository
import com.zenbeto.mango.util.ActivityHelper
import com.zenbeto.mango.util.ImageUtil
import com.zenbeto.mango.util.ShareDialog
import com.zenbeto.mango.util.SignUtil
import com.zenbeto.mango.wxapi.WqPaymentActivity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.android.synthetic.main.activity_web.*
import org.jetbrains.anko.startActivity
import org.json.JSONObject

/**
 * Every stage reports back by message code to onMessage, so toasts and WebView calls made in
 * response to network results are handled in one place.
 */
class WebActivity : WqUmengActivity() {
    /**
     * Counts the delayed polls scheduled by WHAT_TICKET_INQUIRE and WHAT_IS_APPLY_TRUE. Both
     * branches compare this one shared counter against 3.
     */
    private var retryCount = 0
    /**
     * Once true, sendRequest shows the share dialog at once instead of fetching first, and
     * onResume reloads the invite page. It is also set when ticket polling gives up, because that
     * path sends WHAT_SHARE_READY.
     */
    private var shareReady = false
    /**
     * Created on first use by getShareService and reused afterwards, so the share info fetched
     * earlier is what the share dialog receives.
     */
    private var shareService: InviteRepository? = null

    /**
     * title, url and from come from intent extras and stay empty when an extra is missing;
     * buildUrl may then replace url.
     */
    private var title = ""
    private var url = ""
    private var from = ""
    private var postData = ""

    /**
     * Created on first use by getPayService. Later stages read the charge, ticket and ticket
     * charge back from this same instance after their network calls finish.
     */
    private var payService: AdPayManager? = null
    /**
     * Set by the bridge's mangoPay or buyGroup. At WHAT_ORDER_READY, "wx" routes to WeChat,
     * "alipay" routes to Alipay, and any other value only shows an error toast.
     */
    private var payChannel = ""
    /**
     * True after buyTicket succeeds and false after payOrder succeeds. It decides whether polling
     * uses queryTicket (the isApply replies) or loadTicket (the finishPay reply).
     */
    private var buyCardMode = false

    /**
     * Scheduled by onMessage with a 2000 ms delay. When no ticket is stored, a newly created
     * Ticket stands in so the query still runs with that object's _id.
     */
    private val pollTask = Runnable {
        if (buyCardMode) {
            queryTicket((getPayService().getAdPay().ticket ?: Ticket::class.java.newInstance())._id.extractCode())
        } else {
            loadTicket((getPayService().getAdPay().ticket ?: Ticket::class.java.newInstance())._id.extractCode())
        }
    }

    /**
     * Assigned in initData before initWebView runs and before any bridge call can reach
     * loadOrderDetail, which shows and hides it.
     */
    private lateinit var loadingView: ProgressBar

    override fun createHandler(): Handler {
        return createActivityHelper()
    }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvView(this)
    }

    protected fun createActivityHelper(): ActivityHandler<WebActivity> {
        return ActivityHandler(this)
    }

    /**
     * Callers that are not on the UI thread, such as the Alipay thread and the network callbacks,
     * end up here through the handler, so this method is where the WebView and the toasts get
     * touched.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            WHAT_PAY_RESULT -> {
                // msg.obj holds the map returned by PayTask.payV2 in payAlipay. PayResult reads
                // resultStatus from it.
                val resultMsg = msg.obj as Map<String, String>
                val payResult = PayResult(resultMsg)
                val resultStatus = payResult.resultStatus
                // 判断resultStatus 为9000则代表支付成功
                if (resultStatus == "9000") {
                    // A successful Alipay result moves on to the server-side ticket check instead
                    // of trusting the client result alone.
                    sendEmptyWaitMessage(WHAT_QUERY_RESULT)
                } else {
                    sendMessage(WHAT_ORDER_ERROR, getString(R.string.recharge_fail))
                }
            }
            // Reached from the onFinish of buyTicket or payOrder, once the pay service holds the
            // charge for the chosen channel.
            WHAT_ORDER_READY -> {
                loadingView.setViewVisible(false)

                toast(this, "请稍后...")
                when (payChannel) {
                    "wx" -> {
                        val intent = Intent(this, WqPaymentActivity::class.java)
                        intent.putExtra("charge", Gson().toJson(getPayService().getAdPay().charge))
                        // Request code 1096 is matched in onActivityResult together with result
                        // code 1097 from the payment screen.
                        startActivityForResult(intent, 1096)
                    }
                    "alipay" -> {
                        //获取到charge
                        payAlipay(getPayService().getAdPay().charge as String)
                    }
                    else -> {
                        toast(this, "支付失败，未知的支付渠道")
                    }
                }
            }
            // Reached after a successful Alipay or WeChat result. It starts the first ticket
            // query, choosing the query by buyCardMode just as pollTask does.
            WHAT_QUERY_RESULT -> {
                val msg_result = getString(R.string.recharge_checking_result)
                toast(this, msg_result)
                if (buyCardMode) {
                    queryTicket((getPayService().getAdPay().ticket ?: Ticket::class.java.newInstance())._id.extractCode())
                } else {
                    loadTicket((getPayService().getAdPay().ticket ?: Ticket::class.java.newInstance())._id.extractCode())
                }
            }
            WHAT_ORDER_ERROR -> {
                // The error text is read back from the bundle key WHAT_ARGS_MESSAGE.
                toast(this, msg.data.getString(WHAT_ARGS_MESSAGE).extractCode())
            }
            // Three outcomes are possible. If the charge is still waiting, poll again after 2000
            // ms. If it is paid, tell the page through finishPay(). Otherwise stop and mark
            // sharing ready. Example: with retryCount at 0, 1 and 2, three polls are posted; the
            // fourth inquiry that still sees waitPay sends WHAT_SHARE_READY.
            WHAT_TICKET_INQUIRE -> {
                // A missing ticket charge is replaced by a new TicketCharge, so the branch depends
                // on that object's waitPay and paid values.
                if ((getPayService().getTicketCharge() ?: TicketCharge::class.java.newInstance()).waitPay) {
                    if (retryCount < 3) {
                        handler.postDelayed(pollTask, 2000)
                        retryCount++
                    } else {
                        sendEmptyMessage(WHAT_SHARE_READY)
                    }
                } else if ((getPayService().getTicketCharge() ?: TicketCharge::class.java.newInstance()).paid) {
                    toast(this, "支付成功")
                    webView.loadUrl("javascript:finishPay()")
                } else {
                    sendEmptyMessage(WHAT_SHARE_READY)
                }
            }
            WHAT_SHARE_READY -> {
                shareReady = true
            }
            WHAT_REQUEST_SHARE_FAIL -> {
                Toast.makeText(this, msg.data.getString(WHAT_ARGS_MESSAGE).extractCode(), Toast.LENGTH_SHORT).show()
            }
            // Reached after sendRequest(WHAT_REQUEST_SHARE_DONE) has fetched the share info.
            // Setting shareReady first makes the repeat call take the dialog branch. Trace:
            // toInviteFriends → fetch → onFinish sends 7 → shareReady = true → sendRequest(7) →
            // ShareDialog shown.
            WHAT_REQUEST_SHARE_DONE -> {
                shareReady = true
                sendRequest(WHAT_REQUEST_SHARE_DONE)
            }
            // A failed refresh in buy-card mode reports false to the page's isApply function.
            WHAT_IS_APPLY_FAIL -> {
                toast(this, msg.data.getString(WHAT_ARGS_MESSAGE).extractCode())
                var js = "javascript:isApply('" + "false" + " ');";
                webView.loadUrl(js)
            }
            // Follows the same retry rule as WHAT_TICKET_INQUIRE. Here, nothing further is sent
            // once the three retries are used up, or when the charge is neither waiting nor paid.
            WHAT_IS_APPLY_TRUE -> {
                //是否申请成功
                if ((getPayService().getTicketCharge() ?: TicketCharge::class.java.newInstance()).waitPay) {
                    if (retryCount < 3) {
                        handler.postDelayed(pollTask, 2000)
                        retryCount++
                    }
                } else if ((getPayService().getTicketCharge() ?: TicketCharge::class.java.newInstance()).paid) {
                    toast(this, "支付成功")
                    var js = "javascript:isApply('" + "true" + " ');";
                    webView.loadUrl(js)
                }
            }

        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_web
    }

    /**
     * The extras are read with !! inside tryOrNull, so a missing extra leaves the field at its
     * empty default instead of crashing.
     */
    override fun initData(bundle: Bundle?) {
        ActivityHelper.with(this).init()
        intent.run {
            tryOrNull { from = getStringExtra("from")!! }
            tryOrNull { title = getStringExtra("title")!! }
            tryOrNull { url = getStringExtra("url")!! }
        }
        // buildUrl reads from, so it must follow the extras. It may overwrite this.url, and the
        // page then loads that rewritten value.
        buildUrl(url)
        logWithTag("urlsss", url)
        loadingView = findViewById(R.id.loading)
        // A non-empty title shows the title bar: the value "k" gives an empty centre text, and a
        // blank title falls back to a default through ifBlank. An empty title hides the title view
        // entirely.
        if (title.isNotEmpty()) {
            if ("k".equals(title)) {
                (this.contentView as TitleBackBtnCenterTvView).setCenterText("")
            } else {
                (this.contentView as TitleBackBtnCenterTvView).setCenterText(title.ifBlank("芒果电单车"))
            }
        } else {
            (contentView as View).setViewVisible(false)
        }
        initWebView()
        // postData is sent as a UTF-8 POST body only when it is non-empty; otherwise a plain GET
        // load is made.
        if (postData.length > 0) {
            webView.postUrl(url, postData.toByteArray(Charsets.UTF_8))
        } else {
            webView.loadUrl(url)
        }
    }

    private fun initShareConfig() {
        val shareAPI = UMShareAPI.get(this)
        val setting = UMShareConfig()
        setting.isNeedAuthOnGetUserInfo(false)
        setting.isOpenShareEditActivity(true)
        setting.setSinaAuthType(1)
        setting.setFacebookAuthType(1);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        // The WebView fills its parent, and a bottom margin equal to the navigation bar height
        // keeps page content from sitting under the bar.
        var layoutParamsView = RelativeLayout.LayoutParams(-1, -1)
        layoutParamsView.bottomMargin = DisplayUtil.instance.getNavigationBarHeight(this)
        webView.layoutParams = layoutParamsView

        webView.settings.apply {
            javaScriptEnabled = true
            defaultTextEncodingName = "UTF-8"
            javaScriptCanOpenWindowsAutomatically = true
            useWideViewPort = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            setDisplayZoomControls(false)
            allowFileAccess = true
            setBuiltInZoomControls(true)
            setSupportZoom(true)
            var dir = this@WebActivity.applicationContext.getDir("cache", Context.MODE_PRIVATE);
            var catchPath = dir.getPath();

            // With LOAD_NO_CACHE, each load fetches from the network. DOM storage and the database
            // are enabled for pages that rely on web storage.
            this.setCacheMode(WebSettings.LOAD_NO_CACHE)
            this.setDomStorageEnabled(true)
            this.setDatabaseEnabled(true);
        }

        tryQuietly { webView.overScrollMode = View.OVER_SCROLL_NEVER }

        // 移除系统注入的 JS 接口
        webView.removeJavascriptInterface("accessibility")
        webView.removeJavascriptInterface("accessibilityTraversal")
        webView.removeJavascriptInterface("searchBoxJavaBridge_")
        // The page reaches JsBridge as window.mango_RV. Methods marked @JavascriptInterface are
        // called on a WebView background thread, which is why the bridge methods wrap UI work in
        // runOnUiThread.
        webView.addJavascriptInterface(JsBridge(this), "mango_RV")

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }

            // For the car source, only tel: links are taken over and sent to the dialer; every
            // other link falls through to the default handling. For every other source, this
            // method always returns true and handles the link itself in one of three ways.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                logWithTag("webActivityLoading======$url")
                if (from == AppConstants.instance.fromCarSource) {
                    // Example: "tel:123" splits into ["tel", "123"], so the first part matches and
                    // a dial screen opens with the full URI.
                    var strs = url.split(":")
                    if (strs.size > 0 && strs[0].equals("tel")) {
                        val intent = Intent(Intent.ACTION_DIAL)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                        return true
                    }
                } else {
                    if (url.contains("platformapi/startapp")) {
                        tryCatchFinally({
                            Uri.parse(url)
                            // Adding CATEGORY_BROWSABLE and clearing the component and selector
                            // means the parsed intent can only reach activities that accept
                            // browsable links, and never a component the URL names directly.
                            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.setComponent(null)
                            intent.selector = null
                            startActivity(intent)
                        })
                    } else if (Uri.parse(url).host != Uri.parse(this@WebActivity.url).host) {
                        // 其它站点的页面交给浏览器打开，不接入本页的 JS 接口
                        tryCatchFinally({ startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) })
                    } else {
                        // Links on the same host as the starting URL stay in this WebView, and so
                        // keep access to the JS bridge.
                        view?.loadUrl(url)
                    }
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                if (DebugLog.instance.isDebuggable()) {
                    //bypass SSL checking in DEBUG mode
                    handler?.proceed()
                } else {
                    // Outside debug builds, the default WebViewClient behaviour runs, and it
                    // cancels the load on an SSL error.
                    super.onReceivedSslError(view, handler, error)
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Below 100, the top progress bar shows the current value. At 100 it is hidden,
                // along with the loading spinner that loadOrderDetail may have shown.
                if (newProgress >= 100) {
                    var progressBar = findViewById<ProgressBar>(R.id.progress)
                    progressBar.setViewVisible(false)
                    var progressBar2 = findViewById<ProgressBar>(R.id.loading)
                    if (progressBar2.visibility == View.VISIBLE) {
                        var progressBar3 = findViewById<ProgressBar>(R.id.loading)
                        progressBar3.setViewVisible(false)
                    }
                } else {
                    var progressBar = findViewById<ProgressBar>(R.id.progress)
                    progressBar.setViewVisible(true)
                    progressBar.setProgress(newProgress)// 设置进度值
                }
                super.onProgressChanged(view, newProgress)
            }
        }

        webView.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Only the key-down event is handled. If the page has history, Back steps back
                // within the WebView; otherwise false lets the activity handle the key. event!!
                // throws if the key event is null.
                if (event!!.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (webView.canGoBack()) {
                            webView.goBack()
                            return true
                        }
                    }
                }
                return false
            }
        })
        webView.setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            toast(this, "开始下载...")
            // The page's download requests go to the system DownloadManager, not through the
            // WebView.
            downloadFile(url, contentDisposition, mimetype)
        })
        // 注册下载广播
        val downReceiver = DownloadCompleteReceiver()
        // The receiver is registered for every completed-download broadcast while this activity is
        // alive, and it opens the finished file.
        registerReceiver(downReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    /**
     * Only the car source and the web-token source change the URL; the invite-friend source only
     * prepares sharing. From initData, the parameter and this.url hold the same value.
     */
    private fun buildUrl(url: String) {
        var url = url
        if (from == AppConstants.instance.fromCarSource) {
            val getCurrentTime = System.currentTimeMillis()
            // The timestamp is the current time plus the session's expireTime. Example: now = 1000
            // and expireTime = 500 give "1500".
            val timestamp = (getCurrentTime + UserSession.instance.expireTime).toString()

            val q = JsonObject()
            q.addProperty("headerBg", "fdd42e")
            q.addProperty("lat", UserSession.instance.latitude)
            q.addProperty("lng", UserSession.instance.longitude)
            q.addProperty("mobile", UserSession.instance.tel)
            q.addProperty("timestamp", timestamp)
            q.addProperty("tpuid", UserSession.instance.accountId)

            // The signature hashes a fixed prefix followed by tel, timestamp and accountId, in
            // that order. The receiving side must sign the same fields in the same order.
            q.addProperty("signature", SignUtil.sign("YOUR_SIGN_SALT" + UserSession.instance.tel + timestamp + UserSession.instance.accountId))
            // "key=" is appended directly, so the incoming URL must already end with "?" or "&".
            // The JSON object q is appended in its string form.
            this.url = url + "key=" +
                    "YOUR_PARTNER_KEY" +
                    "&mobile=" + UserSession.instance.tel +
                    "&q=" + q

        } else if (from == AppConstants.instance.fromInvestFriendSource) {
            // This fetches the share info as soon as the page opens, so a later share request can
            // show the dialog without waiting.
            loadShareInfo()
            initShareConfig()
        } else if (from == AppConstants.instance.fromWebTokenSource) {
            (contentView as View).setViewVisible(true)

            // This source also makes the title view visible again, even when initData hid it
            // because the title was empty.
            this.url = this.url + "?token=" + UserSession.instance.jwt
        }
    }

    private fun loadShareInfo() {
        // Because it passes WHAT_SHARE_READY, sendRequest always fetches here rather than opening
        // the dialog.
        sendRequest(WHAT_SHARE_READY)
    }

    /**
     * Opens the share dialog only when the info is ready and the code is not WHAT_SHARE_READY.
     * Otherwise it fetches the info and posts the same code when the fetch completes, so the
     * caller's message handler decides what happens next. Fetch failures post
     * WHAT_REQUEST_SHARE_FAIL with the error text.
     */
    private fun sendRequest(what: Int) {
        if (shareReady && WHAT_SHARE_READY != what) {
            ShareDialog(this, getShareService().getShareInfo(), shareListener).showShareDialog()
        } else {
            getShareService().fetchShareInfo(object : SessionErrorHandler() {
                override fun onFinish() {
                    sendEmptyMessage(what)
                }

                override fun handleError(error: String, code: Int) {
                    sendMessage(WHAT_REQUEST_SHARE_FAIL, error)
                }
            })
        }
    }

    /**
     * Shared by ShareDialog and by the bridge's shareWeb. Starting a share clears the service's
     * cached share info; errors and cancels only show a toast.
     */
    private val shareListener = object : UMShareListener {
        override fun onStart(share_media: SHARE_MEDIA) {
            getShareService().clearShareCache()
        }

        override fun onResult(platform: SHARE_MEDIA) {
        }

        override fun onError(platform: SHARE_MEDIA, t: Throwable) {
            var tpal_result = Toast.makeText(this@WebActivity, "分享失败", Toast.LENGTH_SHORT)
            tpal_result.show()

        }

        override fun onCancel(platform: SHARE_MEDIA) {
            var tpal_result = Toast.makeText(this@WebActivity, "取消分享", Toast.LENGTH_SHORT)
            tpal_result.show()
        }

    }

    /**
     * Every method is called from JavaScript on a background thread, so UI work and activity
     * starts are posted with runOnUiThread. JSON arguments are parsed with org.json, which throws
     * JSONException when a required key is missing.
     */
    inner class JsBridge(private val activity: WebActivity) {
        @JavascriptInterface
        fun mangoPay(type: String, orderID: String) {
            payChannel = type
            if (type.isEmpty()) {
                runOnUiThread {
                    Toast.makeText(this@WebActivity, "请选择支付方式", Toast.LENGTH_SHORT).show()
                }
            } else {
                loadOrderDetail(orderID, type)
            }
        }

        @JavascriptInterface
        fun backApp() {
            finish()
        }

        @JavascriptInterface
        fun downImage(img: String) {
            logWithTag("img=$img")
            runOnUiThread {
                Glide.with(activity).load(img).asBitmap().toBytes().into(object : SimpleTarget<ByteArray>() {
                    override fun onResourceReady(resource: ByteArray?, glideAnimation: GlideAnimation<in ByteArray>?) {
                        tryQuietly {
                            activity.saveImage("year", resource ?: ByteArray::class.java.newInstance())
                        }
                    }
                })
            }
        }

        @JavascriptInterface
        fun toFriendPage() {
            runOnUiThread {
                this@WebActivity.startActivity<MyInvestFriendActivity>()
            }
        }

        @JavascriptInterface
        fun joinEbike(joinEBike: String) { //去报名
            val jManager = JSONObject(joinEBike)
            var term = jManager.getString("term")
            var amount = jManager.getInt("amount")
            runOnUiThread {
                finish()
                this@WebActivity.startActivity<JoinMangoBikeOrderActivity>("term" to term, "amount" to amount)
            }
        }

        @JavascriptInterface
        fun buyGroup(buyGroupMsg: String) {
            val jManager = JSONObject(buyGroupMsg)
            var path = jManager.getString("path")
            var type = jManager.getString("type")
            val jData = JSONObject(jManager.getString("data"))
            payChannel = jData.getString("channel")
            var amount = jData.getInt("amount")
            var originalAmount = jData.getInt("originalAmount")
            var buyCardDirectType = jData.getInt("buyCardDirectType")
            Log.e("asd", "1")
            if (payChannel.isEmpty()) {
                runOnUiThread { Toast.makeText(this@WebActivity, "请选择支付方式", Toast.LENGTH_SHORT).show() }
                return
            } else {
                // 根据支付渠道进行相应支付
                buyTicket(type, amount, payChannel, originalAmount, buyCardDirectType, path)
            }
        }

        @JavascriptInterface
        fun jumpApp(jumpMsg: String) {  //点击跳转到某个页面
            val jManager = JSONObject(jumpMsg)
            var type = jManager.getString("type")
            val jData = JSONObject(jManager.getString("data"))
            var link = jData.getString("link")
            var linkType = jData.getInt("linkType")
            var webTitle = jData.getString("title")
            handleWebProtocol(this@WebActivity, link, -1, webTitle, linkType)
        }

        @JavascriptInterface
        fun saveImgH5(saveImgMsg: String) {
            val jManager = JSONObject(saveImgMsg)
            val jData = JSONObject(jManager.getString("data"))
            val url = jData.getString("url")
            var bol = ImageUtil.saveToGallery(activity, url)
            runOnUiThread {
                if (bol) {
                    var tpal_result = Toast.makeText(this@WebActivity, "图片成功保存到本地", Toast.LENGTH_SHORT)
                    tpal_result.show()
                } else {
                    var tpal_result = Toast.makeText(this@WebActivity, "图片保存到本地失败", Toast.LENGTH_SHORT)
                    tpal_result.show()
                }
            }
        }

        @JavascriptInterface
        fun shareFriend(shareFried: String) {
            val jManager = JSONObject(shareFried)
            var title = jManager.getString("title")
            var detail = jManager.getString("detail")

            val userId = UserSession.instance.accountId
            val defaultRegion = UserSession.instance.regionId
            val shareUrl = AppConstants.instance.shareRebateAppUrl + "?region=" + defaultRegion + "&user=" + userId
            runOnUiThread {
                shareWeb(0, title, detail, shareUrl)
            }
        }

        @JavascriptInterface
        fun shareFriendCircle(shareFriendCircle: String) {
            val jManager = JSONObject(shareFriendCircle)
            var title = jManager.getString("title")
            var detail = jManager.getString("detail")
            val userId = UserSession.instance.accountId
            val defaultRegion = UserSession.instance.regionId
            val shareUrl = AppConstants.instance.shareRebateAppUrl + "?region=" + defaultRegion + "&user=" + userId
            runOnUiThread {
                shareWeb(1, title, detail, shareUrl)
            }
        }

        /**
         * share_type indexes this array. Only 0 and 1 are handled, so any other value shares
         * nothing.
         */
        private val platforms: Array<SHARE_MEDIA> = arrayOf(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
        private fun shareWeb(share_type: Int, title: String, detail: String, shareUrl: String) {

            when (share_type) {
                0 -> {
                    val shareHandler = ShareAction(this@WebActivity).setPlatform(platforms[share_type])
                            .setCallback(shareListener)
                    val web = UMWeb(shareUrl)
                    web.title = title
                    web.setThumb(UMImage(this@WebActivity, R.drawable.logo_new))
                    web.description = detail
                    shareHandler.withMedia(web).share()
                }
                1 -> {
                    val shareHandler = ShareAction(this@WebActivity).setPlatform(platforms[share_type])
                            .setCallback(shareListener)
                    val web = UMWeb(shareUrl)
                    web.title = title
                    web.setThumb(UMImage(this@WebActivity, R.drawable.logo_new))
                    web.description = detail
                    shareHandler.withMedia(web).share()
                }
            }
        }

        @JavascriptInterface
        fun toRedEnvelopePage() {
            runOnUiThread {
                this@WebActivity.startActivity<MyRedPacketActivity>()
            }
        }

        @JavascriptInterface
        fun toInitInviteFriends() {
            runOnUiThread {
                sendRequest(WHAT_SHARE_READY)
            }
        }

        @JavascriptInterface
        fun toInviteFriends() {
            runOnUiThread {
                sendRequest(WHAT_REQUEST_SHARE_DONE)
            }
        }

        @JavascriptInterface
        fun navigateToCommutingCard(jsonString: String) {
            val jManager = JSONObject(jsonString)
            var name = jManager.getString("name")
            var amount = jManager.getLong("amount")
            var originalAmount = jManager.getLong("originalAmount")
            var description = jManager.getString("description")
            var notice = jManager.getString("notice")

            this@WebActivity.startActivity<SeasonCommutesActivity>("name" to name, "amount" to amount, "originalAmount" to originalAmount, "description" to description, "notice" to notice)
            finish()
        }
    }

    /**
     * The download is queued with the system DownloadManager. The notification stays visible after
     * completion, and the file is added to the media scanner.
     */
    private fun downloadFile(url: String, contentDisposition: String, mimetype: String) {
        //解析下载地址  
        val request = DownloadManager.Request(Uri.parse(url))
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        //  允许在计费流量下下载
        request.setAllowedOverMetered(true)
        //  允许该记录在下载管理界面可见
        request.setVisibleInDownloadsUi(true)
        //  允许漫游时下载
        request.setAllowedOverRoaming(true)
        //  允许下载的网路类型
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
        //  设置下载文件保存的路径和文件名
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
        Log.e("fileName:", fileName)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        //  添加一个下载任务
        val downloadId = downloadManager.enqueue(request)

    }

    inner class DownloadCompleteReceiver : BroadcastReceiver() {
        /**
         * This acts on any completed-download broadcast received while registered, and tries to
         * open the download ID that the broadcast names.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action) {
                toast(this@WebActivity, "下载完成")
                val downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                installApk(context, downId)
            }
        }

        /**
         * Opens the finished file with ACTION_VIEW, using the URI and MIME type that
         * DownloadManager reports. Nothing happens when the URI is null, for example when the ID
         * was missing and defaulted to -1. FLAG_ACTIVITY_NEW_TASK lets the start work from a
         * context that need not be an Activity.
         */
        private fun installApk(context: Context, downloadApkId: Long) {
            val downloader = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downFileType = downloader.getMimeTypeForDownloadedFile(downloadApkId)//自动获取类型
            val downFileUri = downloader.getUriForDownloadedFile(downloadApkId)//自动获取uri
            if (downFileUri != null) {
                val handlerIntent = Intent()
                handlerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                handlerIntent.action = Intent.ACTION_VIEW
                handlerIntent.setDataAndType(downFileUri, downFileType)
                context.startActivity(handlerIntent)
            }
        }
    }

    /**
     * For the car source and the invite-friend source, Back first steps back through the WebView
     * history. For every other source it leaves the page at once.
     */
    override fun onBackPressed() {
        if (from == AppConstants.instance.fromCarSource) {
            if (webView.canGoBack()) {
                webView.goBack()//返回上一页面
            } else {
                super.onBackPressed()
            }
        } else if (from == AppConstants.instance.fromInvestFriendSource) {
            if (webView.canGoBack()) {
                webView.goBack()//返回上一页面
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * For the ad source, MainActivity is started before closing, so every exit path returns to it,
     * including backApp and the finish calls made by the bridge.
     */
    override fun finish() {
        if (from == AppConstants.instance.fromAdSource) {
            startActivity<MainActivity>()
        }
        super.finish()
    }

    override fun onPause() {
        super.onPause()
        ActivityHelper.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is torn down after super.onDestroy, so its clients stop calling into this
        // activity.
        destroyWebView()
    }

    /**
     * Clearing both clients stops progress and navigation callbacks before destroy releases the
     * WebView.
     */
    fun destroyWebView() {
        webView.setWebChromeClient(null)
        webView.setWebViewClient(null)
        webView.removeAllViews()
        webView.destroy()
    }

    private fun getPayService(): AdPayManager {
        if (payService == null) {
            payService = AdPayManager()
        }
        return payService!!
    }

    /**
     * Called from the bridge thread, so the spinner is shown through loadingView.post. Once the
     * order detail for orderId arrives, payOrder runs on the UI thread with the same channel; a
     * failure hides the spinner again.
     */
    private fun loadOrderDetail(orderId: String, channel: String) {
        loadingView.post {
            loadingView.setViewVisible(true)
        }
        getPayService().fetchAdPayDetail(object : SessionErrorHandler() {
            override fun onFinish() {
                runOnUiThread {
                    toast(this@WebActivity, "正在获取订单")
                    payOrder(channel)
                }
            }

            override fun handleError(error: String, code: Int) {
                runOnUiThread {
                    toast(this@WebActivity, "获取订单详情失败")
                    loadingView.post {
                        loadingView.setViewVisible(false)
                    }
                }
            }
        }, orderId)
    }

    /**
     * Sends the group-buy payment request. On success it sets buyCardMode, so later polling uses
     * queryTicket and replies through isApply. The type argument is not part of the request.
     */
    private fun buyTicket(type: String, amount: Int, channel: String, originalAmount: Int, buyCardDirectType: Int, path: String) {
        var payService = getPayService()
        val inf = object : SessionErrorHandler() {
            override fun onFinish() {
                buyCardMode = true
                sendEmptyMessage(WHAT_ORDER_READY)
            }

            override fun handleError(error: String, code: Int) {
                runOnUiThread {
                    val hint = getString(R.string.recharge_get_ticket_fail)
                    val msg = String.format(hint, error)
                    toast(this@WebActivity, msg)
                    loadingView.post {
                        loadingView.setViewVisible(false)
                    }
                }
            }
        }
        var pay = BuyingGroupPay()
        pay.amount = amount
        pay.originalAmount = originalAmount
        pay.channel = channel
        pay.buyCardDirectType = buyCardDirectType
        payService.payBuyingGroup(inf, pay, path)
    }

    /**
     * Builds the ad payment from the detail fetched by loadOrderDetail, so it must run after that
     * call succeeds. A missing bill is replaced by a new Bill, whose total is sent.
     */
    private fun payOrder(channel: String) {
        var payService = getPayService()
        val inf = object : SessionErrorHandler() {
            override fun onFinish() {
                buyCardMode = false
                sendEmptyMessage(WHAT_ORDER_READY)
            }

            override fun handleError(error: String, code: Int) {
                runOnUiThread {
                    val hint = getString(R.string.recharge_get_ticket_fail)
                    val msg = String.format(hint, error)
                    toast(this@WebActivity, msg)
                    loadingView.post {
                        loadingView.setViewVisible(false)
                    }
                }
            }
        }
        var pay = BodRequstAdPay()
        pay.channel = channel
        pay.order = payService.getAdPayDetail()._id
        pay.amount = (payService.getAdPayDetail().bill ?: AdPayDetailBean.Bill::class.java.newInstance()).total
        payService.payAdPay(inf, pay)
    }

    // 支付宝支付流程
    private fun payAlipay(payInfo: String) {
        // PayTask.payV2 blocks until the Alipay flow ends, so it runs on a new thread. The result
        // comes back through the handler as WHAT_PAY_RESULT.
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE)
        val payRunnable = Runnable {
            // 构造PayTask 对象
            val alipay = PayTask(this@WebActivity)
            // 调用支付接口，获取支付结果
            val result = alipay.payV2(payInfo, true)
            val msg = Message()
            msg.what = WHAT_PAY_RESULT
            val bundle = Bundle()
            bundle.putBoolean("wait", true)
            msg.data = bundle
            msg.obj = result
            handler.sendMessage(msg)
        }
        Thread(payRunnable).start()
    }

    // 微信支付流程返回
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled result or missing data is treated as unknown status, and no ticket query is
        // started.
        if (resultCode == RESULT_CANCELED || data == null) {
            val msg = getString(R.string.recharge_may_has_problem)
            toast(this, msg)
            return
        }
        // Only the pair 1096/1097 carries pay_result and error_msg extras. "success" moves on to
        // the ticket query; any other value shows error_msg.
        if (requestCode == 1096 && resultCode == 1097) {
            val result = data!!.extras!!.getString("pay_result")
            val msg = data!!.extras!!.getString("error_msg")
            if ("success" == result) {
                sendEmptyWaitMessage(WHAT_QUERY_RESULT)
            } else {
                sendMessage(WHAT_ORDER_ERROR, msg)
            }
        } else {
            var msg = getString(R.string.recharge_may_has_problem)
            toast(this, msg)
        }
    }

    /**
     * Fetches the ticket charge after an ad payment; the answer is handled in WHAT_TICKET_INQUIRE,
     * and errors go to WHAT_ORDER_ERROR.
     */
    private fun loadTicket(ticketId: String) {
        showWaiting()
        getPayService().loadTicketCharge(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(WHAT_TICKET_INQUIRE)
            }

            override fun handleError(error: String, code: Int) {
                sendMessage(WHAT_ORDER_ERROR, error)
            }
        }, ticketId)
    }

    /**
     * Fetches the ticket charge after a group-buy payment; the answer is handled in
     * WHAT_IS_APPLY_TRUE, and errors go to WHAT_IS_APPLY_FAIL.
     */
    private fun queryTicket(ticketId: String) {
        showWaiting()
        getPayService().refreshTicketCharge(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(WHAT_IS_APPLY_TRUE)
            }

            override fun handleError(error: String, code: Int) {
                sendMessage(WHAT_IS_APPLY_FAIL, error)
            }
        }, ticketId)
    }

    private fun getShareService(): InviteRepository {
        if (shareService == null) {
            shareService = InviteRepository()
        }
        return shareService!!
    }

    /**
     * When the user comes back to the invite-friend page after share info is ready (for example,
     * after a share), the page is reloaded from url.
     */
    override fun onResume() {
        super.onResume()
        if (from == AppConstants.instance.fromInvestFriendSource && shareReady) {
            webView.loadUrl(url)
        }
    }

    /**
     * Writes the bytes to a "mango" folder on external storage, named by the current time in
     * milliseconds with a .png suffix, and creates the folder if needed. IOExceptions are printed
     * and not rethrown.
     */
    fun saveImage(imgName: String, resource: ByteArray) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            var outputStream: FileOutputStream? = null
            try {
                val sdDir = Environment.getExternalStorageDirectory()
                val SdCardPath = sdDir.canonicalPath + "/mango"
                val path = File(SdCardPath)
                //如果不存在，那就建立这个文件夹
                if (!path.exists()) {
                    path.mkdirs()
                }
                val picName = SdCardPath + "/" + System.currentTimeMillis() + ".png"

                /*文件输出流*/
                outputStream = FileOutputStream(picName)
                outputStream!!.write(resource)

                Toast.makeText(this, "图片已保存到" + SdCardPath, Toast.LENGTH_SHORT).show()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    if (null != outputStream) {
                        outputStream!!.close()
                    }
                    // This sits in finally, so the media scan broadcast is sent from a new thread
                    // whether or not the write succeeded. It names the file with imgName.
                    Thread(Runnable {
                        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                        intent.data = android.net.Uri.fromFile(File(imgName))
                        this@WebActivity.sendBroadcast(intent)
                    }).start()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

        } else {
            Toast.makeText(this, "请检查SD卡是否可用", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Message codes dispatched in onMessage. WHAT_ARGS_MESSAGE is the bundle key the error
     * branches read their text from.
     */
    companion object {
        private const val WHAT_ORDER_READY = 1
        private const val WHAT_QUERY_RESULT = 2
        private const val WHAT_ORDER_ERROR = 3
        private const val WHAT_TICKET_INQUIRE = 4
        private const val WHAT_SHARE_READY = 5
        private const val WHAT_REQUEST_SHARE_FAIL = 6
        private const val WHAT_REQUEST_SHARE_DONE = 7
        private const val WHAT_IS_APPLY_FAIL = 13
        private const val WHAT_IS_APPLY_TRUE = 14
        private const val WHAT_PAY_RESULT = 16
        private const val WHAT_ARGS_MESSAGE = "msg"
    }
}
