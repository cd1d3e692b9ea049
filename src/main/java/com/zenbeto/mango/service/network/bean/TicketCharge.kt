/*
 * Pairs an untyped charge with a Ticket; paid starts false while waitPay starts true.
 */
package com.zenbeto.mango.service.network.bean

class TicketCharge {
    var charge: Any? = null

    var paid = false
    var ticket: Ticket? = null
    var waitPay: Boolean = true
}
