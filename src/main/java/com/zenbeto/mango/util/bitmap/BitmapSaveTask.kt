/*
 * Downloads an image at its original size, writes it as a JPEG into a cache directory on external
 * storage, and reports the outcome through a BitmapCallback. run loads the bitmap and keeps it in
 * a field, and then saveBitmap writes the file. On success it swaps the image path recorded in
 * UserSession for the new one and calls onSuccess. It calls onError when writing leaves no file.
 */
package com.zenbeto.mango.util.bitmap

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.service.cache.UserSession
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 图片下载保存任务
 */
class BitmapSaveTask(
    private val context: Context,
    private val url: String,
    private val callBack: BitmapCallback
) : Runnable {
    private var imageFile: File? = null
    private var bitmap: Bitmap? = null

    override fun run() {
        try {
            // get() blocks the calling thread until Glide finishes or fails, and a failure lands
            // in the catch below and triggers onError.
            bitmap = Glide.with(context).load(url).asBitmap()
                .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get()
            if (bitmap != null) {
                // If loading yields null, saveBitmap is not reached and no callback fires.
                saveBitmap(bitmap!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // This also catches an exception thrown out of onSuccess, so in that case onError
            // follows onSuccess.
            callBack.onError()
        }
    }

    /**
     * 保存图片
     */
    @Throws(IllegalAccessException::class, InstantiationException::class)
    fun saveBitmap(bmp: Bitmap) {
        val path = Environment.getExternalStorageDirectory().toString() + File.separator +
                AppConfig.cacheFileName
        val saveDir = File(path, "")
        if (!saveDir.exists()) {
            saveDir.mkdirs()
        }
        val timeStamp = System.currentTimeMillis().toString()
        // Names the file by the current time in milliseconds, so each save creates a new file
        // instead of overwriting the last one.
        imageFile = File(saveDir, "$timeStamp.jpg")
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(imageFile!!)
            // Quality 100 is the highest JPEG setting, and a false return is turned into an
            // exception so the partial file is deleted in the catch.
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                throw IOException("compress failed")
            }
            fos.flush()
        } catch (e: Exception) {
            e.printStackTrace()
            imageFile?.delete()
        } finally {
            // 回调在 finally 中执行；关闭流失败时不回调
            try {
                fos?.close()
                // Checks the field set in run, not bmp, and relies on the catch above having
                // deleted a file whose write failed.
                if (bitmap != null && imageFile!!.exists()) {
                    //存储保存路径
                    //删除老的图片
                    val oldFile = UserSession.getPrefString(
                        AppConfig.adImageSpFile, AppConfig.adPicKey
                    )
                    // Removes the previously saved image before the new path is recorded, so only
                    // the latest download stays on disk under adPicKey.
                    val f = File(oldFile)
                    if (f.exists()) {
                        f.delete()
                    }
                    //record savePath
                    UserSession.putPrefString(
                        AppConfig.adImageSpFile, AppConfig.adPicKey, imageFile!!.path
                    )
                    callBack.onSuccess(bitmap!!)
                } else {
                    callBack.onError()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
