package com.zenbeto.mango.core.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Environment

/**
 * 设备与应用信息
 */
object DeviceUtils {
    /** 中国大陆手机号：1 开头的 11 位数字 */
    fun isPhoneNumber(tel: String?): Boolean = tel != null && tel.matches(Regex("^1[0-9]{10}$"))

    fun isSdCardMounted(): Boolean = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context): Int = context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    fun getVersionName(context: Context): String = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    fun copyToClipboard(context: Context, text: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text ?: ""))
    }
}
