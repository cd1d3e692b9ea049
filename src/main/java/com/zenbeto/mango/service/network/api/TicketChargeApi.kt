/*
 * Declares ticket charging: getTicketCharge and getChargeToken return directly, and five Callback
 * calls create free, paid, free-and-commuting or deposit charges or confirm a payment.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.bean.TicketCharge
import com.zenbeto.mango.service.network.body.BodyCreateDeposit
import com.zenbeto.mango.service.network.body.BodyCreatePay
import com.zenbeto.mango.service.network.body.BodyFreeAndCommuting
import com.zenbeto.mango.service.network.body.BodyFreeCharge
import com.zenbeto.mango.core.service.network.callback.Callback

interface TicketChargeApi
{
    fun getTicketCharge(): TicketCharge
    // @Throws puts these two checked exceptions in the JVM signature, so Java callers must catch
    // or declare them; Kotlin callers are not forced to.
    @Throws(IllegalAccessException::class, InstantiationException::class)
    fun getChargeToken(): String
    fun createFreeCharge(callback: Callback, body: BodyFreeCharge)
    // confirmPay and createPay take the same BodyCreatePay type.
    fun confirmPay(callback: Callback, body: BodyCreatePay)
    fun createPay(callback: Callback, body: BodyCreatePay)
    fun createFreeAndCommuting(callback: Callback, body: BodyFreeAndCommuting)
    fun createDeposit(callback: Callback, body: BodyCreateDeposit)
}
