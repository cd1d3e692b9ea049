/*
 * Wallet data for display: a client show state, optional VIP info and several balances, all
 * numbers defaulting to zero.
 */
package com.zenbeto.mango.core.service.bean

class MyWalletBean {

    /**
     * APP展示状态位
     */
    var clientShowState: Int = 0
    /**
     * vip信息
     */
    var vipInfo: VipInfo? = null
    /**
     * 账户余额
     */
    var balance: Number = 0
    var mangoBalance: Number = 0
    var withInfoAmount: Number = 0
    var redPacketBalance: Number = 0

    /**
     * VIP grade and discount, both zero unless set.
     */
    class VipInfo {
        /**
         * 最近一期VIP等级
         */
        var currentQuarterGrade: Number = 0
        /**
         * 当前会员等级折扣
         */
        var currentDiscount: Number = 0
    }
}
