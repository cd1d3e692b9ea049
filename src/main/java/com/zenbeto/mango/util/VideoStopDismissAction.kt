/*
 * Stops playback of the referenced video and then dismisses the referenced dialog, so the player
 * is released before the dialog closes.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import android.widget.VideoView
import kotlin.jvm.internal.Ref

internal class VideoStopDismissAction(
    private val videoRef: Ref.ObjectRef<*>,
    private val dialogRef: Ref.ObjectRef<*>
) : () -> Unit {
    override fun invoke() {
        stopVideoAndDismiss()
    }

    fun stopVideoAndDismiss() {
        (videoRef.element as VideoView).stopPlayback()
        (dialogRef.element as AlertDialog).dismiss()
    }
}
