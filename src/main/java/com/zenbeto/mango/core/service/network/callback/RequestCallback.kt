/*
 * Receives request errors with message and code, plus a finish signal; Callback aliases it.
 */
package com.zenbeto.mango.core.service.network.callback

interface RequestCallback {
    fun onError(msg: String, code: Int)

    fun onFinish()
}

typealias Callback = RequestCallback
