/*
 * Plain mutable order record: flags and strings have non-null defaults, while every nested or
 * referenced object starts null until assigned, so callers must null-check it before reading.
 */
package com.zenbeto.mango.service.network.bean

open class NewOrder {
    class Baojia {
        var isBaojia: Boolean = false;
    }

    class Lock {
        var isLocked: Boolean = false;
        /**
         * May be null or empty; each entry holds one lease number.
         */
        var times: List<Time>? = null;

        class Time {
            /**
             * Number accepts any numeric subtype; the default 0 is a boxed Int.
             */
            var lease: Number = 0;
        }
    }

    var baojia: Baojia? = null;
    var bikeType: String? = null;
    var freeTripInfo: FreeTripInfo? = null;
    var isBad: Boolean = false;
    var isCommutingCardOrder: Boolean = false;
    var isFreeRideCard: Boolean = false;
    var isFreeTrip: Boolean = false;
    var isRedPacket: Boolean = false;
    var lease: Lease? = null;
    var lock: Lock? = null;
    var payInfo: PayInfo? = null;
    var price: Price? = null;
    var route: Route? = null;
    var _id: String = ""; // 订单的id
    var stock: String = ""; // 订单的车辆id
    var stockNo: String = ""; // 订单车辆的name
    var finishedAt: String = ""; // 订单结束时间
    var state: Int = -1; // 订单的状态
    var destinationParkingLot: String = "";
}
