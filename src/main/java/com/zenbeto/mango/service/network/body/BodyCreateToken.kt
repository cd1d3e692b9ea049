package com.zenbeto.mango.service.network.body

import java.io.Serializable

//登录参数 type 为 0 表示密码登录，type 为 1 表示验证码登录，type 为 2 表示微信or QQ登录 type为3表示游客登录
class BodyCreateToken : Serializable {
    var tel: String? = null
    var code: String? = null
    var password: String? = null
    /**
     * The login type is a String, not an Int. Use "0" to "3" as listed above. The default "0"
     * means password login.
     */
    var type: String ="0"
    var wxOpenId: String? = null
    var qqOpenId: String? = null
    var profile: Profile? = null

    /**
     * Profile must stay Serializable. Java serialization of BodyCreateToken with a non-null
     * profile would otherwise throw NotSerializableException.
     */
    class Profile: Serializable {
        var avator: String? = null
        var gender: String? = null
    }
}
