/*
 * sign returns Md5Util.encode of the text, with nothing added to it.
 */
package com.zenbeto.mango.util

import com.qq.e.comm.util.Md5Util

/**
 * 合作方页面的签名：MD5，小写十六进制
 */
object SignUtil {

    fun sign(text: String): String = Md5Util.encode(text)
}
