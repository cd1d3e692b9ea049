/*
 * Groups mutable fields describing an order's finishing status: parking info nested two classes
 * deep, idle parking lots typed by another bean's nested class, and intersecting-area coordinates.
 * Fields start empty, zero or null.
 */
package com.zenbeto.mango.service.network.bean

class FinishOrderStatusBean {
    var parkingLot = ""
    var expires: Number = 0
    var parkingInfo: ParkingInfo? = null
    var idleParkingLots: List<NewDestinationDetialBean.ParkingLotsBean>? = null
    var operationPattern: Number = 0

    class ParkingInfo {
        var state: Number = 0
        var info: INFO? = null
        class INFO {
            var bubbleContent = ""
            var alertContent = ""
            var dispatch: Number = 0
            var downCount: Number = 0
            var buttons: List<Buttons>? = null
            var options: List<OptionValue>? = null
            class Buttons {
                var label = ""
                var uri = ""
            }
            class OptionValue {
                var key = ""
                var value = ""
            }
        }
    }
    var intersectForbiddenArea: IntersectForbiddenArea? = null
    class IntersectForbiddenArea {
        /**
         * Nested three deep: an outer list of inner lists, each inner entry a list of Double
         * values.
         */
        var coordinates: List<List<List<Double>>>? = null
    }
}
