/*
 * Holds wallet data in mutable classes with default values: balances, a deposit with its ticket
 * and refund, withdrawal, coupons, membership tiers, recharge options and a coin summary. An
 * instance can be made empty and filled field by field. Nested objects and lists start as null, so
 * readers must check them before use. Amounts are typed as Number, so the reader picks the numeric
 * type when converting.
 */
package com.zenbeto.mango.core.service.bean

class WalletNew {
    var balance: Number = 0
    var regionDepositAmount: Number = 29900
    var redPacketBalance: Number = 0
    var backtime: Number = 3
    /**
     * Deposit.amount and Deposit.Ticket.amount each have their own default and are set separately
     * from this class's regionDepositAmount.
     */
    var deposit: Deposit? = null
    var withInfo: WithInfo? = null
    var couponInfo: CouponInfo? = null
    var vipInfo: VipInfo? = null
    /**
     * A null list and an empty list are distinct states.
     */
    var rechargeFreeDeposit: List<RechargeFreeDeposit>? = null
    var rechargeDiscount: RechargeDiscount? = null
    var newUserEquity: NewUserEquity? = null
    var clientShowState: Int = 0
    var hasRechargeCoupon: Boolean = false
    var mangoCoinInfo: mangoCoin? = null

    class NewUserEquity {
        var dispatchCount: Int = 0  //新用户派遣次数
        var fareReductionCount = 0  //减免次数
    }

    class mangoCoin {
        var count: Number = 0            //mango币数量
        var currentValue: Number = 0    //当前市值
        /**
         * Kept as text rather than Number, so it must be parsed before any arithmetic.
         */
        var increaseMultiple: String = ""   //上涨比例
    }

    class WithInfo {
        var amount: Number = 0  //提现零钱
    }

    class CouponInfo {
        var couponCount: Number = 0  //优惠券
        var couponAmount: Number = 0 //优惠券金额
    }

    class VipInfo {
        var currentQuarterGrade: Number = 0         //当季会员等级
        var currentQuarterMileage: Number = 0       //当季里程
        var currentDiscount: Number = 0             //当季折扣
        var nextGradeMileageDisparity: Number = 0   //里程差
        var nextGradeDiscount: Number = 0           //下级会员折扣
        var deadline: String = ""                   //当季截止日
    }

    class RechargeFreeDeposit {
        var amount: Number = 0        //金额
        /**
         * Defaults to true, unlike RechargeAmount.cornerMark, which defaults to false.
         */
        var cornerMark: Boolean = true //右上角标记
        var validDuration: Number = 0 //持续时间
    }

    class RechargeDiscount {
        var enableOtherAmount: Boolean = false
        var rechargeAmount: List<RechargeAmount>? = null
        var rechargeBanner: RechargeBanner? = null

        class RechargeAmount {
            var cornerMark: Boolean = false    //右上角标记
            var enable: Boolean = false
            /**
             * Named _id here, while RechargeBanner uses id.
             */
            var _id: String = ""
            var rechargePresent: Number = 0 //赠送金额
            var amount: Number = 0
        }

        class RechargeBanner {
            var id: String = ""
            var link: String = ""
            var src: String = ""
            var enableLink: Boolean = false
            var enableSrc: Boolean = false
        }
    }

    class Deposit {
        var state: Int = 0                  //状态
        var amount: Number = 29900
        var ticket: Ticket? = null

        class Ticket {
            var _id: String = ""
            var amount: Number = 29900  //保证金
            var channel: String = ""                   //支付渠道
            var rejectReason: String = ""              //审核失败原因
            var refund: Refund? = null            //退款

            class Refund {
                /**
                 * Stored as an unparsed string that is empty by default.
                 */
                var willProcessAt: String = ""              //退款预计退款时间
            }
        }
    }
}
