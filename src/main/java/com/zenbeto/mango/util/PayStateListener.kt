package com.zenbeto.mango.util

/**
 * 弹窗结果回调。每个弹窗只调其中一个方法，页面重写它用到的那个，其余为空实现。
 */
abstract class PayStateListener {

    /**
     * 支付方式或状态：选中的支付渠道（Constants.PayType），按钮的 uri，或进度走完时的 "ok"
     */
    open fun onPayState(state: String) {}

    /**
     * 选中的原因序号及原因文字（“其他”时为输入的内容）
     */
    open fun onSelected(type: Int, reason: String) {}

    /**
     * 输入的兑换码
     */
    open fun onExchangeCode(code: String) {}

    /**
     * 选中或输入的数值：选项序号，或金额（分）
     */
    open fun onValueSelected(value: Int) {}
}
