/*
 * Fetches the current user's info asynchronously, saves it to UserSession and keeps it in
 * userInfo. userInfo holds an empty UserInfo until the first successful fetch, and failures only
 * pass the reason and code on to the callback.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.bean.UserInfo
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.UserInfoApi
import retrofit2.Call
import retrofit2.Response

class UserInfoLoader : UserInfoApi {

    private var userInfoCall: Call<UserInfo>? = null
    override var userInfo: UserInfo = UserInfo()
        private set

    override fun fetchUserInfo(callback: Callback) {
        userInfoCall = ServiceHolder.serverApi.getUserInfoV7().apply {
            enqueue(object : ApiCallback<UserInfo>() {
                override fun onSuccess(response: Response<UserInfo>) {
                    // Both writes happen before onFinish, so the caller can read userInfo there.
                    // With a null body, each line builds its own empty UserInfo.
                    UserSession.saveUserInfo(response.body() ?: UserInfo())
                    userInfo = response.body() ?: UserInfo()
                    callback.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    callback.onError(reason, code)
                }
            })
        }
    }
}
