/*
 * No-op function object used as setStopBikeArea's default click callback in DialogUploadPhoto.
 */
package com.zenbeto.mango.util

internal class DefaultStopBikeAreaClick : () -> Unit {
    override fun invoke() {

    }
}
