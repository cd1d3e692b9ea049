/*
 * Sends a BodyFinishClick in two separate calls, one to record the finish click and one to confirm
 * it, each reporting through a Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.body.BodyFinishClick

interface FinishClickApi {

    fun recordFinishClick(callback: Callback, body: BodyFinishClick)

    fun confirmFinishClick(callback: Callback, body: BodyFinishClick)

}
