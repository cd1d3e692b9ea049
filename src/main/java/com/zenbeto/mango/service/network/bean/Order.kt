/*
 * Serializable order record: every nested holder is Serializable, object fields start null, and
 * primitive and string fields have non-null defaults, so only the nested objects need null checks.
 */
package com.zenbeto.mango.service.network.bean

import java.io.Serializable

/**
 * Serializing needs each non-null referenced object, such as lease or price, to be Serializable at
 * runtime; the JVM derives the stream version id from the class shape.
 */
open class Order : Serializable {
    class Lock : Serializable {
        var isLocked = false;
        var times: List<Time>? = null;

        class Time : Serializable {
            var lease: Number = 0;
        }
    }

    class CharteredEbikeCard : Serializable {
        var amount: Number = 0;
        var validDuration: Number = 0;
        var id: String = "";
    }

    class Baojia : Serializable {
        var isBaojia = false
    }

    var baojia: Baojia? = null;
    var bikeType: String? = null;
    var charteredEbikeCard: CharteredEbikeCard? = null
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
