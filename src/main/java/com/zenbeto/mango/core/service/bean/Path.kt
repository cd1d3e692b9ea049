/*
 * Wraps three levels of nested Double lists, null until assigned, and is Serializable so it can
 * sit inside Park and Region.
 */
package com.zenbeto.mango.core.service.bean

import java.io.Serializable

class Path : Serializable {
    var coordinates: List<List<List<Double>>>? = null
}
