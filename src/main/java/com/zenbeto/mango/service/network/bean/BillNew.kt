/*
 * Holds one bill entry from network data; signal defaults to -1, and the optional nested ticket
 * carries only a channel string.
 */
package com.zenbeto.mango.service.network.bean

import com.zenbeto.mango.core.service.network.annotation.Append
import com.zenbeto.mango.core.service.network.annotation.Populate

class BillNew {

    var type: Int = 0

    var signal: Int = -1

    var createdAt: String = ""

    var amount: Number = 0

    @Append
    var ticket: Ticket? = null

    @Populate
    class Ticket {

        var channel: String = ""

    }

}
