package com.zenbeto.mango.util

import java.security.MessageDigest

/**
 * 合作方页面的签名：MD5，小写十六进制
 */
object SignUtil {

    fun sign(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { String.format("%02x", it.toInt() and 0xff) }
    }
}
