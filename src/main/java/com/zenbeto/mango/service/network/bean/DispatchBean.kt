/*
 * Holds a dispatch record's state and two time strings, all empty by default.
 */
package com.zenbeto.mango.service.network.bean

class DispatchBean {
    var state: String = ""
    var createdAt: String = ""
    var usedAt: String = ""
}
