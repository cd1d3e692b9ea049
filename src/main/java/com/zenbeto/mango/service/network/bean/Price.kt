package com.zenbeto.mango.service.network.bean

import java.io.Serializable

class Price : Serializable {
    var enableExtraDiscountByLock: Boolean = false//是否有临停优惠
    var enableLock: Boolean = false//是否支持关锁
    var insurance: Number = 0//骑行保险配置的费用(分)
    var floorCost: Number = 0//保底价格(分)
    var timeUnit: Number = 0//时长费用(分/分钟)
    var mileageUnit: Number = 0//里程费用(分/公里)
    var timeUnitByLock: Number = 0//临时停车时长费用(分/分钟)
    var extraDiscountAmountByLock: Number = 0//临时停车优惠费用(分)
    var extraDiscountMinutesByLock: Number = 0//临时停车优惠时间(分)
    var enableInsurance: Boolean = false//是否购买保险
    var stockDiscountRate: Double = 1.0 //库存折扣率
    /**
     * Kept as a String, so it must be parsed before use; the empty default means no value was set.
     */
    var vipDiscountRate: String = ""//会员折扣率
    var baseTimeUnit: Number = 0 //起步价时长
    var chargeType : Number = 0 //计价策略
}
