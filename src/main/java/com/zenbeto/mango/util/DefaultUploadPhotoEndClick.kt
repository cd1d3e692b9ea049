/*
 * No-op function object serving as setUploadPhotoEndClickListener's default callback argument.
 */
package com.zenbeto.mango.util

internal class DefaultUploadPhotoEndClick : () -> Unit {
    override fun invoke() {

    }
}
