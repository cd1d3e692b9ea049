/*
 * Open ticket holder; validDuration is a string here, not a number.
 */
package com.zenbeto.mango.service.network.bean

open class JoinTicket {
    var amount:Number = 0
    var channel = ""
    var validDuration = ""
}
