/*
 * Names a resource with nullable before and after integer values.
 */
package com.zenbeto.mango.service.network.bean

class ResourcesDamageBean {
    var after: Int? = null
    var before: Int? = null
    var name: String? = null
}
