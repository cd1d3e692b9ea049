/*
 * Holds a payment response: an untyped charge and an optional Ticket.
 */
package com.zenbeto.mango.service.network.bean

class AdPay {
    var charge: Any? = null
    var ticket: Ticket? = null

}
