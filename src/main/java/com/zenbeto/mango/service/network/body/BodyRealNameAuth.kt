/*
 * Holds certificate number, numeric certificate type and name, all nullable until set.
 */
package com.zenbeto.mango.service.network.body

/*实名认证*/
class BodyRealNameAuth {
    var certNo: String? = null
    var certType: Int? = null
    var name: String? = null
}
