/*
 * Both reason fields are nullable and start null until the caller sets them.
 */
package com.zenbeto.mango.service.network.body

class BodyRefund {
    /*退款原因*/
    var refundReason: String? = null
    /*退款原因(其它)*/
    var refundReasonExtra: String? = null
}
