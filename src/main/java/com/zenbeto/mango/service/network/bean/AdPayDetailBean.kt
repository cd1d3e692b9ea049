/*
 * Bill record: an ID plus an optional nested Bill holding an integer total.
 */
package com.zenbeto.mango.service.network.bean

class AdPayDetailBean {
    /**
     * 账单 ID
     */
    var _id: String = ""

    var bill: Bill? = null
    class Bill {
        var total = 0
    }
}
