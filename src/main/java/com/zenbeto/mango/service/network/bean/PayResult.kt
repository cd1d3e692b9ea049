package com.zenbeto.mango.service.network.bean

/**
 * 支付宝 payV2 的返回：resultStatus 9000 为支付成功
 */
class PayResult(raw: Map<String, String>?) {
    val resultStatus: String = raw?.get("resultStatus") ?: ""
    val result: String = raw?.get("result") ?: ""
    val memo: String = raw?.get("memo") ?: ""

    override fun toString(): String = "resultStatus={$resultStatus};memo={$memo};result={$result}"
}
