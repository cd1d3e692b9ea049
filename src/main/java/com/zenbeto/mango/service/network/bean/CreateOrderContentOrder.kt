/*
 * Extends NewOrder with an optional region holding a lock order: content entries with bright flags
 * and a temporary value.
 */
package com.zenbeto.mango.service.network.bean

class CreateOrderContentOrder : NewOrder() {
    var region: Region? = null

    class Region {
        var lockOrder: LockOrder? = null
    }

    class LockOrder {
        var contents: List<LockOrderContent>? = null
        var temporary = 0.0
    }

    class LockOrderContent {
        var content = ""
        var bright = false
    }
}
