/*
 * Wraps the network Callback so that on code 401 the stored JWT, account and wallet are cleared,
 * analytics signs off and a refresh-user-info key is posted; every error, 401 included, then
 * reaches the subclass's handleError.
 */
package com.zenbeto.mango.service.network

import com.umeng.analytics.MobclickAgent
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.callback.Callback

abstract class SessionErrorHandler : Callback
{
    override fun onError(reason: String, code: Int)
    {
        // Unauthorized: drop the stored session data and sign out of analytics
        if (code == 401)
        {
            UserSession.clearJwt()
            MobclickAgent.onProfileSignOff()
            UserSession.clearAccount()
            UserSession.clearWallet()
            DingRegistry.putMsg(AppConfig.needRefreshUserInfoKey)
        }
        // Runs for 401 as well, after the cleanup, so subclasses still see the error and can react
        // to it.
        handleError(reason, code)
    }

    protected abstract fun handleError(reason: String, code: Int)
}
