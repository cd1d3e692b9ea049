/*
 * Declares the GB charging calls: getTicketChargeGb and getGbChargeToken return directly, and
 * Callback calls confirm, create or cancel a payment or create a deposit.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.bean.TicketChargeGB
import com.zenbeto.mango.service.network.body.BodyCreateDeposit
import com.zenbeto.mango.service.network.body.BodyCreatePay
import com.zenbeto.mango.core.service.network.callback.Callback

interface TicketChargeGbApi
{
    fun getTicketChargeGb(): TicketChargeGB
    // As in TicketChargeApi, Java callers must handle these declared checked exceptions.
    @Throws(IllegalAccessException::class, InstantiationException::class)
    fun getGbChargeToken(): String
    fun confirmGbPay(callback: Callback, body: BodyCreatePay)
    fun createGbPay(callback: Callback, body: BodyCreatePay)
    fun createGbDeposit(callback: Callback, body: BodyCreateDeposit)
    // Cancelling uses the same BodyCreatePay as creating and confirming.
    fun cancelGbPay(callback: Callback, body: BodyCreatePay)
}
