/*
 * Describes a work order tied to an optional Stock and Order, carrying photos, a description, an
 * Int type, processing state with its reply and time, and comment fields.
 */
package com.zenbeto.mango.service.network.bean

class WorkOrder {
    var createdAt: String = ""
    var photos: List<String>? = null
    var description: String = ""
    var stock: Stock? = null
    var order: Order? = null
    var type = 0
    var processed: Boolean = false
    var reply: String = ""
    var processedAt: String = ""
    var _id: String = ""
    var commented: Boolean = false
    var commentResult: Int = 0
    var summarize:Int =0
}
