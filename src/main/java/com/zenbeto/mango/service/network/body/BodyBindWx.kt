/*
 * Holds a single wxOpenId value, which starts as an empty string.
 */
package com.zenbeto.mango.service.network.body

/**
 * 绑定微信
 */
class BodyBindWx {
    var wxOpenId: String = ""
}
