/*
 * Wraps a status and optional data with two parking-lot lists, only the old one typed.
 */
package com.zenbeto.mango.service.network.bean

class DestinationBean {

    var status: Int = 0
    var data: DataBean? = null

    class DataBean {

        var parkingLots: List<*>? = null
        var oldParkingLots: List<OldParkingLotsBean>? = null

        class OldParkingLotsBean {

            var _id: String? = null
            var path: PathBean? = null

            class PathBean {

                /**
                 * Three nesting levels of Doubles; nothing enforces the sizes of the inner lists.
                 */
                var coordinates: List<List<List<Double>>>? = null
                var type: String? = null
            }
        }
    }
}
