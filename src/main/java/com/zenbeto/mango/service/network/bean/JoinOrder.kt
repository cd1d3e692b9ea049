/*
 * Open holder of a nullable certificate (name, certNo) and a nullable auth phone number.
 */
package com.zenbeto.mango.service.network.bean

open class JoinOrder  {
   var cert: CertBean? = null
   var auth: AuthBean? = null

    class CertBean {
        var name = ""
        var certNo = ""
    }

    class AuthBean {
        var tel = ""
    }
}
