/*
 * Shared page helpers: a click listener that drops fast repeats, starters for the web page and for
 * app-scheme pages, formatters that turn fen into yuan and metres into kilometres, and a login
 * gate. Each extension has a plain twin so Java code can pass the receiver as the first argument.
 * handleWebProtocol is the switch: link type 1 goes through openAppPage, and every other type goes
 * through openWebPage. openLinkPage and dispatchProtocol reach the same two paths.
 */
package com.pelmebex.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import com.pelmebex.log.NumberUtil
import com.zenbeto.mango.activity.account.LoginCheckActivity
import com.zenbeto.mango.activity.index.WebActivity
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.service.cache.UserSession
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 间隔不足 500ms 的重复点击只响应第一次
 */
fun View.setDebouncedClickListener(click: (View) -> Unit) {
    // The listener lambda captures this value, so each call keeps its own last time. Starting at 0
    // lets the first tap through.
    var lastClick = 0L
    setOnClickListener { v ->
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime does not jump when the wall clock changes. With taps at 1000, 1300 and
        // 1600 ms, 1000 fires and 1300 is dropped (300 ms) without moving the timer. 1600 then
        // fires, being 600 ms after 1000.
        if (now - lastClick >= 500L) {
            lastClick = now
            click(v)
        }
    }
}

/**
 * The extension compiles to a static method that takes the receiver first, which would give this
 * twin the same JVM signature. The separate JvmName here and on the other twins avoids that clash.
 */
@JvmName("setDebouncedClickListenerOf")
fun setDebouncedClickListener(view: View, click: (View) -> Unit) = view.setDebouncedClickListener(click)

/**
 * 打开网页：WebActivity 读取 title、url、from
 */
fun Context.openWebPage(title: String?, url: String?, from: String? = "") {
    val intent = Intent(this, WebActivity::class.java)
    intent.putExtra("title", title ?: "")
    intent.putExtra("url", url ?: "")
    intent.putExtra("from", from ?: "")
    startActivity(intent)
}

@JvmName("openWebPageFrom")
fun openWebPage(context: Context, title: String?, url: String?, from: String? = "") = context.openWebPage(title, url, from)

/**
 * 按链接类型跳转：0 网页，1 应用内页面，2 带登录凭证的网页
 */
fun Context.handleWebProtocol(link: String?, jumpType: Int = -1, title: String? = "", linkType: Int = 0) {
    // jumpType is read only for type 1. Type 2 tags the page with AppConstants.fromWebTokenSource,
    // and type 0 or any other value opens it with an empty from.
    when (linkType) {
        1 -> openAppPage(link, jumpType)
        2 -> openWebPage(title, link, AppConstants.fromWebTokenSource)
        else -> openWebPage(title, link)
    }
}

@JvmName("handleWebProtocolFrom")
fun handleWebProtocol(context: Context, link: String?, jumpType: Int = -1, title: String? = "", linkType: Int = 0) =
        context.handleWebProtocol(link, jumpType, title, linkType)

/**
 * 应用内页面链接
 */
fun openLinkPage(context: Context, link: String?, jumpType: Int) = context.handleWebProtocol(link, jumpType, "", 1)

/**
 * 应用内页面链接，带上行程 id（目标页面读取 orderId 参数）
 */
fun dispatchProtocol(context: Context, link: String?, jumpType: Int, orderId: String = "") {
    val path = link ?: ""
    // orderId is joined with ? or &, depending on whether the link already has a query. "Trip"
    // with "42" gives "Trip?orderId=42", and "Trip?a=1" gives "Trip?a=1&orderId=42". An empty
    // orderId leaves the link as it is.
    val withOrder = if (orderId.isEmpty()) path else path + (if (path.contains("?")) "&" else "?") + "orderId=" + orderId
    context.openAppPage(withOrder, jumpType)
}

/**
 * 页面路由（AppConfig.appSchemeUrl + 页面名），jumpType 交给页面做来源统计
 */
private fun Context.openAppPage(path: String?, jumpType: Int) {
    try {
        // The intent carries only a URI, so the system picks the page whose filter matches it. If
        // nothing matches, the catch shows a toast.
        val intent = Intent().setData(Uri.parse(AppConfig.appSchemeUrl + path))
        intent.putExtra("jumpType", jumpType)
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        toast("未找到相应页面")
    }
}

/**
 * 金额：分转元并去掉末尾的 0，"1250" -> "12.5"
 */
fun String.formatYuan(): String = NumberUtil.remove0(NumberUtil.d100To0_00(this))

@JvmName("formatYuanOf")
fun formatYuan(fen: String): String = fen.formatYuan()

/**
 * 里程：米转公里，保留两位小数并去掉末尾的 0，"2350" -> "2.35"
 */
fun formatMileage(metres: String): String =
        NumberUtil.remove0(BigDecimal(metres.trim().ifEmpty { "0" }).divide(BigDecimal(1000), 2, RoundingMode.HALF_UP).toPlainString())

/**
 * 里程（简短）：米转公里，保留一位小数，"2350" -> "2.4"
 */
fun formatMileageCompact(metres: String): String =
        NumberUtil.remove0(BigDecimal(metres.trim().ifEmpty { "0" }).divide(BigDecimal(1000), 1, RoundingMode.HALF_UP).toPlainString())

/**
 * 当前的登录页面，登录完成后由后续页面关闭
 */
var currentLoginActivity: Activity? = null

/**
 * 已登录时执行 action，否则进入登录页
 */
fun Context.requireLogin(action: () -> Unit) {
    // When the user is not logged in, action is dropped, not queued. The caller has to run it
    // again after login.
    if (UserSession.isLoggedIn) {
        action()
    } else {
        startActivity(Intent(this, LoginCheckActivity::class.java))
    }
}

@JvmName("requireLoginFrom")
fun requireLogin(context: Context, action: () -> Unit) = context.requireLogin(action)
