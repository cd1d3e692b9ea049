/*
 * Declares video list access: the list and count return directly, and fetchVideoList loads through
 * a Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.bean.VideoList
import com.zenbeto.mango.core.service.network.callback.Callback

interface VideoApi
{
    fun getVideoList(): List<VideoList>
    fun getVideoCount(): Int
    fun fetchVideoList(callback: Callback)
}
