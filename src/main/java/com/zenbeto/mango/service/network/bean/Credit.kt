/*
 * One credit record with points, type, an optional appeal and photos.
 */
package com.zenbeto.mango.service.network.bean

class Credit {
    var _id = ""

    var createdAt = ""
    var name = ""

    var point: Number = 0
    var type = 0
    var appeal: Appeal? = null
    var photos: List<String>? = null
}
