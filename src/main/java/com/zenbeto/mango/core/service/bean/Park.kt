/*
 * Serializable park record: an id plus a path, a location and extra points, all nullable until
 * set.
 */
package com.zenbeto.mango.core.service.bean

import java.io.Serializable

class Park : Serializable {
    var _id: String = ""
    var path: Path? = null
    var location: Location? = null
    var extraPoints: List<Location>? = null
}
