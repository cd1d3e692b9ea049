/*
 * Mutable holder of location, device and app values, defaulting to zero or empty strings.
 */
package com.zenbeto.mango.core.service.network.bean

@Suppress("PropertyName")
class HeaderRecode {
    var accuracy = 0.0

    var lat = 0.0

    var lng = 0.0

    var plat = ""

    var ver = ""

    var mdl = ""

    var udid = ""

    var name = ""

    var appv = ""

    var city = ""

    var ip = ""

    var regionId = ""
}
