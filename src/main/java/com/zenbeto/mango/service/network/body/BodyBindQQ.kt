/*
 * Holds a single qqOpenId value, which starts as an empty string.
 */
package com.zenbeto.mango.service.network.body

/**
 * 绑定QQ
 */
class BodyBindQQ {
    var qqOpenId: String = ""
}
