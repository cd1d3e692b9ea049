/*
 * Plain mutable holder grouping four optional lists (coupons, commuting cards, free-ride cards and
 * free deposits), each entry a nested class with defaulted fields.
 */
package com.zenbeto.mango.service.network.bean

class CouponCardListBean {
    var coupon: List<CouponBean>? = null
    var commutingCards: List<CommutingCardsBean>? = null
    var freeRideCard: List<FreeRideCardBean>? = null
    var freeDeposit: List<FreeDeposit>? = null

    class FreeDeposit{
        var expiredAt = ""
        var name = ""
        var state = 0
    }

    class CouponBean {
        var _id = ""
        var name = ""
        /**
         * Number-typed fields default to the Int 0, so callers needing a Double or Long must
         * convert through Number's methods.
         */
        var amount: Number = 0
        var expires = ""
        var state: Number = 0
        var validAmount: Number = 0
    }

    class CommutingCardsBean {
        var regionName = ""
        var expiredAt = ""
        var name = ""
        var state: Number = 0
    }
    class FreeRideCardBean {
        var _id = ""
        var name = ""
        var freeRideCardInfo: FreeRideCardInfoBean? = null
        var state: Number = 0

        class FreeRideCardInfoBean{
            var validDuration: Number = 0
        }
    }
}
