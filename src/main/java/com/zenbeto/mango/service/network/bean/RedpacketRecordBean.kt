/*
 * Holds a wallet summary of signed payment channels, minimum transfer amount, reserve limit and
 * balance, plus nullable lists of transfer-in, withdrawal and rebate records.
 */
package com.zenbeto.mango.service.network.bean

import java.io.Serializable

class RedpacketRecordBean : Serializable {
    //签约微信
    var wx: Boolean = false
    //签约支付宝
    var alipay: Boolean = false
    //最小转入金额
    var withInfoAmount: Number = 0
    //至少预留金额
    var rebateLimit: Number = 0
    //账户余额
    var balance: Number = 0

    //转入记录
    var transformRecords: List<TransformRecords>? = null

    /**
     * Nested record classes are Serializable too, because serializing the outer object also writes
     * the elements of its lists.
     */
    class TransformRecords : Serializable{
        var _id: String = ""
        var amount: Number = 0
        var createdAt: String = ""
    }

    //提现记录
    var withdrawRecords: List<WithdrawRecords>? = null

    class WithdrawRecords : Serializable{
        var _id: String = ""
        //微信、支付宝
        var channel: String = ""
        //提现金额
        var amount: Number = 0
        //状态
        var state: Number = 0
        var createdAt: String = ""
    }

    //返利记录
    var rebateRecords: List<RebateRecords>? = null

    class RebateRecords : Serializable{
        var _id: String = ""
        var rebateAmount: Number = 0
        var createdAt: String = ""
    }
}
