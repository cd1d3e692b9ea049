/*
 * Declares a countdown read directly as a Long or fetched through a Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.network.callback.Callback

interface CountdownApi
{
    fun getCountdown(): Long
    fun fetchCountdown(callback: Callback)
}
