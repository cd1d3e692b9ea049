/*
 * Declares sharing: share info and its friend list return directly, fetchShareInfo loads through a
 * Callback, and an order or the app is shared with its own body type.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.bean.ShareInfoBean
import com.zenbeto.mango.service.network.body.BodyShareApp
import com.zenbeto.mango.service.network.body.BodyShareOrder
import com.zenbeto.mango.core.service.network.callback.Callback

interface ShareApi
{
    fun getShareInfo(): ShareInfoBean
    fun getFriendList2(): List<ShareInfoBean.FriendList>
    fun fetchShareInfo(callback: Callback)
    fun shareOrder(callback: Callback, orderId: String, body: BodyShareOrder)
    fun shareApp(callback: Callback, body: BodyShareApp)
    // Takes no Callback and returns nothing.
    fun clearShareCache()
}
