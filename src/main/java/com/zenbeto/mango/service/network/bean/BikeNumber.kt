/*
 * Serializable pair of bike identifiers: a VIN and a custom number.
 */
package com.zenbeto.mango.service.network.bean

import java.io.Serializable

class BikeNumber : Serializable {
    var vin: String = ""
    var custom: String = ""
}
