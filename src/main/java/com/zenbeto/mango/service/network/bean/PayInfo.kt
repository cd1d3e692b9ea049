/*
 * Carries the cost breakdown of one ride: totals, dispatch charges, free-order amounts, and nested
 * coupon, insurance and rent details. Rent details split further into time and mileage parts.
 * Every class here is Serializable, so a whole PayInfo can be passed or stored as one object
 * graph.
 */
package com.zenbeto.mango.service.network.bean

import java.io.Serializable

class PayInfo : Serializable {
    /**
     * Typed as Number, so both integer and decimal values fit; readers must convert it before
     * doing arithmetic.
     */
    var totalAmount: Number = 0
    var dispatchCost: Number = 0
    var newUserReductionCost: Number = 0
    var dispatchCouponCost: Number = 0
    var dispatchBill: String = ""
    var outRegionDispatchCost: Number = 0
    var parkingRateContent: String = ""//停放区域的费率
    var coupon: CouponBean? = null
    var insurance: InsuranceBean? = null
    var rent: RentBean? = null
    var freeOrderTimeRentAmount: Number = 0//免单的时间租费（分）
    var freeOrderMileageRentAmount: Number = 0//免单的里程费（分）
    var freeOrderLockAmount: Number = 0//免单的临时停车费（分）
    var freeOrderAmount: Number = 0//免单总费用（分）
    /**
     * Each nested class must be Serializable too, or serializing a PayInfo that holds one fails
     * with NotSerializableException.
     */
    class CouponBean : Serializable {
        var actualDiscount: Number = 0
    }

    class InsuranceBean : Serializable {
        var amount: Number = 0
    }

    class RentBean : Serializable {
        var redPacketTotal: Number = 0
        var rechargeTotal: Number = 0
        var actualTotal: Number = 0
        var isFloor: Boolean = false
        var mileageRent: MileageRentBean? = null
        var timeRent: TimeRentBean? = null

        class TimeRentBean : Serializable {
            var actualTotal: Number = 0
            var totalByLock: Number =0
            var actualUnit: Number = 0
        }

        class MileageRentBean : Serializable {
            var actualUnit: Number = 0
            var discountTotal: Number = 0
        }
    }
}
