/*
 * Points the referenced VideoView at a raw resource in this app's package by building an
 * android.resource URI from the package name.
 */
package com.zenbeto.mango.util

import android.content.Context
import android.net.Uri
import android.widget.VideoView
import kotlin.jvm.internal.Ref

internal class VideoSetupAction(
    private val context: Context,
    private val videoRef: Ref.ObjectRef<*>
) : () -> Unit {
    override fun invoke() {
        setupVideo()
    }

    fun setupVideo() {
        val uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/2131558401")
        (videoRef.element as VideoView).setVideoURI(uri)
    }
}
