/*
 * Records one return attempt with its timing, outcome flags and error text; every field starts
 * null.
 */
package com.zenbeto.mango.service.network.body

/*
*还车记录
* */
class BodyFinishClick {
    var order: String? = null
    var opAt: Long? = null
    var clickType: Number? = null
    var polygon: String? = null
    var succeed: Boolean? = null
    var lockSuccess: Boolean? = null
    var orderFinished: Boolean? = null
    var error: String? = null
}
