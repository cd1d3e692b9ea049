/*
 * Handles an Account response by storing it in UserSession, reporting the sign-in to Umeng
 * analytics with the session's tel, and then calling onFinish; errors go straight to onError.
 */
package com.zenbeto.mango.service.network.impl

import com.umeng.analytics.MobclickAgent
import com.zenbeto.mango.core.service.bean.Account
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback

/**
 * 保存用户信息缓存
 */
class LoginCallback(private val callback: Callback) : ApiCallback<Account>() {
    override fun onSuccess(response: retrofit2.Response<Account>) {
        // A missing body saves a default Account instead of skipping the save.
        val account = response.body() ?: Account()
        UserSession.instance.saveAccount(account)
        MobclickAgent.onProfileSignIn(UserSession.instance.tel)
        callback.onFinish()
    }

    override fun showError(reason: String, code: Int) {
        callback.onError(reason, code)
    }
}
