/*
 * Declares the account-binding operations: binding or unbinding QQ and Wx by open id, modifying
 * account info with a BodyModifyAccountInfo, and uploading an avatar from a file path. Each
 * reports its outcome through the passed Callback, not a return value.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.body.BodyModifyAccountInfo

interface AccountInfoApi {

    /**
     * 解绑QQ
     */
    fun unbindQq(callback: Callback)

    /**
     * 修改账户信息
     */
    fun modifyAccountInfo(callback: Callback, modify: BodyModifyAccountInfo)

    /**
     * 上传头像
     */
    fun uploadAvatar(callback: Callback, filePath: String)

    /**
     * 解绑微信
     */
    fun unbindWx(callback: Callback)

    /**
     * 绑定QQ
     */
    fun bindQq(callback: Callback, qqOpenId: String)

    /**
     * 绑定微信
     */
    fun bindWx(callback: Callback, wxOpenId: String)

}
