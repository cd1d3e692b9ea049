/*
 * Downloads the app package with OkHttp on a background thread, writes it to a local file and then
 * opens the system installer. prepareUpdate shows a DownloadProgressDialog and enqueues the
 * request. The response callback streams the body to disk and posts progress, completion or
 * failure to the main thread through mainHandler. call stays set from the start of a download
 * until onCompleted, onFailed or release clears it, and only then can another download start.
 */
package com.zenbeto.mango.component.update

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.support.v4.content.FileProvider
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.page.DownloadProgressDialog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 下载新版本安装包并交给系统安装；下载时显示进度
 */
class UpdateModel(private val activity: Activity) : DownloadProgressDialog.ProgressListener {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var call: Call? = null
    private var dialog: DownloadProgressDialog? = null
    private var apkFile: File? = null

    /**
     * Downloads the package into the app's download folder under fileName. A second tap while one
     * download runs is ignored.
     */
    fun prepareUpdate(fileName: String) {
        if (call != null) return
        // Falls back to internal storage when external files are not available.
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: activity.filesDir
        val file = File(dir, fileName)
        apkFile = file
        dialog = DownloadProgressDialog(activity, this).apply {
            show()
            updateProgress(0)
        }
        // 安装包与下载页同目录
        val request = Request.Builder().url(AppConfig.downloadPageUrl + APK_NAME).build()
        call = OkHttpClient().newCall(request).apply {
            enqueue(object : Callback {
                override fun onFailure(c: Call, e: IOException) {
                    // A cancel from release also lands here and is kept silent.
                    if (!c.isCanceled) mainHandler.post { onFailed() }
                }

                override fun onResponse(c: Call, response: Response) {
                    try {
                        val body = response.body()
                        if (!response.isSuccessful || body == null) throw IOException("HTTP " + response.code())
                        val total = body.contentLength()
                        var read = 0L
                        // Starting at -1 makes sure the first percent, even 0, is posted.
                        var shown = -1
                        FileOutputStream(file).use { out ->
                            body.byteStream().use { input ->
                                val buffer = ByteArray(8192)
                                while (true) {
                                    val n = input.read(buffer)
                                    if (n < 0) break
                                    out.write(buffer, 0, n)
                                    read += n
                                    // For example, a 10,485,760-byte package read in 8,192-byte
                                    // chunks takes 1,280 reads but posts only about 101 distinct
                                    // percents. An unknown length (contentLength -1) stays at 0.
                                    val percent = if (total > 0) (read * 100 / total).toInt() else 0
                                    if (percent != shown) {
                                        shown = percent
                                        mainHandler.post { dialog?.updateProgress(percent) }
                                    }
                                }
                            }
                        }
                        mainHandler.post { onCompleted() }
                    } catch (e: IOException) {
                        // The partial file is removed, and no completion is posted, so a broken
                        // package is not handed to the installer.
                        file.delete()
                        if (!c.isCanceled) mainHandler.post { onFailed() }
                    } finally {
                        response.close()
                    }
                }
            })
        }
    }

    /**
     * The package is handed to the system installer.
     */
    override fun onCompleted() {
        call = null
        dismissDialog()
        val file = apkFile ?: return
        val intent = Intent(Intent.ACTION_VIEW)
        // From API 24 a file URI cannot be passed to another app, so a FileProvider content URI
        // with read permission is used instead. Its authority must match a provider the app
        // declares.
        val uri = if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            FileProvider.getUriForFile(activity, activity.packageName + ".fileProvider", file)
        } else {
            Uri.fromFile(file)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            activity.toast("无法安装，请手动更新")
        }
    }

    private fun onFailed() {
        call = null
        dismissDialog()
        activity.toast("下载失败，请手动更新")
    }

    private fun dismissDialog() {
        dialog?.let { if (it.isShowing) it.dismiss() }
        dialog = null
    }

    fun release() {
        call?.cancel()
        call = null
        dismissDialog()
        // Dropping pending main-thread posts keeps a late progress or completion from reaching a
        // closed dialog or the installer.
        mainHandler.removeCallbacksAndMessages(null)
    }

    companion object {
        private const val APK_NAME = "mango.apk"
    }
}
