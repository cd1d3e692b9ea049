/*
 * Holds a single name and tel pair, both nullable and null by default.
 */
package com.zenbeto.mango.service.network.bean

class UninvestFriendBean {
    var name: String? = null
    var tel: String? = null
}
