/*
 * Carries only a ticket's _id string, which is nested by TicketCharge and TicketChargeGB.
 */
package com.zenbeto.mango.service.network.bean

class Ticket {
    var _id: String = ""
}
