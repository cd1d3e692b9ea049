/*
 * Holds a status code and optional parking lots split into near and far lists, where each lot has
 * an id, a photo and a path made of number lists.
 */
package com.zenbeto.mango.service.network.bean

class DestinationDetialBean {
    class ParkingLotsBean {
        var near: List<NearBean>? = null
        var far: List<FarBean>? = null
        class NearBean {
            var path: List<List<Double>>? = null
            var _id: String = ""
            var photo: String = ""
        }
        class FarBean {
            var path: List<List<Double>>? = null
            var _id: String = ""
            var photo: String = ""
        }
    }
    var parkingLots: ParkingLotsBean? = null
    var status: Int = 0
}
