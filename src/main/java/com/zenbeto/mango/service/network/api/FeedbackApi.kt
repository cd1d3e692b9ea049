/*
 * Submits a feedback body without a Callback, so callers get no completion or error signal.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.body.BodyFeedBack

interface FeedbackApi {

    fun submitFeedback(body: BodyFeedBack)

}
