/*
 * Loads plain and bike join orders through callbacks and exposes them, along with a ticket charge,
 * as read-only properties. submitJoinTicket posts a JoinTicket. ticketCharge has no load call of
 * its own here.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.bean.JoinBikeOrder
import com.zenbeto.mango.service.network.bean.JoinOrder
import com.zenbeto.mango.service.network.bean.JoinTicket
import com.zenbeto.mango.service.network.bean.TicketCharge

interface JoinApi {

    fun loadJoinOrder(callback: Callback)

    val joinOrder: JoinOrder
    val joinBikeOrder: JoinBikeOrder
    val ticketCharge: TicketCharge

    fun submitJoinTicket(callback: Callback, ticket: JoinTicket)

    fun loadJoinBikeOrder(callback: Callback)

}
