/*
 * Holds a Number amount with createdAt, state and channel strings, which default to empty.
 */
package com.zenbeto.mango.service.network.bean

class YetxBean {
    var amount: Number =0
    var createdAt:String=""
    var state:String=""
    var channel:String=""
}
