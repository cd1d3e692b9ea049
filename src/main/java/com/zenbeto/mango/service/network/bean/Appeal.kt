/*
 * Holds the state of one appeal: integer result and state codes, whether it has been handled, the
 * rejection reason and the appeal reason, times kept as strings, and a nullable list of photo
 * strings.
 */
package com.zenbeto.mango.service.network.bean

class Appeal{
    /**
     * 申诉结果
     */
    var result :Int = 0

    /**
     * 申诉状态
     */
    var state :Int = 0

    /**
     * 申诉是否已被处理
     */
    var appealed :Boolean = false

    /**
     * 申诉失败原因
     */
    var reJectReason :String = ""

    /**
     * 申诉原因
     */
    var reason :String = ""

    /**
     * 申诉拒绝时间
     */
    var rejectedAt :String = ""

    /**
     * 申诉同意时间
     */
    var agreedAt :String = ""

    /**
     * 申诉照片数组
     */
    var photos : List<String>? = null

    /**
     * 申诉创建时间
     */
    var createdAt :String = ""

}
