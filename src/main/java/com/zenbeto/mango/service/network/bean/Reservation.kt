/*
 * Holds a reservation with id, expiry text and a state that defaults to -1.
 */
package com.zenbeto.mango.service.network.bean

class Reservation {
    var _id: String = ""
    /**
     * 状态
     */
    var state: Int = -1

    var expires: String = ""
}
