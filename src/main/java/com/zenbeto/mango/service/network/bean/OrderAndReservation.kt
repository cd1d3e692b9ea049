/*
 * Bundles an order, its stock, a reservation and parking info; every object field starts null, so
 * any may be absent.
 */
package com.zenbeto.mango.service.network.bean

class OrderAndReservation {
    var order: RunningOrder? = null
    var stock: StockInDetail? = null
    var reservation: Reservation? = null
    var newParkingInfo: ParkingInfo? = null
    var parkingLot: String = ""

    class ParkingInfo {
        var info: Info? = null

        class Info {
            var bubbleContent: String = ""
            var link: String = ""
            var alertTitle: String = ""
        }
    }
}
