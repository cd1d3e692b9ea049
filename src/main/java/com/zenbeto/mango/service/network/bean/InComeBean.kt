/*
 * Holds an Int total plus an optional list of income entries with createdAt strings.
 */
package com.zenbeto.mango.service.network.bean

class InComeBean {
    var joinBikeIncomes: List<JoinBikeIncomes>? = null
    var totalIncome: Int = 0
    class JoinBikeIncomes {
        var income : Number = 0
        var createdAt = ""
    }
}
