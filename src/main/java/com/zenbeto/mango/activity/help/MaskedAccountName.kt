package com.zenbeto.mango.activity.help

import com.zenbeto.mango.core.service.cache.UserSession

// Replaces characters 3..6 of the bound phone number with asterisks
internal object MaskedAccountName : () -> String {
    /**
     * For example "12345678901" becomes "123****8901". Fewer than 3 characters throws
     * StringIndexOutOfBoundsException.
     */
    override fun invoke(): String = StringBuffer(UserSession.tel).replace(3, 7, "****").toString()
}
