/*
 * Holds the result of scanning a vehicle: success or error, the vehicle's location, battery and
 * pricing, a matched box, coupon issuance, and chartered card offers. The outer class and every
 * nested class declare Serializable, so the whole tree can travel together through Java
 * serialization. Nested objects stay null when absent, so callers must null-check each branch
 * before reading deeper fields.
 */
package com.zenbeto.mango.service.network.bean

import java.io.Serializable

class ScanStockDetail:Serializable{

    var isFreeRideCard: Boolean = false
    var isCommutingCardOrder: Boolean = false
    var succeed: Boolean = false
    var stock: StockDetail? = null
    var description: String? = null
    var box: Box? = null
    var issuedCoupon: Boolean = false
    var issuedCouponDescription: String? = null
    /**
     * Starts at 5 rather than 0, so a result that never sets it reads as state 5.
     */
    var state: Number = 5
    var freeTripTimes : String = ""

    /**
     * Nullable but defaults to 0, so it is null only when explicitly set to null.
     */
    var time: Number? = 0
    var error: String? = null
    var charteredEbikeCard: CharteredEbikeCard?=null//包天包月包次卡
    var availableStockId : String = ""
    var stockInLostAlertContent : String = ""

    /**
     * Vehicle details for the scan, with location, battery and pricing kept as separate objects so
     * each can be null on its own.
     */
    class StockDetail:Serializable{
        var _id: String = ""
        var isRedPacket: Boolean = false//是 红包车
        var isFree: Boolean = false//是 免费车
        var location: MyLocation? = null
        var battery: Battery? = null
        var price: Price? = null
        var priceTrans: PriceTrans? = null
        //车辆信息中的折扣率
        var discountRateTrans: String? = null

        class MyLocation:Serializable {
            var address: String = ""
            var LngLat: List<Double>? = null
        }


        class Battery:Serializable {
            var mileage: Number = 0
            /**
             * A missing level leaves -1, which is distinguishable from a real reading of 0.
             */
            var batteryLevel: Number = -1
        }


        class Price:Serializable {
            var enableInsurance: Boolean = false
            var baseTimeUnit: Number = 0
            var insurance: Number = 0
            var floorCost : Number = 0
        }

        class PriceTrans:Serializable {
            var mileageUnit: Number = 0
            var timeUnit: Number = 0
        }
    }

    class Box:Serializable {
        var matchInfo: MatchInfo? = null

        class MatchInfo:Serializable {
            var name: String = ""
            var address: String = ""
        }
    }

    class CharteredEbikeCard:Serializable{
        var config : List<ConfigBike>? = null
        // 账号当前是否有包周期的绑定卡
        var hasCard : Boolean = false


        class ConfigBike : Serializable {
            var amount : Number = 0  //套餐价格
            var validDuration : Number = 0   //有效期
        }
    }


}
