/*
 * Describes an order in progress with its ids, state, vehicle numbers, planned route, price,
 * payment, lease, lock times and destination parking lot, plus flags for the red packet, commuting
 * card and free-ride cases.
 */
package com.zenbeto.mango.service.network.bean

class RunningOrder {
    /**
     * 订单适配的车型
     */
    var bikeType: String? = null
    /**
     * 订单id
     */
    var _id: String = ""
    /**
     * 订单状态
     */
    var state: Int = -1
    /**
     * stock String 车辆编号
     */
    var stock: String = ""
    /**
     * stockNo String 车辆二维码编号
     */
    var stockNo: String = ""
    /**
     * 订单完结时间
     */
    var finishedAt: String = ""
    /**
     * 规划的路线
     */
    var route: Route? = null
    /**
     * 报价数据
     */
    var price: Price? = null

    /**
     * 支付信息
     */
    var payInfo: PayInfo? = null

    var lease: Lease? = null
    /**
     * 是否是报修后需要锁车
     */
    var isBad: Boolean = false

    /**
     * Reuses the parking lot type nested in NewDestinationDetialBean.
     */
    var destinationParkingLot: NewDestinationDetialBean.ParkingLotsBean? = null
    /**
     * true是大红包 false不是大红包
     */
    var isRedPacket: Boolean = false

     var lock: Lock? = null

    /**
     * 车辆风格
     */
    var bikeStyle: String? = null

    //baojia
    var baojia: Baojia? = null

    /**
     * Wraps a single flag, so check that the nullable baojia field is set before reading it.
     */
    class Baojia {
        var isBaojia: Boolean = false
    }

    //无忧畅行卡订单
    var charteredEbikeCard: CharteredEbikeCard? = null

    /**
     * Holds the card id, amount and valid duration, which default to empty or zero.
     */
    class CharteredEbikeCard {
        var id: String = ""
        var amount: Number = 0
        var validDuration:Number = 0
    }

    var isCommutingCardOrder: Boolean = false

    //是否支持赠骑免单(true支持)
    var isFreeRideCard: Boolean = false

    //赠骑免单信息
    var freeTripInfo: FreeTripInfo? = null

    //是否是赠骑免单订单
    var isFreeTrip: Boolean = false

    /**
     * Holds the lock state plus a nullable list of times, each holding one lease number.
     */
    class Lock {
        var times: List<Time>? = null

        var isLocked: Boolean = false

        class Time {
            var lease: Number = 0
        }
    }

}
