/*
 * Declares a single real-name authentication submission that sends a BodyRealNameAuth and answers
 * through a Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.body.BodyRealNameAuth
import com.zenbeto.mango.core.service.network.callback.Callback

interface RealNameAuthApi
{
    fun submitRealNameAuth(callback: Callback, body: BodyRealNameAuth)
}
