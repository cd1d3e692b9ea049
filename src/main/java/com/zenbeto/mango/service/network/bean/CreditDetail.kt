/*
 * Pairs an optional credit with an optional separate appeal reference.
 */
package com.zenbeto.mango.service.network.bean

class CreditDetail {
    var credit: Credit? = null
    var appeal: Appeal? = null
}
