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
     * 按比例缩到 maxWidth × maxHeight 以内（横竖不限），存为 JPEG 到 outPath；源文件与目标可以是同一个。
     * 源图读不出来时返回 false
     */
    fun compress(src: File, outPath: String, maxWidth: Int, maxHeight: Int): Boolean {
        if (!src.exists()) return false
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        decode(src, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false
        val longSide = Math.max(maxWidth, maxHeight)
        val shortSide = Math.min(maxWidth, maxHeight)
        val (limitW, limitH) = if (bounds.outWidth >= bounds.outHeight) longSide to shortSide else shortSide to longSide
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= limitW && bounds.outHeight / (sample * 2) >= limitH) sample *= 2
        val decoded = decode(src, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return false
        val scale = Math.min(1f, Math.min(limitW.toFloat() / decoded.width, limitH.toFloat() / decoded.height))
        val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(decoded,
                Math.max(1, (decoded.width * scale).toInt()), Math.max(1, (decoded.height * scale).toInt()), true) else decoded
        val out = File(outPath)
        out.parentFile?.mkdirs()
        return try {
            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        } catch (e: Exception) {
            false
        }
    }

    private fun decode(src: File, options: BitmapFactory.Options): Bitmap? =
            try {
                FileInputStream(src).use { BitmapFactory.decodeStream(it, null, options) }
            } catch (e: Exception) {
                null
            }

    /**
     * 相册返回的 Uri 对应的文件路径：file:// 直接取路径，content:// 查询媒体库
     */
    fun getPathFromUri(context: Context, uri: Uri): String {
        if ("file".equals(uri.scheme, true) || uri.scheme == null) return uri.path ?: ""
        context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
            val column = it.getColumnIndex(MediaStore.Images.Media.DATA)
            if (column >= 0 && it.moveToFirst()) return it.getString(column) ?: ""
        }
        return ""
    }
}
