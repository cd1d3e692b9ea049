package com.zenbeto.mango.core.service.bean

/**
 * 老师证
 *
 */
class Cert {
    /**
     * 是否经过身份认证
     */
    var hasVerified: Boolean = false
    /**
     * 真实姓名
     */
    var name: String = ""
    /**
     * 证件类型
     */
    var isTeacherOrStudent: String = ""
    /**
     * 认证结果
     */
    var isTeacherOrStudentPassed: String = ""
}
