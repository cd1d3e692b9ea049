/*
 * Like TicketCharge, but holds only the untyped charge and Ticket, with no payment flags.
 */
package com.zenbeto.mango.service.network.bean

class TicketChargeGB {
    var charge: Any? = null
    var ticket: Ticket? = null
}
