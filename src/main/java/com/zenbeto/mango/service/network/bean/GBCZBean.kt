/*
 * Mutable record of amount, creation time, signal and an optional TI carrying a channel string.
 */
package com.zenbeto.mango.service.network.bean

class GBCZBean {
    var ticket: TI ?= null
    var signal = 0
    var createdAt = ""
    var amount : Number = 0
    class TI {
        var channel = ""
    }
}
