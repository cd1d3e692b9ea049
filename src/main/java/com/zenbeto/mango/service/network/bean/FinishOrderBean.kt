/*
 * Models the outcome of finishing an order: success and finished flags, an error text, the order
 * with its lease, route, lock times, card and payment breakdown, and an optional advert block.
 * Every nested class is Serializable, so the whole object graph can be serialized together.
 */
package com.zenbeto.mango.service.network.bean

import java.io.Serializable

class FinishOrderBean : Serializable {
    var succeed: Boolean = false
    var orderFinished: Boolean = false
    var error: String = ""
    /**
     * Both order and newAd start null, so every read must handle their absence.
     */
    var order: Order? = null
    var newAd: AD? = null

    class Order : Serializable {
        var _id: String = ""
        var enableMangoCoin: Boolean = false
        var stockNo: String = ""
        var isBad: Boolean = false
        var lease: Lease? = null
        var route: Route? = null
        var lock: Lock? = null
        var amountByRide: Number = 0
        var stock: String = ""
        var describe: String = ""
        var isFreeRideCard: Boolean = false
        var totalAmount: Number = 0
        var isCommutingCardOrder: Boolean = false
        var dispatchCost: Number = 0
        var charteredEbikeCard: CharteredEbikeCard? = null
        var payInfo: PayInfo? = null
        var depositUpgrade: Boolean = false

        class CharteredEbikeCard : Serializable {
            var id = ""
            var amount: Number = 0
            var validDuration: Number = 0
        }

        class Lock : Serializable {
            /**
             * Null until assigned; each entry holds an Int lease with start and end strings.
             */
            var times: List<TempLockInfo>? = null
        }

        class TempLockInfo :Serializable {
            var lease: Int = 0
            var start: String = ""
            var end: String = ""
        }

        class Lease : Serializable {
            var totalDuration: Number = 0
        }

        class Route : Serializable {
            var distance: Number = 0
        }

        /**
         * Splits the charge into a total plus separate dispatch, out-of-region dispatch, new-user
         * reduction and dispatch coupon amounts, along with an optional coupon's actual discount.
         */
        class PayInfo : Serializable {
            var coupon: CouponBean? = null
            var totalAmount: Number = 0
            var outRegionDispatchCost: Number = 0
            var dispatchCost: Number = 0
            var newUserReductionCost: Number = 0
            var dispatchCouponCost: Number = 0

            class CouponBean : Serializable {
                var actualDiscount: Number = 0
            }
        }
    }

    class AD : Serializable {
        var carouselTiming: Int = 0
        var ads: List<ADS>? = null
        var endTripJump: EndTripJump? = null

        class EndTripJump : Serializable {
            var finishRidingJump: FinishRidingJump? = null
            var endReturnJump: EndReturnJump? = null

            class FinishRidingJump : Serializable {
                var enable: Boolean = false
                /**
                 * Starts at 5 rather than 0 until assigned, and EndReturnJump.to and ADS.linkType
                 * share that default.
                 */
                var to: Number = 5
                var link: String = ""
                var title: String = ""
            }

            class EndReturnJump : Serializable {
                var enable: Boolean = false
                var to: Number = 5
                var link: String = ""
                var title: String = ""
            }
        }
    }

    /**
     * ADS is nested in FinishOrderBean, not in AD, even though AD.ads holds a list of it.
     */
    class ADS : Serializable {
        var image: String = ""
        var name: String = ""
        var linkType: Number = 5
        var link: String = ""
        var _id: String = ""
    }

}
