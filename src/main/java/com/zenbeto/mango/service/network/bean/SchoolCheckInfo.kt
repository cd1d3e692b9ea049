/*
 * Carries one school check submission with its user, school and certificate fields, pictures, and
 * audit record, as plain mutable fields.
 */
package com.zenbeto.mango.service.network.bean

class SchoolCheckInfo {
    var enable = false
    var isRemoved = false
    var user: String = ""
    var userTel: String = ""
    var userName: String = ""
    /**
     * Type and state both start at -1, so an unset value differs from 0.
     */
    var type: Int = -1
    var state: Int = -1
    var name: String = ""
    var school: String = ""
    var certNo: String = ""
    var graduationDate: String = ""
    var certPic: List<String>? = null
    var audit: Audit? = null

    class Audit {
        var auditor: String = ""
        var auditedAt: String = ""
    }
}
