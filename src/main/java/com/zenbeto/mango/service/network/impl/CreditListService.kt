/*
 * Keeps a list of Credit records fetched from the shared service and derives counts from it.
 * loadCredits requests with an empty id and replaces the list with the response. redeemCredit
 * requests with the given id and appends its response to the same list. getRank and getDescription
 * read the accumulated list, while getScore reports only how many items the most recent response
 * held.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.CreditApi
import com.zenbeto.mango.service.network.bean.Credit
import retrofit2.Call
import retrofit2.Response

class CreditListService : CreditApi {

    private var listCall: Call<List<Credit>>? = null
    private var total = 0

    private var credits: MutableList<Credit>? = null

    override fun loadCredits(wqCb: Callback) {
        listCall = ServiceHolder.getService().getCredits("")
        listCall!!.enqueue(object : ApiCallback<List<Credit>>() {
            override fun onSuccess(response: Response<List<Credit>>) {
                // Clearing before adding makes this a fresh start; redeemCredit skips this step,
                // so its results stack on top of earlier ones.
                getCredits().clear()
                total = response.body().orEmptyList().size
                getCredits().addAll(response.body().orEmptyList())
                wqCb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }
        })
    }

    override fun redeemCredit(wqCb: Callback, lastId: String) {
        if (lastId.isEmpty()) {
            wqCb.onError("信用记录id为空", -1)
            return
        }
        // The given id goes to the same getCredits endpoint that loadCredits calls with an empty
        // string.
        listCall = ServiceHolder.getService().getCredits(lastId)
        listCall!!.enqueue(object : ApiCallback<List<Credit>>() {
            override fun onSuccess(response: Response<List<Credit>>) {
                total = response.body().orEmptyList().size
                getCredits().addAll(response.body().orEmptyList())
                wqCb.onFinish()
            }

            override fun showError(reason: String, errorCode: Int) {
                wqCb.onError(reason, errorCode)
            }
        })
    }

    override fun getScore(): Int {
        return total
    }

    override fun getRank(): Int {
        return getCredits().size
    }

    override fun getDescription(): String {
        // Uses the last item's _id passed through extractCode; with an empty list, for example
        // before any load, it returns an empty string.
        return if (getRank() > 0) getCredits()[getRank() - 1]._id.extractCode() else ""
    }

    override fun getCredits(): MutableList<Credit> {
        if (credits == null)
            credits = mutableListOf()
        return credits!!
    }

}
