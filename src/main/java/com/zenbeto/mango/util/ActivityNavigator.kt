/*
 * Sends the user to a wallet or recharge screen. It chooses between the plain page name and the
 * one prefixed "Old" using UserSession's mango-balance switch, which is read afresh on each call.
 */
package com.zenbeto.mango.util

import android.content.Context
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.service.cache.UserSession

/**
 * 活动导航器
 */
object ActivityNavigator {
    /**
     * Exposes the object as a static field so that Java callers can write
     * ActivityNavigator.instance.
     */
    @JvmField
    val instance: ActivityNavigator = this


    /**
     * call: 打开钱包页面
     */
    fun openWallet(context: Context) {
        val userSession = UserSession.instance
        if (userSession.isEnableMangoBalance()) {
            openPage(context, "WalletActivity")
        } else {
            openPage(context, "OldWalletActivity")
        }
    }

    /**
     * call: 打开充值页面
     */
    fun openRecharge(context: Context) {
        val userSession = UserSession.instance
        if (userSession.isEnableMangoBalance()) {
            openPage(context, "RechargeActivity")
        } else {
            openPage(context, "OldRechargeActivity")
        }
    }

}
