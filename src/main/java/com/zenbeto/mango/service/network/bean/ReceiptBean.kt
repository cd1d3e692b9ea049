/*
 * Lists orders, each with route, lease and cost breakdown, plus this month's remaining invoice
 * count; being open, it allows subclassing.
 */
package com.zenbeto.mango.service.network.bean

import java.util.ArrayList

open class ReceiptBean {
    var orders: ArrayList<Receipt>? = null
    var thisMonthInvoiceResidueDegree: Number = 0

    class Receipt {
        var _id: String = ""
        var finishedAt: String = ""
        var route: Route? = null
        var lease: Lease? = null
        var payInfo: PayInfo? = null
    }
}
