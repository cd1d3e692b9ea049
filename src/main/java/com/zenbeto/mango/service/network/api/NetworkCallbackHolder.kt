/*
 * Declares two account calls that each report to a NetworkCallback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.NetworkCallback

/**
 * 账户注销：先拉取账户，再注销
 */
interface NetworkCallbackHolder {
    fun loadAccount(callback: NetworkCallback)
    fun deleteAccount(callback: NetworkCallback)
}
