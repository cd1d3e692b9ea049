/*
 * Holds a deposit amount plus two optional nested offers, each with amounts and a valid duration;
 * both offers stay null until assigned.
 */
package com.zenbeto.mango.service.network.bean

class FreePageBean {
    var depositAmount : Number = 299
    var freeDeposit: FreeDeposit ?= null
    var freeDepositAndCommutingCard: FreeDepositAndCommutingCard ?= null
    class FreeDeposit{
        var originalAmount : Number = 0
        /**
         * Typed Int here, unlike the sibling Number fields.
         */
        var actualAmount: Int = 0
        var validDuration : Number = 0
    }
    class FreeDepositAndCommutingCard{
        var enable = false
        var amount : Number = 0
        var validDuration : Number = 0
        var freeOrderNumber : Number = 0
        var freeOrderMinutes : Number = 0
    }
}
