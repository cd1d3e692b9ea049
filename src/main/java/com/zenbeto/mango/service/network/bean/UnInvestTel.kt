/*
 * Wraps a nullable list of nested User entries, each holding a name and a tel string.
 */
package com.zenbeto.mango.service.network.bean

class UnInvestTel {
    var tels: List<User>? = null

    class User {
        var name: String = ""
        var tel: String = ""
    }
}
