/*
 * Fetches the current account with Retrofit and caches it. refreshAccount enqueues the request,
 * stores the body both in memory and in UserSession, and records a profile sign-in with
 * MobclickAgent using the session's phone number. It then calls onFinish. getAccount reads back
 * the in-memory copy.
 */
package com.zenbeto.mango.service.network.impl

import com.umeng.analytics.MobclickAgent
import com.zenbeto.mango.core.service.bean.Account
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.AccountApi
import retrofit2.Call
import retrofit2.Response

class AccountLoader : AccountApi {

    // 获取当前账户数据
    private var account: Call<Account>? = null
    /**
     * Last account body from refreshAccount. It stays null until the first success, which is why
     * getAccount has a fallback.
     */
    private var accountInfo: Account? = null

    /**
     * 拉取账户信息
     * @param callback 回调
     */
    override fun refreshAccount(callback: Callback) {
        account = ServiceHolder.service.getAccount()
        account!!.enqueue(object : ApiCallback<Account>() {
            override fun onSuccess(response: Response<Account>) {
                // A null body still counts as success. The cache and the session each get a
                // separate new Account built by reflection, so neither ever holds null.
                accountInfo = response.body() ?: Account::class.java.newInstance()
                val account = response.body() ?: Account::class.java.newInstance()
                UserSession.instance.saveAccount(account)

                MobclickAgent.onProfileSignIn(UserSession.instance.tel)      //自定义帐号登录的统计
                callback.onFinish() // 回调
            }

            override fun showError(reason: String, i: Int) {
                callback.onError(reason, i)
            }
        })
    }

    /**
     * 获取用户信息信息
     * @return 用户信息
     */
    override fun getAccount(): Account {
        // Before any successful refresh, each call returns a new empty Account rather than a
        // shared instance.
        return accountInfo ?: Account::class.java.newInstance()
    }

}
