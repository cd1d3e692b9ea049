/*
 * Submits parking feedback for an order as a BodyOrderParkFeedback, reporting the outcome through
 * a Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.body.BodyOrderParkFeedback

interface ParkFeedbackApi {

    fun submitParkFeedback(callback: Callback, body: BodyOrderParkFeedback)

}
