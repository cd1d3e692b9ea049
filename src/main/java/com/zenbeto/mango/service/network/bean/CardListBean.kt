/*
 * Card list response holding an entrance flag, a coupon count and a nullable cards list, each card
 * with region, free orders, duration, state, type, name and expiry.
 */
package com.zenbeto.mango.service.network.bean

class CardListBean {

    class CardsBean {

        var regionName: String = ""

        var freeOrderNumber: Number = 0

        var validDuration: Number = 0
        var state: Int = 0
        var type: Int = 0
        var name: String = ""
        var expiredAt: String = ""
    }

    var freeRideCardEntrance: Boolean = false

    var cards: List<CardsBean>? = null

    var couponNum: Number = 0

}
