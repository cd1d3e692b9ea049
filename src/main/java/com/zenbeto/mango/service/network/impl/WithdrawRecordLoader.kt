/*
 * Loads withdrawal records into a single list exposed as withdrawRecords. The list keeps its
 * identity across fetches, so a caller can hold on to it. A successful response replaces the
 * contents before onFinish; a failure leaves the previous records and only forwards the reason and
 * code.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.WithdrawApi
import com.zenbeto.mango.service.network.bean.WithdrawRecordBean
import retrofit2.Call
import retrofit2.Response

class WithdrawRecordLoader : WithdrawApi {

    private var withdrawRecordCall: Call<MutableList<WithdrawRecordBean>>? = null
    override val withdrawRecords: MutableList<WithdrawRecordBean> = mutableListOf()

    override fun fetchWithdrawRecords(callback: Callback) {
        withdrawRecordCall = ServiceHolder.serverApi.getWithdrawRecords().apply {
            enqueue(object : ApiCallback<MutableList<WithdrawRecordBean>>() {
                override fun onSuccess(response: Response<MutableList<WithdrawRecordBean>>) {
                    withdrawRecords.clear()
                    // Clearing before adding means a repeat fetch never duplicates records, and
                    // the count equals the latest response's size.
                    withdrawRecords.addAll(response.body().orEmptyList())
                    callback.onFinish()
                }

                override fun showError(reason: String, code: Int) {
                    callback.onError(reason, code)
                }
            })
        }
    }
}
