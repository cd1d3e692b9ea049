/*
 * Mutable version record: text fields default to empty, and versionCode defaults to 0.
 */
package com.zenbeto.mango.core.service.bean

class VersionInfo {
    var version = ""
    var versionName = ""
    var versionCode: Long = 0
    var updateMessage = ""
    var packageSize = ""
}
