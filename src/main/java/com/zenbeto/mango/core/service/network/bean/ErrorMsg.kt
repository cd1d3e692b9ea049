package com.zenbeto.mango.core.service.network.bean

/**
 * 服务器错误响应 {"error": "..."}
 */
class ErrorMsg {
    var error: String? = null
}
