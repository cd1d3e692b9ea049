package com.zenbeto.mango.core.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * 上传前压缩照片
 */
object BitmapCompressor {

    /**
     * Decodes src scaled down by powers of two until it fits within maxWidth x maxHeight (either
     * way round), then writes it to outPath as JPEG; src and outPath may be the same file. False
     * when src cannot be decoded or written.
     */
    fun compress(src: File, outPath: String, maxWidth: Int, maxHeight: Int): Boolean {
        if (!src.exists()) return false
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            FileInputStream(src).use { BitmapFactory.decodeStream(it, null, bounds) }
            val longSide = Math.max(maxWidth, maxHeight)
            val shortSide = Math.min(maxWidth, maxHeight)
            val w = Math.max(bounds.outWidth, bounds.outHeight)
            val h = Math.min(bounds.outWidth, bounds.outHeight)
            var sample = 1
            while (w / sample > longSide || h / sample > shortSide) sample *= 2
            val bitmap = FileInputStream(src).use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: return false
            val out = File(outPath)
            out.parentFile?.mkdirs()
            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * The file path behind a gallery Uri: a file:// Uri gives its path, a content:// Uri the
     * media store's DATA column; "" when neither is known.
     */
    fun getRealPathFromUri(context: Context, uri: Uri): String {
        if ("file" == uri.scheme) return uri.path ?: ""
        return try {
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) ?: "" else ""
            } ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
