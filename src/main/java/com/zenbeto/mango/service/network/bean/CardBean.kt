/*
 * Card account state (balance, countdown, description and a paid flag) with a nullable list of
 * free ride card offers carrying prices and free-order limits.
 */
package com.zenbeto.mango.service.network.bean

import java.io.Serializable

class CardBean : Serializable {

    /**
     * Also Serializable, because CardBean holds a list of these and Java serialization needs every
     * element type to be serializable.
     */
    class FreeRideCardBean : Serializable {

        var _id: String = ""

        var ensurePrice: Number = 0

        var ensurePriceIsPaid: Boolean = false

        var freeRideCardIsPaid: Boolean = false

        var validDuration: Number = 0

        var freeRideCardOriginalPrice: Number = 0

        var freeRideCardPrice: Number = 0

        var freeOrderNumber: Number = 0

        var freeOrderMinutes: Number = 0

    }

    var balance: Number = 0

    var countDown: Number = 0

    var description: String = ""

    var isPayFreeRideCard: Boolean = false

    var freeRideCard: List<FreeRideCardBean>? = null

}
