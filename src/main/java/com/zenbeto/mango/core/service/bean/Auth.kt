package com.zenbeto.mango.core.service.bean

/**
 * 授权信息
 *
 */
class Auth {
    /**
     * 手机
     */
    var tel: String = ""
    /**
     * qq
     */
    var qqOpenId: String = ""
    /**
     * wx
     */
    var wxOpenId: String = ""
}
