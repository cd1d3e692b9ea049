package com.zenbeto.mango.service.network.body

//获取验证码
class BodyCreateCode {
    /**
     * Pair tel with a type from the list below.
     */
    var tel: String? = null

    /**
     * 短信类型：
     * 1 验证码登录
     * 2 注册
     * 3 找回密码
     * 4 支付密码重置
     * 5 信息变更
     * 6 手机号修改
     * 7 用户信息变更
     * 8 工单申诉
     */
    var type: Int? = null
}
