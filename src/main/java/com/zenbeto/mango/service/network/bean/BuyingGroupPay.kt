/*
 * Pay details in which every field is nullable but starts with a non-null default.
 */
package com.zenbeto.mango.service.network.bean

class BuyingGroupPay {

    var channel: String? = ""

    var amount: Number? = 0
    var originalAmount: Number? = 0

    var buyCardDirectType: Number? = 0

}
