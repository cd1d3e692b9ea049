/*
 * Carries a description, an updateStrategy Number and two nullable VersionInfo values, current and
 * mandatory.
 */
package com.zenbeto.mango.core.service.bean

class Update {
    var description: String = ""
    var updateStrategy: Number = 0
    var current: VersionInfo? = null
    var mandatory: VersionInfo? = null
}
