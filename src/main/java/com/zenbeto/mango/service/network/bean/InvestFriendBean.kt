/*
 * Flat holder of nullable profile strings plus numeric rebateAmount and level, both defaulting to
 * zero.
 */
package com.zenbeto.mango.service.network.bean

class InvestFriendBean {
    var _id: String? = null
    var nickname: String? = null
    var avator: String? = null
    var tel: String? = null
    var rebateAmount : Number = 0
    var level : Number = 0
}
