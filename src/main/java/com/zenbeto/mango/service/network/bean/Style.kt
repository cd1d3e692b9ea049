/*
 * A Serializable pair of a name and a thumbnail string, both empty by default.
 */
package com.zenbeto.mango.service.network.bean

import java.io.Serializable

class Style : Serializable {
    var name: String = ""
    var thumbnail: String = ""
}
