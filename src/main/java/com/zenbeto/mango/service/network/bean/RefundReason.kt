/*
 * Holds one refund reason with its id, text and two flags.
 */
package com.zenbeto.mango.service.network.bean

class RefundReason {

    var isExtra: Boolean = false

    var _id: String = ""

    var reason: String = ""

    var check: Boolean = false

}
