/*
 * Starts the referenced VideoView as soon as its media is prepared, so playback begins without a
 * separate start call.
 */
package com.zenbeto.mango.util

import android.media.MediaPlayer
import android.widget.VideoView
import kotlin.jvm.internal.Ref

internal class VideoLoopPreparedListener(
    private val videoRef: Ref.ObjectRef<*>
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer?) {
        (videoRef.element as VideoView).start()
    }
}
