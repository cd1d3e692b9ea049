/*
 * Masks the session phone: indices 3 to 6 become four asterisks, e.g. 13812345678 becomes
 * 138****5678.
 */
package com.zenbeto.mango.activity.account

import com.zenbeto.mango.core.service.cache.UserSession

object PhoneMasker: () -> String {
    override fun invoke(): String {
        val phone = StringBuffer(UserSession.instance.tel)
        phone.replace(3, 7, "****")
        return phone.toString()
    }
}
