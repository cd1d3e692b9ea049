/*
 * Reports the size of Glide's disk cache and clears Glide's caches, through a single shared
 * instance.
 */
package com.zenbeto.mango.core.component.glide

import android.content.Context
import com.bumptech.glide.Glide
import java.io.File
import java.util.Locale

/**
 * Glide 磁盘缓存的大小与清理（设置页）
 */
class GlideCacheManager private constructor() {

    /**
     * Size of Glide's disk cache directory, e.g. "3.25MB".
     */
    fun cacheSize(context: Context): String {
        // A missing cache directory reports 0KB.
        val dir = Glide.getPhotoCacheDir(context) ?: return formatSize(0)
        return formatSize(sizeOf(dir))
    }

    /**
     * Clears the memory cache at once and the disk cache on a worker thread.
     */
    fun clearCache(context: Context) {
        val appContext = context.applicationContext
        Glide.get(appContext).clearMemory()
        // Glide requires clearDiskCache to run off the main thread.
        Thread { Glide.get(appContext).clearDiskCache() }.start()
    }

    private fun sizeOf(file: File): Long {
        if (!file.isDirectory) return file.length()
        // Sums file lengths recursively; a directory whose listing fails counts as 0.
        return file.listFiles()?.sumOf { sizeOf(it) } ?: 0L
    }

    private fun formatSize(bytes: Long): String {
        // For example, 3,407,872 bytes is 3,328 KB, so the MB branch gives 3.25MB. Anything under
        // 1,024 bytes is 0KB, and Locale.US keeps a dot as the decimal separator.
        val kb = bytes / 1024.0
        return when {
            kb < 1 -> "0KB"
            kb < 1024 -> String.format(Locale.US, "%.2fKB", kb)
            kb < 1024 * 1024 -> String.format(Locale.US, "%.2fMB", kb / 1024)
            else -> String.format(Locale.US, "%.2fGB", kb / 1024 / 1024)
        }
    }

    companion object {
        private val instance = GlideCacheManager()

        fun getInstance() = instance
    }
}
