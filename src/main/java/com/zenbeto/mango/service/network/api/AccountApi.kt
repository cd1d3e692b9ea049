/*
 * Declares account access: getAccount returns an Account directly, while refreshAccount reports
 * through a Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.bean.Account
import com.zenbeto.mango.core.service.network.callback.Callback

interface AccountApi
{
    fun getAccount(): Account
    fun refreshAccount(callback: Callback)
}
