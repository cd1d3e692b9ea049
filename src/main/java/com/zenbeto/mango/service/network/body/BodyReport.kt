/*
 * Nests Loc entries, each a coordinate list plus address, inside a report with type, stock number
 * and photos.
 */
package com.zenbeto.mango.service.network.body

class BodyReport {
    class Loc {
        var lngLat: List<Double>? = null
        /**
         * Unlike lngLat, never null; defaults to empty.
         */
        var address: String = ""
    }

    var location: List<Loc>? = null
    var type: Number? = null
    var stockNo: String? = null
    var randomStopType: Number? = null
    var photos: List<String>? = null
    var description: String? = null
}
