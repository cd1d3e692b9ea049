/*
 * Holds an order outcome: the order, error text, three flags and delayed commands.
 */
package com.zenbeto.mango.service.network.bean

class CreateOrderResult {
    var order: CreateOrderContentOrder? = null
    var error = ""
    var succeed = false
    var orderCreated = false
    var startSuccess = false
    var executeCommands: List<Comman>? = null

    class Comman {
        var command: Command? = null
        var delay: Number = 0
    }

    class Command {
        var code: Number = 0
        var token = ""
        /**
         * Defaults to -1, not 0 like the other numbers.
         */
        var param: Number = -1
    }
}
