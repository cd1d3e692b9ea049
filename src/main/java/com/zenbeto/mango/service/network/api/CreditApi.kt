/*
 * Splits credit data into an asynchronous loadCredits call and synchronous getters for the list,
 * score, rank and description. redeemCredit takes a credit id.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.bean.Credit

interface CreditApi {

    fun getCredits(): List<Credit>
    fun getScore(): Int
    fun getRank(): Int
    fun getDescription(): String

    fun loadCredits(callback: Callback)

    fun redeemCredit(callback: Callback, id: String)

}
