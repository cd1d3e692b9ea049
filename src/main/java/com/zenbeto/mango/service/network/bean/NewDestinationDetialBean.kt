/*
 * Describes a destination: info holds alert and bubble text plus label-and-uri buttons, status is
 * an Int, and the nullable parkingLots list holds lots with capacities, a pop-up point, a path
 * line and a polygon.
 */
package com.zenbeto.mango.service.network.bean

class NewDestinationDetialBean {

    var info: DInfo? = null
    var status: Int = 0
    var parkingLots: List<ParkingLotsBean>? = null

    class DInfo {

        var alertContent = ""
        var bubbleContent = ""
        var buttons: List<But>? = null

        class But {

            var label = ""
            var uri = ""
        }
    }

    class ParkingLotsBean {

        /**
         * Plain Int, so this capacity and remainingCapacity need no conversion from Number.
         */
        var ratedParkingCapacity = 0
        var popPoint: PopPoing? = null
        var pathLine: PathLineBean? = null
        var polygon: Polygon? = null
        var alertContent = ""
        var remainingCapacity = 0
        var _id = ""

        /**
         * Carries two nullable geometries, each with a single flat list of doubles as its
         * coordinates.
         */
        class PopPoing {

            var geometry: GeometryBean? = null
            var gcj02Geometry: Gcj02GeometryBean? = null

            class GeometryBean {

                var type = ""
                var coordinates: List<Double>? = null
            }

            class Gcj02GeometryBean {

                var type = ""
                var coordinates: List<Double>? = null
            }
        }

        class PathLineBean {

            var gcj02Geometry: Gcj02GeometryBean? = null

            class Gcj02GeometryBean {

                var type = ""
                /**
                 * One list level deeper than the point coordinates: a sequence of positions along
                 * the line.
                 */
                var coordinates: List<List<Double>>? = null
            }
        }

        class Polygon {

            var hash = ""
            var gcj02Geometry: Gcj02GeometryBean? = null

            class Gcj02GeometryBean {

                var type = ""
                /**
                 * Three list levels: each inner list of positions is itself one level deeper than
                 * the path line's coordinates.
                 */
                var coordinates: List<List<List<Double>>>? = null
            }
        }
    }
}
