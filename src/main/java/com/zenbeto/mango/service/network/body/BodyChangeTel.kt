package com.zenbeto.mango.service.network.body

//修改手机号发送验证码参数
class BodyChangeTel {
    var code: String? = null
    var tel: String? = null
    //修改手机号类型:0原来手机号不可用 1原手机号可用 2解绑微信
    var type: Int? = null
}
