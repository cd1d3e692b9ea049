package com.zenbeto.mango.service.network.body

/**
 * 结单参数
 */
class BodyFinishOrder {
    //停车区域原因
    var reasonForOutsideParkingLot: Number = 0
}
