/*
 * Posts a raw JSON string to one of two monitoring endpoints without reporting back to the caller.
 * Each send wraps the string as a request body, keeps the latest call in a field, and enqueues a
 * callback whose handlers are empty.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.service.network.ServiceHolder

class JsonSender {

    private var firstCall: retrofit2.Call<NoBody>? = null
    fun sendFirst(json: String) {
        firstCall = ServiceHolder.service.recordBusinessMonitor(NetworkUtils.toRequestBody(json)).apply {
            enqueue(SendFirstCallback())
        }
    }

    private var secondCall: retrofit2.Call<NoBody>? = null
    fun sendSecond(json: String) {
        secondCall = ServiceHolder.service.recordAdMonitor(NetworkUtils.toRequestBody(json)).apply {
            enqueue(SendSecondCallback())
        }
    }
}
