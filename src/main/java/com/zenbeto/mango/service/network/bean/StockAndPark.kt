/*
 * Groups vehicles with two separate parking lists, one of Park and one of ParkingLot, each null
 * when absent.
 */
package com.zenbeto.mango.service.network.bean

import com.zenbeto.mango.core.service.bean.Park

class StockAndPark {
    var stocks: List<Stock>? = null

    var oldParkingLots: List<Park>? = null

    var parkingLots: List<ParkingLot>? = null
}
