/*
 * Holds one server timestamp, which stays 0 when never set.
 */
package com.zenbeto.mango.service.network.bean

class ServerTime{
    var ts: Long = 0
}
