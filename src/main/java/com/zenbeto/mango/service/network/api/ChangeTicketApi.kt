/*
 * Declares ticket change: changeTicket exposes a TicketCharge as a property, requestChange takes
 * an order id and submitChange a BodyToChange, both answering through a Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.bean.TicketCharge
import com.zenbeto.mango.service.network.body.BodyToChange
import com.zenbeto.mango.core.service.network.callback.Callback

interface ChangeTicketApi
{
    val changeTicket: TicketCharge
    fun requestChange(callback: Callback, orderId: String)
    fun submitChange(callback: Callback, body: BodyToChange)
}
