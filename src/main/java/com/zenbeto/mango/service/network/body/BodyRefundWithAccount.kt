/*
 * Groups account, name, reason and extra text with a numeric type; every field starts null.
 */
package com.zenbeto.mango.service.network.body

//退款_到账退款
class BodyRefundWithAccount {
    /*帐号*/
    var account: String? = null
    /*姓名*/
    var name: String? = null
    /*退款原因*/
    var reason: String? = null
    /*原因(其它)*/
    var refundReasonExtra: String? = null
    var type: Int? = null
}
