/*
 * Describes a parking lot: name, id, photo, rated and remaining capacity, plus a point and a line
 * geometry, each held as a type string and coordinate lists.
 */
package com.zenbeto.mango.service.network.bean

class ParkingLot {
    var pathLine: PathLineBean? = null
    var popPoint: PopPointBean? = null
    var ratedCapacity: Int = 0
    var restCapacity: Int = 0
    var name: String = ""
    var _id: String = ""
    var photo: String = ""

    class PopPointBean {
        var gcj02Geometry: Gcj02GeometryBeanX? = null

        class Gcj02GeometryBeanX {
            /**
             * A single flat list of numbers, as the point has one position.
             */
            var coordinates: List<Double>? = null
            var type: String = ""
        }
    }

    class PathLineBean {
        var gcj02Geometry: Gcj02GeometryBean? = null

        class Gcj02GeometryBean {
            /**
             * A list of number lists, one inner list per position along the line.
             */
            var coordinates: List<List<Double>>? = null
            var type: String = ""
        }
    }
}
