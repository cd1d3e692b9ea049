/*
 * Pairs a reservation with its stock details, and either may be null.
 */
package com.zenbeto.mango.service.network.bean

class ReservationAndStock {
    var reservation: Reservation? = null

    var stock: StockInDetail? = null
}
