/*
 * Wraps the audit record that explains why a school check was rejected.
 */
package com.zenbeto.mango.service.network.bean

class SchoolCheckFailReason {

    var audit: Audit? = null

    class Audit {
        var rejectReason: String = ""
        var auditor: String = ""
        var auditedAt: String = ""
    }
}
