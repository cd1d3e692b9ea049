/*
 * Restarts the referenced VideoView each time playback completes, so the video plays in a loop.
 */
package com.zenbeto.mango.util

import android.media.MediaPlayer
import android.widget.VideoView
import kotlin.jvm.internal.Ref

internal class VideoLoopCompletionListener(
    private val videoRef: Ref.ObjectRef<*>
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer?) {
        (videoRef.element as VideoView).start()
    }
}
