/*
 * Fetches one credit record by id through the shared service and caches it for later reads.
 * loadCreditDetail must report onFinish on the caller's Callback before getCreditDetail returns
 * server data. Until then, getCreditDetail returns a blank CreditDetail.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.CreditDetailApi
import com.zenbeto.mango.service.network.bean.CreditDetail
import retrofit2.Call
import retrofit2.Response

class CreditDetailService : CreditDetailApi {

    private var detailCall: Call<CreditDetail>? = null

    private var creditDetail: CreditDetail? = null

    override fun loadCreditDetail(wqCb: Callback, id: String) {
        // An empty id fails at once with code -1, and no request is sent.
        if (id.isEmpty()) {
            wqCb.onError("未指定信用记录", -1)
            return
        }
        detailCall = ServiceHolder.getService().getCreditDetail(id)
        detailCall!!.enqueue(object : ApiCallback<CreditDetail>() {
            override fun onSuccess(response: Response<CreditDetail>) {
                // A null body is replaced by an empty instance built by reflection, so a success
                // always leaves creditDetail set.
                creditDetail = response.body() ?: CreditDetail::class.java.newInstance()
                wqCb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }
        })
    }

    override fun getCreditDetail(): CreditDetail {
        if (creditDetail == null)
            creditDetail = CreditDetail()
        return creditDetail!!
    }

}
