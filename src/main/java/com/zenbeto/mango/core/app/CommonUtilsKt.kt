/*
 * Top-level helpers shared across the app: null and blank fallbacks, toasts, exception wrappers
 * that print and optionally report to analytics, navigation to in-app pages through the app scheme
 * URI or to an external browser, view visibility and checkbox helpers, and nine-digit code
 * extraction. Most helpers are extensions. The end of the file repeats several of them as plain
 * functions that take the receiver as the first argument, each with an explicit JVM name.
 */
package com.zenbeto.mango.core.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Toast
import com.umeng.analytics.MobclickAgent
import com.zenbeto.mango.core.util.DeviceUtils
import java.util.regex.Pattern

/**
 * 提取字符串中的纯数字（9位）
 * @param rex 正则
 * @return 提取出来的结果
 */
fun String.extractCode(rex: String): String {
    // The whole trimmed text must match rex, since matches() is used rather than find(); only then
    // is the first run of nine digits taken, e.g. "ab123456789012" gives "123456789", and a match
    // with no such run gives an empty result.
    val p = Pattern.compile(rex) //正则表达式
    val m = p.matcher(this.trim()) //操作的字符串
    if (m.matches()) {
        val p1 = Pattern.compile("[" + "0-9" + "]{9}")//要截取的长度
        val m1 = p1.matcher(this.trim()) //操作的字符串
        val str = StringBuffer()
        if (m1.find()) {
            str.append(m1.group());
        }
        return str.toString()
    } else {
        // Otherwise the text between the first "=" and the next one must be exactly nine
        // characters, e.g. "id=123456789" gives "123456789"; input without "=" gives
        // "".
        return if (this.split("=").getOrNull(1)?.length == 9) this.split("=")[1] else ""
    }
}

//---------------------- Extension functions ----------------------
inline fun <reified T : Any> T?.orNewInstance(fallback: T? = null): T = this ?: fallback ?: T::class.java.newInstance()
/**
 * Returns this, then fallback, then a new ArrayList, so each call that has neither gets its own
 * empty list.
 */
fun <T : Any> List<T>?.orEmptyList(fallback: List<T>? = null): List<T> = this ?: fallback ?: ArrayList()
/**
 * Blank means null, empty or whitespace only; blank input returns the fallback through !!, so a
 * null fallback with blank input throws NullPointerException.
 */
fun String?.ifBlank(fallback: String? = ""): String = if (this.isNullOrBlank()) fallback!! else this
fun Int?.orZero(): Int= this ?: 0
fun Double?.orZero(): Double = this ?: 0.0

/**
 * 布局根视图，onCreateView 之前或 onDestroyView 之后调用会抛异常
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView()")

/**
 * Does nothing while the fragment is detached, because context is then null.
 */
fun Fragment.toast(message: Any) {
    this.context?.showToast(message, Toast.LENGTH_SHORT)
}

fun Context.toast(message: Any) {
    showToast(message, Toast.LENGTH_SHORT)
}
fun Context.longToast(message: Any) {
    showToast(message, Toast.LENGTH_LONG)
}

/**
 * The message is shown through toString(), so numbers and other objects can be passed directly.
 */
private fun Context.showToast(message: Any, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message.toString(), duration).show()
}

/**
 * Catches only Exception, so Errors still propagate; each caught exception is sent to
 * MobclickAgent with BaseApp.app, so this must not run before BaseApp.onCreate has set app.
 */
fun <T> tryOrNull(TRY: () -> T): T? {
    return try {
        TRY()
    }
    catch (e: Exception) {
        MobclickAgent.reportError(BaseApp.app, e) // 上报异常到友盟
        e.printStackTrace()
        null
    }
}

/**
 * Behaves like tryOrNull but skips the analytics report, so it does not depend on BaseApp.app.
 */
fun <T> tryQuietly(TRY: () -> T): T? {
    return try {
        TRY()
    }
    catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * Yields TRY's value, or CATCH's value after reporting and printing; FINALLY runs in both cases,
 * and with the defaults a failure yields null.
 */
fun <T> tryCatchFinally(TRY    : () -> T,
                        CATCH  : (Exception) -> T? = { null },
                        FINALLY: () -> Unit = {}) : T? = try {
    TRY()
} catch (e: Exception) {
    MobclickAgent.reportError(BaseApp.app, e) // 上报异常到友盟
    e.printStackTrace()
    CATCH(e)
} finally {
    FINALLY()
}

/**
 * The intent carries only data, so the system resolves it by the scheme URI; when no activity
 * matches, a toast is shown instead of a crash.
 */
fun Context.openPage(path: String? = "") {
    try {
        val uri = Uri.parse(AppConfig.appSchemeUrl + path)
        val intent = Intent()
        intent.data = uri
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        toast("未找到相应页面")
    }
}
/**
 * Same resolution as openPage, but the started page returns its result to this activity's
 * onActivityResult under requestCode.
 */
fun Activity.openPageForResult(path: String? = "" , requestCode: Int) {
    try {
        val uri = Uri.parse(AppConfig.appSchemeUrl + path)
        val intent = Intent()
        intent.data = uri
        startActivityForResult(intent, requestCode)
    } catch (e: ActivityNotFoundException) {
        toast("未找到相应页面")
    }
}

/**
 * 跳转浏览器打开输入的网址，无可用浏览器时复制到剪贴板
 * @param url
 */
fun Context.openBrowser(url:String) {
    // Checks resolveActivity up front instead of catching the exception, and the clipboard gets
    // the original untrimmed url.
    var uri = Uri.parse(url.trim())
    var intent = Intent("android.intent.action.VIEW", uri)
    if (intent.resolveActivity(packageManager) != null) {
        startActivity(intent)
    } else {
        DeviceUtils.copyToClipboard(this,url)
        toast("已复制")
    }
}

/**
 * Uses GONE rather than INVISIBLE, so a hidden view also gives up its space in the layout.
 */
fun View.setViewVisible(visible : Boolean) {
   if (visible) {
       this.visibility = View.VISIBLE
   } else {
       this.visibility = View.GONE
   }
}

/**
 * Walks the view tree depth-first and sets every CheckBox found at any level; other leaf views are
 * left unchanged.
 */
fun View.setCheckedRecursive(checked: Boolean) {
    if (this is ViewGroup) {
        val count = this.childCount
        if (count>0) {
            repeat(count) { this.getChildAt(it).setCheckedRecursive(checked) }
        }
    } else if (this is CheckBox) {
        isChecked = checked
    }
}

/**
 * 写入 SharedPreferences 前把 null 换成空字符串
 */
fun valueOrDefault(value: String?): String = value.nullToEmpty()

/**
 * 请求签名中的字符串，null 按空字符串处理
 */
fun String?.iBStr(): String = nullToEmpty()

/**
 * 把字符串里的null转换成空字符串
 */
fun String?.nullToEmpty(): String {
    if (this == null) {
        return ""
    } else {
        return this
    }
}

//---------------------- Call forms used by callers that pass the receiver first ----------------------
@JvmName("toastIn")
fun toast(context: Context, message: Any) = context.toast(message)

/**
 * Each wrapper needs its own JvmName, because an extension compiles to a static method with the
 * receiver as its first parameter and would clash with a top-level function of the same name and
 * parameter types.
 */
@JvmName("setVisibleOf")
fun setViewVisible(view: View, visible: Boolean) = view.setViewVisible(visible)

@JvmName("openPageFrom")
fun openPage(context: Context, path: String? = "") = context.openPage(path)

@JvmName("openBrowserFrom")
fun openBrowser(context: Context, url: String) = context.openBrowser(url)

@JvmName("setCheckedRecursiveOf")
fun setCheckedRecursive(view: View, checked: Boolean) = view.setCheckedRecursive(checked)

@JvmName("nullToEmptyOf")
fun nullToEmpty(text: String?): String = text.nullToEmpty()

@JvmName("ifBlankOf")
fun ifBlank(text: String?, fallback: String?): String = text.ifBlank(fallback)

@JvmName("orEmptyListOf")
fun <T : Any> orEmptyList(list: List<T>?): List<T> = list.orEmptyList()

/**
 * 空值转换为空字符串
 */
fun String?.extractCode(): String = nullToEmpty()

@JvmName("extractCodeOf")
fun extractCode(text: String?): String = text.extractCode()

/**
 * Shares its JVM name with the one-argument form above, and the different parameter counts keep
 * the two as separate overloads.
 */
@JvmName("extractCodeOf")
fun extractCode(text: String, rex: String): String = text.extractCode(rex)
