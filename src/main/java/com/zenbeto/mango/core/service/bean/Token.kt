/*
 * Holds a succeed flag, a jwt string and user info, which default to false, empty and null.
 */
package com.zenbeto.mango.core.service.bean

class Token {
    var succeed: Boolean = false
    var jwt: String = ""
    var userInfo: UserInfo? = null
}
