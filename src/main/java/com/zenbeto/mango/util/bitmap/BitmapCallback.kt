/*
 * Receives the outcome of a bitmap load: the bitmap on success, or a bare error signal.
 */
package com.zenbeto.mango.util.bitmap

import android.graphics.Bitmap

interface BitmapCallback {
    @Throws(IllegalAccessException::class, InstantiationException::class)
    fun onSuccess(bitmap: Bitmap)
    fun onError()
}
