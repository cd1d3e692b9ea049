/*
 * Open holder of nullable income and invite sub-objects next to a withdrawal total; its values are
 * typed Number, so callers convert them before doing arithmetic.
 */
package com.zenbeto.mango.service.network.bean

open class JoinBikeOrder {
    var income: IncomeBean? = null
    var invite: InviteBean? = null
    var withdrawTotal: Number = 0

    class IncomeBean {
        var yesterday: Number = 0
        var total: Number = 0
    }

    class InviteBean {
        var userCount: Number = 0
        var income: Number = 0
    }
}
