/*
 * Holds the app's shared numeric codes, source tags, key strings and web page addresses as
 * read-only properties of a single object. Every value is fixed when the object initializes and
 * nothing reassigns it, so any caller sees the same values. Because they are plain val rather than
 * const val, Kotlin callers read them through property getters, and Java callers reach them
 * through the object's instance.
 */
package com.pelmebex.app

object AppConstants {
    /**
     * Exposes the singleton as a public static field, so Java code can write
     * AppConstants.instance; it refers to the same object as INSTANCE.
     */
    @JvmField
    val instance: AppConstants = this


    /**
     * ordinalZero and defaultIndex share the value 0, just as ordinalOne matches primaryIndex and
     * ordinalTwo matches secondaryIndex, so code comparing a value against one member of a pair
     * also matches the other.
     */
    val ordinalZero = 0
    val defaultIndex = 0
    /**
     * The ten request codes run consecutively from 1098 through 1107, and permissionRequestCode
     * follows at 1108, so all eleven values differ; a new code taking 1109 keeps them distinct.
     */
    val requestCodeA = 1098
    val requestCodeB = 1099
    val requestCodeC = 1100
    val requestCodeD = 1101
    val requestCodeE = 1102
    val requestCodeF = 1103
    val requestCodeG = 1104
    val requestCodeH = 1105
    val requestCodeI = 1106
    val requestCodeJ = 1107
    val permissionRequestCode = 1108
    /**
     * Result codes occupy 1004 to 1006, a range below every request code, so no result code equals
     * any request code.
     */
    val resultCodeA = 1004
    val resultCodeB = 1005
    val resultCodeC = 1006
    /**
     * Source tags are compared as exact strings, so a receiver must match the full lowercase text,
     * for example from_car.
     */
    val fromAdSource = "from_ad"
    val fromCarSource = "from_car"
    val fromNormalSource = "from_normal"
    val fromWebTokenSource = "from_web_token"
    val fromInvestFriendSource = "from_invest_friend"
    val lockOrderTipList = "lock_order_tip_list"
    val lockOrderTipHighLightList = "lock_order_tip_high_light_list"
    /**
     * Many help-page addresses contain non-ASCII path segments stored unencoded, so a consumer
     * that needs a strict URI must percent-encode them first.
     */
    val userAgreementUrl = "https://blog.rideapp.example/2017/05/10/用户协议/"
    val paymentAgreementUrl = "https://blog.rideapp.example/2017/05/10/支付协议/"
    val privacyPolicyUrl = "https://blog.rideapp.example/2017/06/01/隐私政策/"
    val depositUrl = "https://blog.rideapp.example/2017/05/10/押金说明/"
    val couponUrl = "https://blog.rideapp.example/2017/06/12/优惠券说明/"
    val reportVehicleProblemUrl = "https://blog.rideapp.example/2017/06/12/如何报告车辆问题/"
    val bikeUsageAgreementUrl = "https://blog.rideapp.example/2017/05/10/电单车使用协议/"
    val activityDescriptionUrl = "https://blog.rideapp.example/2018/06/15/活动说明/"
    val tripAutoEndUrl = "https://blog.rideapp.example/2018/06/28/行程自动结束/"
    val refundUrl = "https://blog.rideapp.example/2017/06/09/退款说明/"
    val pricingRulesUrl = "https://blog.rideapp.example/2017/06/19/计价规则/"
    val cannotEndTripUrl = "https://blog.rideapp.example/2017/11/10/无法结束行程/"
    val violationRidingSmsUrl = "https://blog.rideapp.example/2017/11/10/违规骑行短信/"
    val areaDescriptionUrl = "https://blog.rideapp.example/2017/06/19/区域说明/"
    val powerCutWhileRidingUrl = "https://blog.rideapp.example/2017/06/19/骑行中断电/"
    val findBikeUrl = "https://blog.rideapp.example/2017/06/19/如何找车/"
    val cannotUnlockUrl = "https://blog.rideapp.example/2017/06/19/开不了锁/"
    val vehicleIntroductionUrl = "https://blog.rideapp.example/2017/06/28/车辆介绍/"
    val creditScoreUrl = "https://blog.rideapp.example/2017/05/10/信用分说明/"
    val freeRideBikeUrl = "https://blog.rideapp.example/2017/07/21/免单车说明/"
    val ridingDiscountUrl = "https://blog.rideapp.example/2018/01/20/骑行优惠/"
    val learningCenterUrl = "https://blog.rideapp.example/2017/12/06/学习中心说明/"
    val redPacketBikeUrl = "https://blog.rideapp.example/2018/09/13/红包车说明/ "
    val giftBalanceUrl = "https://blog.rideapp.example/2018/09/13/赠送余额说明/"
    val fruitCoinUrl = "https://blog.rideapp.example/2019/06/06/果币说明/"
    val halfPriceAreaUrl = "https://blog.rideapp.example/2017/07/21/半价区说明/"
    val extraChargeUrl = "https://blog.rideapp.example/2018/03/22/额外收费/"
    val parkingDiscountUrl = "https://blog.rideapp.example/2018/03/25/停车优惠/"
    val inAreaParkingUrl = "https://blog.rideapp.example/2018/03/25/区内停车/"
    val civilizedParkingUrl = "https://blog.rideapp.example/2018/05/21/文明停车/"
    val temporaryParkingUrl = "https://blog.rideapp.example/2018/05/21/临时停车/"
    val featureIntroductionUrl = "https://blog.rideapp.example/2017/12/18/功能介绍/"
    val shareRebateRuleUrl = "https://rideapp.example/shareRebateRule/index.html"
    val mobileVipUrl = "https://rideapp.example/mobile-vip/index.html"
    val shareRebateAppUrl = "https://rideapp.example/shareRebateApp/home/index.html"
    val goldIntroductionUrl = "http://rideapp.example/gold-detail/introduction.html"
    val goldActualValueUrl = "http://rideapp.example/gold-detail/actualValue.html"
    val rechargeFreeDepositUrl = "https://rideapp.example/recharge-free-deposit/index.html"
    val reservationUrl = "https://blog.rideapp.example/2019/04/07/预约说明/"
    val dispatchFeeCouponUrl = "https://blog.rideapp.example/2019/07/01/调度费抵扣券说明/"
    val depositFreeUrl = "https://blog.rideapp.example/2019/07/27/免押说明/"
    val joinBikeUrl = "https://rideapp.example/join-bike/index.html"
    val joinBikeAgreementUrl = "https://rideapp.example/join-bike/agreement.html"
    val discountAssembleUrl = "http://rideapp.example/discount-assemble/index.html"
    val rechargeRebateCouponRulesUrl = "https://blog.rideapp.example/2019/11/28/充返券使用规则/"
    val charteredCarUrl = "https://blog.rideapp.example/2019/12/27/包车说明/ "
    val charteredCarPageUrl = "https://rideapp.example/h5/pages/charteredCar/index.html "
    val onePurchaseUrl = "http://rideapp.example/onepurchase/index.html"
    /**
     * lineNearParkKey begins with uppercase LINE while the other two keys are lowercase, so any
     * lookup by these keys must use their exact case.
     */
    val lineNearParkKey = "LINE_near_park"
    val polygonNearParkKey = "polyon_near_park"
    val markerNearStockKey = "marker_near_stock"
    val ordinalOne = 1
    val ordinalTwo = 2
    val ordinalThree = 3
    val ordinalFour = 4
    val primaryIndex = 1
    val secondaryIndex = 2
    val activePageUrl = "https://rideapp.example/activePage/200928/index.html"
    /**
     * The login address already carries a query string that ends in '&', so parameters appended
     * directly to it join that query without an extra separator.
     */
    val loginUrl = "https://im.support.example/ccs/user/mobile/login?channel-no=YOUR_CHANNEL_NO&"

}
