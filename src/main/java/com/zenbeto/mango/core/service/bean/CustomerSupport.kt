package com.zenbeto.mango.core.service.bean

/**
 * 客户电话及工作时间
 *
 */
class CustomerSupport {
    /**
     * 电话
     */
    var tel: String = "400-000-0000"
    /**
     * 工作时间
     */
    var workTime: String = ""
}
