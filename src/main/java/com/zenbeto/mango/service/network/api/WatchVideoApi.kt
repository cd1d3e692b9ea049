/*
 * Declares one call that reports a watched video as a BodyWatchVideo and answers through a
 * Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.body.BodyWatchVideo
import com.zenbeto.mango.core.service.network.callback.Callback

interface WatchVideoApi
{
    fun reportWatchVideo(callback: Callback, body: BodyWatchVideo)
}
