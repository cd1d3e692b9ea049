/*
 * Holds feedback options for a region: general, journey and stock feedback lists, plus
 * illegal-parking feedback that nests random-stop entries and one stock-accumulation url.
 */
package com.zenbeto.mango.service.network.bean

class DamageBean {
    var region: String=""
    var feedback:List<Feedback>?=null
    var journeyFeedback:List<JourneyFeedback>?=null
    var illegalParkingFeedback:IllegalParkingFeedback?=null
    var stockFeedback:List<Damage>?=null
    class Feedback{
        var url: String =""
        var type:Int=0
    }
    class JourneyFeedback{
        var type:Int=0
    }
    class IllegalParkingFeedback{
        var randomStop:List<RandomStop>?=null
        var stockAccumulation:StockAccumulation?=null
        class RandomStop{
            var type:Int=0
            var url: String =""
        }
        class StockAccumulation{
            var url: String =""
        }
    }
    /**
     * Stock entry carrying distinct icons for clicked and normal states alongside its type.
     */
    class Damage{
        var clickedIcon: String =""
        var normalIcon: String =""
        var type:Int=0
    }
}
