/*
 * Declares two appeal submissions, a credit appeal from a BodyAppealCredit and a refund appeal
 * from plain strings, each answering through a Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.body.BodyAppealCredit
import com.zenbeto.mango.core.service.network.callback.Callback

interface AppealApi
{
    fun submitAppealCredit(callback: Callback, body: BodyAppealCredit)
    fun submitAppeal(callback: Callback, refundId: String, reason: String, images: String)
}
