/*
 * Shows a list of orders the user can pick from, backed by a lazily created ReceiptApi repository
 * and a RecyclerView inside a pull-to-refresh layout. Network callbacks post message codes 0 to 3
 * to the activity handler, and onMessage uses them to update the refresh footer, the
 * loading/empty/error view and the adapter. The adapter is built once around the list from
 * getOrders2 and is afterwards only told to redraw, so new rows appear only if the repository
 * updates that same list. Tapping an order either hands its stock details back to the caller or
 * opens WorkOrderCreateActivity with them.
 */
package com.zenbeto.mango.activity.help

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.pelmebex.log.DateUtils
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.pelmebex.app.formatMileage
import com.pelmebex.app.formatYuan
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.wegdit.adapter.BaseRecyclerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.loading.LoadingLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.SmartRefreshLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.api.RefreshLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnLoadMoreListener
import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnRefreshListener
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.ReceiptApi
import com.zenbeto.mango.service.network.bean.Order
import com.zenbeto.mango.service.network.bean.PayInfo
import com.zenbeto.mango.service.network.bean.Route
import com.zenbeto.mango.service.network.impl.OrderReceiptRepository

class OrderSelectListActivity : WqUmengActivity() {

    /**
     * Created on first use by getOrderService and cleared in onDestroy; refresh, load-more,
     * onMessage and the adapter all read through that accessor, so they share one instance.
     */
    private var orderService: ReceiptApi? = null
    private var adapter: OrderSelectAdapter? = null
    /**
     * Stays -1 unless the launch URI carries an integer type parameter; it is only forwarded in
     * the route opened on click.
     */
    private var type = -1
    private var summarize = -1
    /**
     * Only the exact value "work" switches a click from opening a new page to returning a result.
     */
    private var from = ""

    override fun createHandler(): ActivityHandler<OrderSelectListActivity> {
        return ActivityHandler(this)
    }

    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)
    override fun getLayoutId(): Int = R.layout.activity_order_select_list

    // 0/1: refresh succeeded/failed, 2/3: load more succeeded/failed
    override fun onMessage(msg: Message) {
        // The success branches turn on load-more only when getReceiptStatus() is positive, and the
        // same test picks content over the empty view. No-more-data is set when getReceiptPage()
        // is below AppConfig.pageLimit; with a limit of 20 and a value of 7 the footer stops
        // offering more.
        when (msg.what) {
            0 -> {
                findViewById<SmartRefreshLayout>(R.id.order_problem_refresh)
                        .finishRefresh(0)
                        .setEnableLoadMore(getOrderService().getReceiptStatus() > 0)
                        .setEnableAutoLoadMore(true)
                        .setNoMoreData(getOrderService().getReceiptPage() < AppConfig.pageLimit)
                if (getOrderService().getReceiptStatus() > 0) {
                    findViewById<LoadingLayout>(R.id.order_problem_loading).showContent()
                } else {
                    findViewById<LoadingLayout>(R.id.order_problem_loading).showEmpty()
                }
                orderAdapter().notifyDataSetChanged()
            }
            // A failed refresh always disables load-more. If getReceiptStatus() is positive, only
            // a toast is shown and the current view stays. Otherwise the full-screen error view
            // shows the reason text read from the message bundle under the key msg.
            1 -> {
                findViewById<SmartRefreshLayout>(R.id.order_problem_refresh)
                        .finishRefresh(0, false)
                        .setEnableLoadMore(false)
                if (getOrderService().getReceiptStatus() > 0) {
                    toast(this, "获取失败，" + nullToEmpty(msg.data.getString("msg")))
                } else {
                    findViewById<LoadingLayout>(R.id.order_problem_loading)
                            .showError()
                            .setErrorText("加载失败，" + nullToEmpty(msg.data.getString("msg")) + "，下拉重试")
                }
            }
            2 -> {
                findViewById<SmartRefreshLayout>(R.id.order_problem_refresh)
                        .finishLoadMore(0)
                        .setEnableLoadMore(getOrderService().getReceiptStatus() > 0)
                        .setEnableAutoLoadMore(true)
                        .setNoMoreData(getOrderService().getReceiptPage() < AppConfig.pageLimit)
                if (getOrderService().getReceiptStatus() <= 0) {
                    findViewById<LoadingLayout>(R.id.order_problem_loading).showEmpty()
                } else {
                    findViewById<LoadingLayout>(R.id.order_problem_loading).showContent()
                }
                orderAdapter().notifyDataSetChanged()
            }
            // A failed load-more only stops the footer animation and shows a toast; the rows and
            // the loading view are left as they were.
            3 -> {
                findViewById<SmartRefreshLayout>(R.id.order_problem_refresh).finishLoadMore(0, false)
                toast(this, "获取失败，" + nullToEmpty(msg.data.getString("msg")))
            }
        }

    }

    /**
     * Wires the list, reads the launch parameters, shows the empty state, then starts the first
     * refresh. The adapter is attached before any data arrives, so the first successful response
     * only has to call notifyDataSetChanged.
     */
    override fun initData(savedInstanceState: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("订单选择")
        val orderList = findViewById<RecyclerView>(R.id.order_problem_list)
        orderList.layoutManager = LinearLayoutManager(this)

        val orderListView = findViewById<RecyclerView>(R.id.order_problem_list)
        orderListView.adapter = orderAdapter()
        tryOrNull {
            val queryParameter = intent.data.getQueryParameter("type")
            type = Integer.parseInt(queryParameter)
        }
        // Like type, summarize keeps -1 unless the parameter parses as an integer, because the
        // assignment never runs when parsing throws.
        tryOrNull {
            val queryParameter = intent.data.getQueryParameter("summarize")
            summarize = Integer.parseInt(queryParameter)
        }
        from = intent.getStringExtra("from") ?: ""

        // Shown until the first response arrives, so an empty or failing first load never leaves a
        // blank screen.
        findViewById<LoadingLayout>(R.id.order_problem_loading)
                .setEmptyText("暂无订单")
                .setEmptyImage(R.drawable.no_order)
                .showEmpty()
        findViewById<SmartRefreshLayout>(R.id.order_problem_refresh).apply {
            // Load-more stays off until a successful response in onMessage turns it on.
            this.setEnableLoadMore(false)
            // Refresh goes through refreshOrders (fetchReceipts, messages 0/1). Load-more goes
            // through loadPage (requestReceipt, messages 2/3).
            this.setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    refreshOrders()
                }
            })
            this.setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    // The title from the repository's last result is passed back into the next
                    // page request.
                    loadPage(getOrderService().getReceiptTitle())
                }
            })
            // Starts the first refresh at once, which calls refreshOrders through the listener
            // above.
            this.autoRefresh(0)
        }
    }

    private fun refreshOrders() {
        getOrderService().fetchReceipts(object : SessionErrorHandler() {
            override fun onFinish() {
                this@OrderSelectListActivity.sendEmptyMessage(0)
            }

            override fun handleError(reason: String, code: Int) {
                this@OrderSelectListActivity.sendMessage(1, reason)
            }
        })
    }

    private fun loadPage(title: String) {
        getOrderService().requestReceipt(object : SessionErrorHandler() {
            override fun onFinish() {
                this@OrderSelectListActivity.sendEmptyMessage(2)
            }

            override fun handleError(reason: String, code: Int) {
                this@OrderSelectListActivity.sendMessage(3, reason)
            }
        }, title)
    }

    override fun onDestroy() {
        super.onDestroy()
        // getOrderService() creates a repository here if none existed yet, so closeFields always
        // receives a non-null instance.
        NetworkUtils.closeFields(getOrderService())
        // Dropping both references means any later getOrderService or orderAdapter call builds
        // fresh objects instead of reusing the closed repository.
        this.orderService = null
        this.adapter = null
    }

    /**
     * Lazily creates the repository on first call; the `!!` holds because the field is assigned
     * just before it in the same call.
     */
    private fun getOrderService(): ReceiptApi {
        if (this.orderService == null) {
            this.orderService = OrderReceiptRepository()
        }
        return this.orderService!!
    }

    /**
     * The first call, from initData, fixes the adapter's data source to the list returned by
     * getOrders2 at that moment.
     */
    private fun orderAdapter(): OrderSelectAdapter {
        if (this.adapter == null) {
            this.adapter = OrderSelectAdapter(getOrderService().getOrders2(), R.layout.item_order_problem)
        }
        return this.adapter!!
    }

    /**
     * Binds each order row and attaches the click handler that decides where the chosen order
     * goes.
     */
    private inner class OrderSelectAdapter(ds: List<Order>, layout: Int) : BaseRecyclerAdapter<Order>(ds, layout) {
        override fun convert(holder: RecyclerViewHolder, order: Order?, position: Int) {
            // A missing route or payInfo falls back to a new Route or PayInfo, so the distance and
            // amount are formatted from those objects' default values. The order itself is
            // asserted non-null.
            holder.setText(R.id.item_order_problem_tv_mileage, formatMileage((order!!.route
                    ?: Route()).distance.toString()) + " 公里")
                    .setText(R.id.item_order_problem_tv_money, formatYuan((order.payInfo
                            ?: PayInfo()).totalAmount.toString()) + " 元")
                    .setText(R.id.item_order_problem_tv_time, DateUtils.formatDate(nullToEmpty(order.finishedAt)))
                    .setText(R.id.item_order_problem_tv_number, nullToEmpty(order.stockNo))
                    .setOnClickListener(R.id.item_order_problem_list_root, object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // The serialized "data" extra is compared as text: "5" returns
                            // requestCodeH, "6" returns requestCodeJ, and any other value, or no
                            // extra, finishes without setting a result.
                            if (from == "work") {
                                var data = intent.getSerializableExtra("data")
                                var value = data?.toString()
                                if(value == "5"){
                                    var resultCode = AppConstants.requestCodeH
                                    // This local intent hides the activity's own intent and only
                                    // carries stockNo and stockId back to the caller via
                                    // setResult.
                                    val intent = Intent(this@OrderSelectListActivity, WorkOrderCreateActivity::class.java)
                                    intent.putExtra("stockNo", nullToEmpty(order.stockNo))
                                    intent.putExtra("stockId", nullToEmpty(order.stock))
                                    setResult(resultCode,intent)
                                }else if(value == "6"){
                                    var resultCode = AppConstants.requestCodeJ
                                    val intent = Intent(this@OrderSelectListActivity, WorkOrderCreateActivity::class.java)
                                    intent.putExtra("stockNo", nullToEmpty(order.stockNo))
                                    intent.putExtra("stockId", nullToEmpty(order.stock))
                                    setResult(resultCode,intent)
                                }
                                // Runs for every value on the "work" path, so the picker always
                                // closes after one tap there.
                                finish()
                            }else{
                                // Builds a route string for openPage; for stockNo "A1", stock
                                // "S9", _id "o3" and defaults of -1, it gives
                                // WorkOrderCreateActivity?stockNumber=A1&stockId=S9&orderId=o3&type=-1&summarize=-1.
                                openPage(this@OrderSelectListActivity, "WorkOrderCreateActivity" +
                                        "?stockNumber=" + nullToEmpty(order.stockNo) + "&stockId=" + nullToEmpty(order.stock) + "&orderId=" +
                                        order._id + "&type=" + type + "&summarize=" + summarize)
                            }
                        }
                    })
        }
    }
}
