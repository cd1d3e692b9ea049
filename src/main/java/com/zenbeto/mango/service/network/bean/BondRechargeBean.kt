/*
 * Recharge state where paid defaults to false and waitPay to true, with an untyped charge payload.
 */
package com.zenbeto.mango.service.network.bean

class BondRechargeBean {

    var paid: Boolean = false

    var waitPay: Boolean = true

    var ticket: Ticket? = null

    var charge: Any? = null

}
