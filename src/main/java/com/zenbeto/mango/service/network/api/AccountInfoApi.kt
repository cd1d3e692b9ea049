package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.body.BodyModifyAccountInfo

/**
 * Every method reports through its callback and none returns a value directly.
 */
interface AccountInfoApi {

    /**
     * 拉取账户信息
     */
    fun loadAccountInfo(callback: Callback)

    /**
     * 修改账户信息
     */
    fun modifyAccountInfo(callback: Callback, modify: BodyModifyAccountInfo)

    /**
     * 更新账户的单个属性
     */
    fun updateAccountField(callback: Callback, field: String)

    /**
     * 退出账户
     */
    fun logoutAccount(callback: Callback)

    /**
     * 绑定手机号
     */
    fun bindAccountPhone(callback: Callback, phone: String)

    /**
     * 校验验证码
     */
    fun verifyAccountCode(callback: Callback, code: String)

}
