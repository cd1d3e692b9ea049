package com.pelmebex.app

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import com.zenbeto.mango.core.app.openPage

/**
 * 间隔不足 500ms 的重复点击只响应第一次
 */
fun View.setDebouncedClickListener(click: (View) -> Unit) {
    var lastClick = 0L
    setOnClickListener { v ->
        val now = SystemClock.elapsedRealtime()
        if (now - lastClick >= 500L) {
            lastClick = now
            click(v)
        }
    }
}

/**
 * 打开网页：WebActivity 读取 title、url、from
 */
fun Context.openWebPage(title: String?, url: String?, from: String? = "") {
    val intent = Intent().setClassName(this, "com.zenbeto.mango.activity.index.WebActivity")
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
    when (linkType) {
        1 -> openPage(link)
        2 -> openWebPage(title, link, AppConstants.fromWebTokenSource)
        else -> openWebPage(title, link)
    }
}

/**
 * 应用内页面链接
 */
fun openLinkPage(context: Context, link: String?, jumpType: Int) = context.handleWebProtocol(link, jumpType, "", 1)
