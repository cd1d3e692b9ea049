/*
 * Declares session handling: login, validity and an Int state are read directly, and Callback
 * calls request a session by phone, refresh, clear, log out, create a code or token, or bind a
 * JPush id.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.body.BodyCreateCode
import com.zenbeto.mango.service.network.body.BodyCreateToken
import com.zenbeto.mango.service.network.body.BodyJpushId
import com.zenbeto.mango.core.service.network.callback.Callback

interface UserSessionApi
{
    fun isLoggedIn(): Boolean
    fun isSessionValid(): Boolean
    // Returns an Int rather than a Boolean, so more than two states can be reported.
    fun getSessionState(): Int
    fun requestSession(callback: Callback, phone: String)
    fun refreshSession(callback: Callback)
    fun clearSession(callback: Callback)
    fun logout(callback: Callback)
    fun createCode(callback: Callback, body: BodyCreateCode)
    fun createToken(callback: Callback, body: BodyCreateToken)
    fun bindJpushId(callback: Callback, body: BodyJpushId)
}
