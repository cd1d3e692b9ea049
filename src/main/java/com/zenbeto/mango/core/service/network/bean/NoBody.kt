package com.zenbeto.mango.core.service.network.bean

/**
 * 无需解析的响应体
 */
class NoBody
