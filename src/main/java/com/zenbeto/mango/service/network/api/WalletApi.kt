/*
 * Declares wallet access: getWallet and four read-only properties return wallet, deposit ad,
 * my-wallet, GB recharge and free-page beans, and five Callback calls fetch data or recharge.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.bean.DepositOperationAd
import com.zenbeto.mango.core.service.bean.MyWalletBean
import com.zenbeto.mango.core.service.bean.WalletNew
import com.zenbeto.mango.service.network.bean.FreePageBean
import com.zenbeto.mango.service.network.bean.GBRechargeBean
import com.zenbeto.mango.core.service.network.callback.Callback

interface WalletApi
{
    fun getWallet(): WalletNew
    val depositAd: DepositOperationAd
    val myWallet: MyWalletBean
    val gbRecharge: GBRechargeBean
    val freePage: FreePageBean
    fun fetchWallet(callback: Callback)
    // amount is a Number, so any numeric type can be passed.
    fun rechargeWallet(callback: Callback, amount: Number)
    fun fetchDepositAd(callback: Callback)
    fun fetchMyWallet(callback: Callback)
    fun fetchGbRecharge(callback: Callback)
}
