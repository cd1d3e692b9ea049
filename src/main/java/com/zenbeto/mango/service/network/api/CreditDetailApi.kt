/*
 * Loads one credit's detail by id through a Callback, and getCreditDetail returns it
 * synchronously.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.bean.CreditDetail

interface CreditDetailApi {

    fun getCreditDetail(): CreditDetail

    fun loadCreditDetail(callback: Callback, id: String)

}
