/*
 * Carries a single authorization URL string, empty until it is populated.
 */
package com.zenbeto.mango.service.network.bean

class AliAuthBean {
    /**
     * 授权地址
     */
    var url: String = ""
}
