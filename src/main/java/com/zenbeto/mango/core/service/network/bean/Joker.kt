package com.zenbeto.mango.core.service.network.bean

/**
 * 加密响应的外层：isJoker 为 true 时 body 是密文
 */
class Joker {
    var isJoker = false
    var body: String? = null
}
