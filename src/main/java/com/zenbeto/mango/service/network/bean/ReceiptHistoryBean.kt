/*
 * One history record with its id, amount, creation time and orders, each order keeping only its
 * finish time and payment info.
 */
package com.zenbeto.mango.service.network.bean

import java.util.ArrayList

open class ReceiptHistoryBean {
    var _id: String = ""
    var orders: ArrayList<Receipt>? = null
    var amount: Number = 0
    var createdAt: String = ""

    class Receipt {
        var finishedAt: String=""
        var payInfo: PayInfo? = null
    }
}
