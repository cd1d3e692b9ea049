/*
 * Holds a description, an integer reason code and a stockNo, all starting null.
 */
package com.zenbeto.mango.service.network.body

//取消用车参数
class BodyCancelUseBike {
    var description: String? = null
    var reason: Int? = null
    var stockNo: String? = null
}
