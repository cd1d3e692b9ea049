/*
 * Holds a credit id, a reason and a photo list, each starting null.
 */
package com.zenbeto.mango.service.network.body

/**
 * 信用分申诉
 */
class BodyAppealCredit {
    var creditId: String? = null
    var reason: String? = null
    var photos: MutableList<String>? = null
}
