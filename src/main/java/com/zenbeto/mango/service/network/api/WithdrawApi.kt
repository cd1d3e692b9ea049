/*
 * Declares withdraw records as a read-only list property plus a fetch call that answers through a
 * Callback.
 */
package com.zenbeto.mango.service.network.api

import com.zenbeto.mango.service.network.bean.WithdrawRecordBean
import com.zenbeto.mango.core.service.network.callback.Callback

interface WithdrawApi
{
    val withdrawRecords: List<WithdrawRecordBean>
    fun fetchWithdrawRecords(callback: Callback)
}
