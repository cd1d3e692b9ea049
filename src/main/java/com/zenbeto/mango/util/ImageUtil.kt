/*
 * Saves a picture to the media store gallery. loadBitmap either decodes inline base64 data or
 * downloads the image over HTTP, and saveToGallery inserts the bitmap under a time-stamped name.
 * Any failure, whether a network error, undecodable data or a failed insert, ends as false rather
 * than an exception.
 */
package com.zenbeto.mango.util

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL

/**
 * 网页图片保存到相册
 */
object ImageUtil {

    /**
     * url 为图片地址或 data:image/...;base64, 数据；在子线程调用（会下载图片）
     */
    fun saveToGallery(activity: Activity, url: String): Boolean {
        return try {
            // BitmapFactory returns null for data that is not an image, which makes this return
            // false.
            val bitmap = loadBitmap(url) ?: return false
            val name = "mango_" + System.currentTimeMillis()
            // insertImage returns the new item's URI string, or null when the insert fails.
            MediaStore.Images.Media.insertImage(activity.contentResolver, bitmap, name, name) != null
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun loadBitmap(url: String): Bitmap? {
        if (url.startsWith("data:")) {
            // Everything after the first comma is decoded as base64, and the media type before it
            // is not checked.
            val bytes = Base64.decode(url.substringAfter(","), Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
        val connection = URL(url).openConnection() as HttpURLConnection
        // A connect or read stall longer than 10 seconds throws, and saveToGallery then returns
        // false.
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        return try {
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            // The finally block disconnects even when reading or decoding throws.
            connection.disconnect()
        }
    }
}
