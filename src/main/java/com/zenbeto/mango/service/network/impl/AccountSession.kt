/*
 * Wraps the account endpoints of ServiceHolder.service. Each method enqueues one asynchronous
 * request and reports back through the given Callback: onFinish on success, or onError with the
 * server's reason and code. Successful token replies write the JWT and user info into the shared
 * UserSession singleton, and a successful logout clears the JWT there. Other results are kept in
 * fields and read later through isLoggedIn, isSessionValid and getSessionState, so those getters
 * only reflect a request after its callback has run.
 */
package com.zenbeto.mango.service.network.impl

import com.umeng.analytics.MobclickAgent
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.service.bean.Token
import com.zenbeto.mango.core.service.bean.UserInfo
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.UserSessionApi
import com.zenbeto.mango.service.network.bean.SetPassWordBean
import com.zenbeto.mango.service.network.body.BodyCreateCode
import com.zenbeto.mango.service.network.body.BodyCreateToken
import com.zenbeto.mango.service.network.body.BodyJpushId
import retrofit2.Call
import retrofit2.Response

class AccountSession : UserSessionApi {
    /**
     * Each Call field keeps only the latest request of its kind; starting the same request again
     * replaces the reference.
     */
    private var createCodeCall: Call<NoBody>? = null
    private var createTokenCall: Call<Token>? = null
    private var logoutCall: Call<NoBody>? = null
    private var refreshCall: Call<Token>? = null
    private var clearSessionCall: Call<NoBody>? = null
    private var bindJpushCall: Call<NoBody>? = null
    /**
     * Set by createToken to whether that request was an open-id login; false until createToken
     * runs.
     */
    private var hasLoginInfo = false
    /**
     * Only updated by open-id logins in createToken, from the server's succeed flag; false before
     * any such reply.
     */
    private var succeed = false
    /**
     * Stays -1 until a requestSession call succeeds, then holds the server's state as an Int.
     */
    private var sessionStateValue = -1

    override fun isLoggedIn(): Boolean = hasLoginInfo

    override fun isSessionValid(): Boolean = succeed

    override fun getSessionState(): Int = sessionStateValue

    override fun createCode(callback: Callback, body: BodyCreateCode) {
        // Checks run in order and send no request: a body with no tel and no type gets only the
        // phone-number message, and both errors use code -1.
        if (body.tel.isNullOrEmpty()) {
            callback.onError("未填写手机号", -1)
            return
        } else if (body.type == null) {
            callback.onError("未选择验证方式", -1)
            return
        }
        createCodeCall = ServiceHolder.service.verifyAccount(NetworkUtils.toRequestBody(body))
        createCodeCall!!.enqueue(VerifyCodeCallback(callback))
    }

    override fun createToken(callback: Callback, body: BodyCreateToken) {
        // No phone number and code, but a QQ or WeChat open id
        hasLoginInfo = body.tel.isNullOrEmpty() && body.code.isNullOrEmpty() &&
            (!body.qqOpenId.isNullOrEmpty() || !body.wxOpenId.isNullOrEmpty())
        // Copied into a local so the reply is handled by the kind of login this request made, even
        // if a later createToken changes hasLoginInfo first.
        val openIdLogin = hasLoginInfo
        createTokenCall = ServiceHolder.service.createToken(NetworkUtils.toRequestBody(body))
        createTokenCall!!.enqueue(object : ApiCallback<Token>() {
            override fun onSuccess(response: Response<Token>) {
                // A null body is replaced by a reflectively created default Token, so the fields
                // below are read from that instance.
                val data = response.body() ?: Token::class.java.newInstance()
                // A phone-and-code login stores the JWT and user info on any successful reply; an
                // open-id login stores them only when the server sets succeed. onFinish follows in
                // both cases, so callers of an open-id login must check isSessionValid to learn
                // whether it took.
                if (!openIdLogin) {
                    UserSession.instance.setJwt(data.jwt.extractCode())
                    UserSession.instance.saveUserInfo(data.userInfo ?: UserInfo::class.java.newInstance())
                } else {
                    succeed = data.succeed
                    if (succeed) {
                        UserSession.instance.setJwt(data.jwt.extractCode())
                        UserSession.instance.saveUserInfo(data.userInfo ?: UserInfo::class.java.newInstance())
                    }
                }
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    override fun logout(callback: Callback) {
        logoutCall = ServiceHolder.service.deleteToken()
        // The JWT is cleared only once the server accepts the deletion; on error it stays stored.
        logoutCall!!.enqueue(LogoutCallback(callback))
    }

    override fun refreshSession(callback: Callback) {
        refreshCall = ServiceHolder.service.refreshToken()
        // A refreshed token replaces the stored JWT and user info, as a phone login does.
        refreshCall!!.enqueue(TokenCallback(callback))
    }

    override fun clearSession(callback: Callback) {
        // Sends the recordLogin request; nothing local changes, only the outcome is forwarded.
        clearSessionCall = ServiceHolder.service.recordLogin()
        clearSessionCall!!.enqueue(AccountOpCallback(callback))
    }

    override fun requestSession(callback: Callback, tel: String) {
        val call = ServiceHolder.service.getPasswordInfo(tel)
        call.enqueue(object : ApiCallback<SetPassWordBean>() {
            override fun onSuccess(response: Response<SetPassWordBean>) {
                val data = response.body() ?: SetPassWordBean::class.java.newInstance()
                // On error the previous state is kept.
                sessionStateValue = data.state.toInt()
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    /**
     * 启动时同步已登录账户的用户信息；未登录时直接结束
     */
    fun accountConfig(callback: Callback) {
        if (!UserSession.instance.isLoggedIn) {
            callback.onFinish()
            return
        }
        ServiceHolder.service.getUserInfo().enqueue(object : ApiCallback<UserInfo>() {
            override fun onSuccess(response: Response<UserInfo>) {
                UserSession.instance.saveUserInfo(response.body() ?: UserInfo::class.java.newInstance())
                callback.onFinish()
            }

            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    override fun bindJpushId(callback: Callback, body: BodyJpushId) {
        bindJpushCall = ServiceHolder.service.registerPush(NetworkUtils.toRequestBody(body))
        bindJpushCall!!.enqueue(JpushBindCallback(callback))
    }

    /**
     * Forwards success as onFinish and errors as they are, ignoring the empty body;
     * JpushBindCallback and AccountOpCallback below behave the same.
     */
    class VerifyCodeCallback(private val callback: Callback) : ApiCallback<NoBody>() {
        override fun onSuccess(response: Response<NoBody>) {
            callback.onFinish()
        }

        override fun showError(reason: String, code: Int) {
            callback.onError(reason, code)
        }
    }

    /**
     * A null body or missing userInfo falls back to default instances, so the session is
     * overwritten even then.
     */
    class TokenCallback(private val callback: Callback) : ApiCallback<Token>() {
        override fun onSuccess(response: Response<Token>) {
            val data = response.body() ?: Token::class.java.newInstance()
            UserSession.instance.setJwt(data.jwt.extractCode())
            UserSession.instance.saveUserInfo(data.userInfo ?: UserInfo::class.java.newInstance())
            callback.onFinish()
        }

        override fun showError(reason: String, code: Int) {
            callback.onError(reason, code)
        }
    }

    class JpushBindCallback(private val callback: Callback) : ApiCallback<NoBody>() {
        override fun onSuccess(response: Response<NoBody>) {
            callback.onFinish()
        }

        override fun showError(reason: String, code: Int) {
            callback.onError(reason, code)
        }
    }

    class AccountOpCallback(private val callback: Callback) : ApiCallback<NoBody>() {
        override fun onSuccess(response: Response<NoBody>) {
            callback.onFinish()
        }

        override fun showError(reason: String, code: Int) {
            callback.onError(reason, code)
        }
    }

    /**
     * Besides clearing the JWT, it signs the profile out of Umeng analytics before finishing.
     */
    class LogoutCallback(private val callback: Callback) : ApiCallback<NoBody>() {
        override fun onSuccess(response: Response<NoBody>) {
            UserSession.instance.clearJwt()
            MobclickAgent.onProfileSignOff()
            callback.onFinish()
        }

        override fun showError(reason: String, code: Int) {
            callback.onError(reason, code)
        }
    }
}
