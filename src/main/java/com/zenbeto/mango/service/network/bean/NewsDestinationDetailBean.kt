/*
 * Holds a destination reply: a status code, optional bubble text with labelled buttons, and
 * parking lots, each with a polygon, a point and two capacity counts. Every object and list field
 * starts null, so readers must null-check each level.
 */
package com.zenbeto.mango.service.network.bean

class NewsDestinationDetailBean {
    var status: Int = 0
    var info: InfoBean? = null
    var parkingLots: List<ParkingLotsBean>? = null

    class InfoBean {
        var bubbleContent: String? = null
        var buttons: List<ButtonsBean>? = null

        class ButtonsBean {
            var label: String? = null
            var uri: String? = null
        }
    }

    class ParkingLotsBean {
        var _id: String? = null
        var polygon: PolygonBean? = null
        /**
         * Capacities default to 0, so an unset count reads like a real zero.
         */
        var ratedCapacity: Int = 0
        var alertContent: String? = null
        var popPoint: PopPointBean? = null
        var restCapacity: Int = 0

        class PolygonBean {
            var gcj02Geometry: Gcj02GeometryBeanX? = null
            var hash: String? = null
            var geometry: GeometryBeanX? = null

            class Gcj02GeometryBeanX {
                var type: String? = null
                /**
                 * Three list levels: each innermost list is one coordinate tuple, and these are
                 * grouped into rings, as in a GeoJSON-style polygon.
                 */
                var coordinates: List<List<List<Double>>>? = null
            }

            class GeometryBeanX {
                var type: String? = null
                var coordinates: List<List<List<Double>>>? = null
            }
        }

        class PopPointBean {
            var gcj02Geometry: Gcj02GeometryBean? = null
            var geometry: GeometryBean? = null

            class Gcj02GeometryBean {
                var type: String? = null
                var coordinates: List<Double>? = null
            }

            class GeometryBean {
                var type: String? = null
                var coordinates: List<Double>? = null
            }
        }
    }
}
