/*
 * Pages through three server lists (orders, invoice receipts and receipt histories), loads invoice
 * preset info and submits invoice details, keeping every result in memory for later reads. Each
 * no-id fetch sends an empty id, clears its list and refills it with the first page. Each
 * id-taking method appends the page that follows that id. All the paged loads write one shared
 * page field, so it holds the item count of whichever list loaded last. Results arrive through
 * enqueue callbacks, so getters only reflect a load after its onFinish.
 */
package com.zenbeto.mango.service.network.impl

import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.service.network.toRequestBody
import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.ReceiptApi
import com.zenbeto.mango.service.network.bean.Order
import com.zenbeto.mango.service.network.bean.ReceiptBean
import com.zenbeto.mango.service.network.bean.ReceiptHistoryBean
import com.zenbeto.mango.service.network.bean.RecepitInformationBean
import com.zenbeto.mango.service.network.bean.RecepitInformationPreBean
import retrofit2.Call
import retrofit2.Response

class OrderReceiptRepository :ReceiptApi{

    /**
     * Each field references only the latest request of its kind; methods that share a type
     * overwrite one another, e.g. fetchPendingReceipts and deleteReceipt both store into
     * receiptHistoryCall.
     */
    private var orderCall:Call<MutableList<Order>>?=null
    private var receiptCall:Call<ReceiptBean>?=null
    private var receiptHistoryCall:Call<MutableList<ReceiptHistoryBean>>?=null
    private var receiptInfoPreCall:Call<RecepitInformationPreBean>?=null // 获取开票预设信息
    private var noBodyCall:Call<NoBody>?=null

    /**
     * Created lazily by the get* accessors and never reassigned afterwards, so a list handed out
     * earlier stays the one that later fetches clear and refill.
     */
    private var orders:MutableList<Order>? =null
    private var receipts:MutableList<ReceiptBean.Receipt>? = null
    private var receiptHistories:MutableList<ReceiptHistoryBean>? = null

    /**
     * Item count of the most recent successful paged response from any list, e.g. 20 after an
     * order page of 20 arrives, then 5 if a history page of 5 follows.
     */
    private var page:Int = 0

    private var receiptBean:ReceiptBean? = null
    private var receiptInfoPre:RecepitInformationPreBean? = null
    private var receiptHistoryBean: ReceiptHistoryBean? = null

    override fun fetchReceipts(callback: Callback) {
        orderCall = ServiceHolder.getService().getOrders("")
        orderCall!!.enqueue(object :ApiCallback<MutableList<Order>>(){
            override fun onSuccess(response: Response<MutableList<Order>>) {
                // The clear runs only on success, so a failed refresh leaves the previously loaded
                // orders in place.
                getOrders2().clear()
                page = response.body().orEmptyList().size
                getOrders2().addAll(response.body().orEmptyList())
                callback.onFinish()
            }
            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    /**
     * lastId acts as a cursor. getReceiptTitle yields the last loaded order's _id, or "" when
     * there are none, and an empty id is rejected here with code -1 before any request.
     */
    override fun requestReceipt(
        callback: Callback,
        lastId:String
    ) {
        if(lastId.isEmpty()){
            callback.onError("订单id为空", -1)
            return
        }
        orderCall = ServiceHolder.getService().getOrders(lastId)
        orderCall!!.enqueue(object :ApiCallback<MutableList<Order>>(){
            override fun onSuccess(response: Response<MutableList<Order>>) {
                // No clear here: the new page is appended after the orders already held.
                page = response.body().orEmptyList().size
                getOrders2().addAll(response.body().orEmptyList())
                callback.onFinish()
            }
            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    override fun fetchReceiptHistory(callback: Callback) {
        receiptCall = ServiceHolder.getService().getInvoice("")
        receiptCall!!.enqueue(object :ApiCallback<ReceiptBean>(){
            override fun onSuccess(response: Response<ReceiptBean>) {
                getReceipts().clear()
                // A null body becomes a default ReceiptBean, which is stored whole while only its
                // orders list feeds the receipts cache and the page count.
                receiptBean = response.body() ?: ReceiptBean()
                page = (response.body() ?: ReceiptBean()).orders.orEmptyList().size
                getReceipts().addAll((response.body() ?: ReceiptBean()).orders.orEmptyList())
                callback.onFinish()
            }
            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    override fun fetchPendingReceipts(callback: Callback) {
        receiptHistoryCall = ServiceHolder.getService().getReceiptHistory("")
        receiptHistoryCall!!.enqueue(object :ApiCallback<MutableList<ReceiptHistoryBean>>(){
            // Same refresh pattern as fetchReceipts, applied to the receipt history list.
            override fun onSuccess(response: Response<MutableList<ReceiptHistoryBean>>) {
                getReceiptHistory().clear()
                page = response.body().orEmptyList().size
                getReceiptHistory().addAll(response.body().orEmptyList())
                callback.onFinish()
            }
            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    /**
     * Requests the history page for lastId and appends it to the history list: the same load as
     * fetchPendingReceipts, but without the clear. An empty lastId fails with code -1.
     */
    override fun deleteReceipt(
        callback: Callback,
        lastId: String
    ) {
        if(lastId.isEmpty()){
            callback.onError("订单id为空", -1)
            return
        }
        receiptHistoryCall = ServiceHolder.getService().getReceiptHistory(lastId)
        receiptHistoryCall!!.enqueue(object :ApiCallback<MutableList<ReceiptHistoryBean>>(){
            override fun onSuccess(response: Response<MutableList<ReceiptHistoryBean>>) {
                page = response.body().orEmptyList().size
                getReceiptHistory().addAll(response.body().orEmptyList())
                callback.onFinish()
            }
            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    override fun fetchReceiptInfo(callback: Callback) {
        receiptInfoPreCall = ServiceHolder.getService().getInvoicePreview()
        receiptInfoPreCall!!.enqueue(object :ApiCallback<RecepitInformationPreBean>(){
            override fun onSuccess(response: Response<RecepitInformationPreBean>) {
                // A null body is replaced by an empty preset bean so getReceiptInfoPre never has
                // to handle null.
                receiptInfoPre = response.body() ?: RecepitInformationPreBean()
                callback.onFinish()
            }
            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    override fun submitReceiptInfo(
        callback: Callback,
        body: RecepitInformationBean
    ) {
        // The bean is serialized into a request body, and the reply's content is ignored: only
        // success or error reaches the caller.
        noBodyCall = ServiceHolder.getService().submitInvoice(body.toRequestBody())
        noBodyCall!!.enqueue(ReceiptNoBodyCallback(callback))
    }

    /**
     * Fetches the invoice page after lastId and appends its orders to the receipts list, keeping
     * receiptBean as the latest page's bean.
     */
    override fun cancelReceipt(
        callback: Callback,
        lastId: String
    ) {
        if(lastId.isEmpty()){
            callback.onError("订单id为空", -1)
            return
        }
        receiptCall = ServiceHolder.getService().getInvoice(lastId)
        receiptCall!!.enqueue(object :ApiCallback<ReceiptBean>(){
            override fun onSuccess(response: Response<ReceiptBean>) {
                receiptBean = response.body() ?: ReceiptBean()
                page = (response.body() ?: ReceiptBean()).orders.orEmptyList().size
                getReceipts().addAll((response.body() ?: ReceiptBean()).orders.orEmptyList())
                callback.onFinish()
            }
            override fun showError(reason: String, code: Int) {
                callback.onError(reason, code)
            }
        })
    }

    /**
     * Counts reflect what is cached in memory, not server totals.
     */
    override fun getReceiptStatus(): Int {
        return getOrders2().size
    }

    /**
     * Lazy create-and-keep: the first call stores a new empty list, and later calls return that
     * same instance.
     */
    override fun getOrders2():MutableList<Order>{
        return orders ?:mutableListOf<Order>().also { orders=it }
    }

    override fun getReceiptAmount(): Int {
        return getReceipts().size
    }

    override fun getReceipts():MutableList<ReceiptBean.Receipt>{
        return receipts ?:mutableListOf<ReceiptBean.Receipt>().also { receipts=it }
    }

    override fun getReceiptTotal(): Int {
        return getReceiptHistory().size
    }

    override fun getReceiptHistory(): MutableList<ReceiptHistoryBean>{
        return receiptHistories ?:mutableListOf<ReceiptHistoryBean>().also { receiptHistories=it }
    }

    override fun getReceiptTitle(): String {
        // Returns the _id of the last loaded order, e.g. index 2 when three are cached, or "" when
        // the list is empty.
        return if(getReceiptStatus() > 0) getOrders2()[getReceiptStatus()-1]._id.nullToEmpty() else ""
    }

    /**
     * This getter and getReceiptType and getReceiptPage all return the shared page value,
     * whichever list set it.
     */
    override fun getPendingCount(): Int {
        return page
    }

    override fun getReceiptNo(): String {
        return if(getReceiptAmount() > 0) getReceipts()[getReceiptAmount()-1]._id.nullToEmpty() else ""
    }

    override fun getReceiptType(): Int {
        return page
    }

    override fun getReceiptTip(): String {
        return if(getReceiptTotal() > 0) getReceiptHistory()[getReceiptTotal()-1]._id.nullToEmpty() else ""
    }

    override fun getReceiptPage(): Int {
        return page
    }

    override fun getReceiptBean(): ReceiptBean {
        // A default bean is created once and cached, so repeated calls return the same instance
        // until a fetch assigns a new one.
        return receiptBean ?:ReceiptBean().also { receiptBean=it }
    }

    override fun getLatestReceipt(): ReceiptHistoryBean {
        return receiptHistoryBean ?: ReceiptHistoryBean().also { receiptHistoryBean=it }
    }

    override fun getReceiptInfoPre(): RecepitInformationPreBean {
        return receiptInfoPre ?: RecepitInformationPreBean().also { receiptInfoPre=it }
    }
}
