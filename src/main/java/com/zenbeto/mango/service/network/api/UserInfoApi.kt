/*
 * Declares user info as a read-only UserInfo property plus fetchUserInfo, which answers through a
 * Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.bean.UserInfo
import com.zenbeto.mango.core.service.network.callback.Callback

interface UserInfoApi
{
    val userInfo: UserInfo
    fun fetchUserInfo(callback: Callback)
}
