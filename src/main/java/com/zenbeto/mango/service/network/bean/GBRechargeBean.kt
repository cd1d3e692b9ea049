/*
 * Holds a balance, an optional banner, lists of recharge amount and free-deposit options, a
 * transfer limit and a coupon flag, all mutable with defaults.
 */
package com.zenbeto.mango.service.network.bean

class GBRechargeBean {
    var balance : Number = 0
    var rechargeBanner: RechargeBanner?= null
    var rechargeAmount : List<RechargeAmount>?= null
    var rechargeFreeDeposit : List<RechargeFreeDeposit>?= null
    var transformMangoBalanceLimit : Number = 0
    class RechargeAmount{
        var _id = ""
        var amount : Number = 0
        var rechargePresent : Number = 0
        var enable = true
        var cornerMark = false
    }
    class RechargeFreeDeposit{
        var amount : Number = 0
        var validDuration : Number = 0
        /**
         * Defaults to true, unlike RechargeAmount.cornerMark, which starts false.
         */
        var cornerMark = true
    }
    class RechargeBanner {
        var enableLink = false
        var id = ""
        var src = ""
        var link = ""
        var linkType : Number = 0
    }
    var hasRechargeCoupon = false
}
