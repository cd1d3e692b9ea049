/*
 * Describes one record with createdAt, state and channel strings and a Double amount.
 */
package com.zenbeto.mango.service.network.bean

class WithdrawRecordBean {
    var createdAt:String=""
    var state:String=""
    var amount =0.0
    var channel:String=""
}
