/*
 * Shows a pull-to-refresh list of orders that comes from a ReceiptApi repository, which is created
 * lazily. The network callbacks in refreshOrders and loadMoreOrders never touch views themselves.
 * Instead they post numbered messages through the activity handler, and onMessage then updates the
 * refresh layout, the loading layout and the adapter. The adapter is built once over the
 * repository's getOrders2() list, so onMessage redraws it with notifyDataSetChanged instead of
 * handing it new data. onDestroy closes the repository and clears both cached fields.
 */
package com.zenbeto.mango.activity.order

import android.os.Bundle
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.pelmebex.log.DateUtils
import com.zenbeto.mango.R
import com.pelmebex.app.formatMileage
import com.pelmebex.app.formatYuan
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.wegdit.adapter.BaseRecyclerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.loading.LoadingLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.SmartRefreshLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.api.RefreshLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnLoadMoreListener
import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnRefreshListener
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.ReceiptApi
import com.zenbeto.mango.service.network.bean.Lease
import com.zenbeto.mango.service.network.bean.Order
import com.zenbeto.mango.service.network.bean.PayInfo
import com.zenbeto.mango.service.network.bean.Route
import com.zenbeto.mango.service.network.impl.OrderReceiptRepository

class OrderListActivity : WqUmengActivity() {
    /**
     * Holds the lazily created repository; read it through orderRepository() so that it is never
     * null when used.
     */
    private var orderService: ReceiptApi? = null
    /**
     * Holds the cached adapter; read it through getOrderAdapter() so that only one adapter is
     * bound to the list.
     */
    private var adapter: OrderAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_order_list
    }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvRightTvView(this)
    }

    override fun createHandler(): ActivityHandler<OrderListActivity> {
        return ActivityHandler(this)
    }

    override fun initData(bundle: Bundle?) {
        val title = contentView as TitleBackBtnCenterTvRightTvView
        title.setCenterText("我的行程").setRightText("").setRightClickListener(View.OnClickListener { })
        // The empty state shows before any request returns, so the screen is never blank during
        // the first load.
        findViewById<LoadingLayout>(R.id.order_loading).setEmptyText("暂无行程").setEmptyImage(R.drawable.no_order).showEmpty()
        val orderList = findViewById<RecyclerView>(R.id.order_list)
        orderList.layoutManager = LinearLayoutManager(this)
        // The adapter is built over orderRepository().getOrders2(), so it shares the repository
        // created for this activity.
        findViewById<RecyclerView>(R.id.order_list).adapter = getOrderAdapter()
        // Load-more starts disabled and is switched on only by onMessage after a response.
        // autoRefresh(0) starts the first refresh, which reaches refreshOrders through the refresh
        // listener.
        findViewById<SmartRefreshLayout>(R.id.order_refresh).setEnableLoadMore(false)
            .setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    refreshOrders()
                }
            }).setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    // The repository's getReceiptTitle() value is passed back into requestReceipt
                    // as the argument for the next page.
                    loadMoreOrders(orderRepository().getReceiptTitle())
                }
            }).autoRefresh(0)
    }

    private fun refreshOrders() {
        orderRepository().fetchReceipts(object : SessionErrorHandler() {
            override fun handleError(errMessage: String, nErrorCode: Int) {
                // The error text travels in the message, and onMessage reads it back from msg.data
                // under the key "msg".
                sendMessage(1, errMessage)
            }

            override fun onFinish() {
                sendEmptyMessage(0)
            }
        })
    }

    /**
     * 加载更多
     */
    private fun loadMoreOrders(title: String) {
        orderRepository().requestReceipt(object : SessionErrorHandler() {
            override fun handleError(errMessage: String, nErrorCode: Int) {
                // Code 3 marks a failed load-more and is handled separately from a failed refresh,
                // code 1, so that a failure here never replaces the list with the error page.
                sendMessage(3, errMessage)
            }

            override fun onFinish() {
                sendEmptyMessage(2)
            }
        }, title)
    }

    /**
     * 0/1：刷新成功/失败，2/3：加载更多成功/失败
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                // The footer is marked as having no more data when getPendingCount() is below the
                // page limit. For example, with a limit of 10 and a count of 7, 7 < 10, so
                // automatic load-more stops.
                findViewById<SmartRefreshLayout>(R.id.order_refresh).finishRefresh(0).setEnableLoadMore(
                    orderRepository().getReceiptStatus() > 0
                ).setEnableAutoLoadMore(true).setNoMoreData(orderRepository().getPendingCount() < AppConfig.getPageLimit())
                // When getReceiptStatus() is positive the list is shown; otherwise the empty page
                // with its placeholder image is shown.
                if (orderRepository().getReceiptStatus() > 0) {
                    findViewById<LoadingLayout>(R.id.order_loading).showContent()
                } else {
                    findViewById<LoadingLayout>(R.id.order_loading).showEmpty()
                }
                getOrderAdapter().notifyDataSetChanged()
            }
            1 -> {
                // Load-more is turned off after a failed refresh. If a list is already on screen
                // it stays, and only a toast reports the error. Otherwise the error page asks the
                // user to pull down to retry.
                findViewById<SmartRefreshLayout>(R.id.order_refresh).finishRefresh(0, false).setEnableLoadMore(false)
                if (orderRepository().getReceiptStatus() > 0) {
                    toast(
                        this@OrderListActivity,
                        "获取失败，" + extractCode(msg.data.getString("msg"))
                    )
                } else {
                    findViewById<LoadingLayout>(R.id.order_loading).showError()
                        .setErrorText("加载失败，" + extractCode(msg.data.getString("msg")) + "，下拉重试")
                }
            }
            2 -> {
                // Uses the same rule as a successful refresh, so a short page here also ends
                // further loading.
                findViewById<SmartRefreshLayout>(R.id.order_refresh).finishLoadMore(0).setEnableLoadMore(
                    orderRepository().getReceiptStatus() > 0
                ).setEnableAutoLoadMore(true).setNoMoreData(orderRepository().getPendingCount() < AppConfig.getPageLimit())
                if (orderRepository().getReceiptStatus() > 0) {
                    findViewById<LoadingLayout>(R.id.order_loading).showContent()
                } else {
                    findViewById<LoadingLayout>(R.id.order_loading).showEmpty()
                }
                getOrderAdapter().notifyDataSetChanged()
            }
            3 -> {
                // Only the footer is reset as failed. The list and the load-more setting stay as
                // they were, so the user can try loading again.
                findViewById<SmartRefreshLayout>(R.id.order_refresh).finishLoadMore(0, false)
                toast(
                    this@OrderListActivity,
                    "获取失败，" + extractCode(msg.data.getString("msg"))
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // orderRepository() creates a repository here if none was made yet, so closeFields always gets
        // an instance.
        NetworkUtils.closeFields(orderRepository())
        orderService = null
        adapter = null
    }

    private fun orderRepository(): ReceiptApi {
        if (orderService == null) {
            orderService = OrderReceiptRepository()
        }
        return orderService!!
    }

    private fun getOrderAdapter(): OrderAdapter {
        if (adapter == null) {
            // The adapter wraps the repository's list itself, so both must come from the same
            // repository instance.
            adapter = OrderAdapter(orderRepository().getOrders2(), R.layout.item_order)
        }
        return adapter!!
    }

    private inner class OrderAdapter(
        data: List<Order>,
        itemRes: Int
    ) : BaseRecyclerAdapter<Order>(data, itemRes) {
        /**
         * The price label is chosen in a fixed order: chartered card, then free trip, then
         * free-ride card, then commuting card, then a plain paid order. Only the first match
         * applies. order is assumed non-null.
         */
        protected override fun convert(holder: RecyclerViewHolder, order: Order?, position: Int) {
            val orderMoney: String
            if (order!!.charteredEbikeCard != null) {
                orderMoney = "包车"
            } else if (order.isFreeTrip) {
                orderMoney = "免单"
            } else if (order.isFreeRideCard) {
                orderMoney = getString(R.string.str_free_ride_card)
            } else {
                if (order.isCommutingCardOrder) {
                    // A missing payInfo is replaced by a fresh PayInfo made through reflection, so
                    // totalAmount is read from a default object instead of failing on null.
                    val orderPayInfo = order.payInfo ?: PayInfo::class.java.newInstance()
                    // A commuting-card order whose totalAmount gives 0 through toInt() shows the
                    // commuting free-ride text instead of a price.
                    orderMoney = if (orderPayInfo.totalAmount.toInt() == 0) {
                        getString(R.string.str_free_ride_card_commutes)
                    } else {
                        // The unit after the amount depends on UserSession.isEnableMangoBalance
                        // and is read each time a row binds.
                        formatYuan(
                            (order.payInfo ?: PayInfo::class.java.newInstance()).totalAmount.toString()
                        ).toString() + " " + if (UserSession.isEnableMangoBalance) {
                            "果币"
                        } else {
                            "元"
                        }
                    }
                } else {
                    orderMoney = formatYuan((order.payInfo ?: PayInfo::class.java.newInstance()).totalAmount.toString())
                        .toString() + " " + if (UserSession.isEnableMangoBalance) {
                        "果币"
                    } else {
                        "元"
                    }
                }
            }
            // A missing route or lease is likewise replaced by a new default instance, so the row
            // still shows a distance and a duration.
            holder.setText(
                R.id.item_order_tv_mileage,
                (formatMileage((order.route ?: Route::class.java.newInstance()).distance.toString()) + "公里 · " + (order.lease ?: Lease::class.java.newInstance()).totalDuration + "分钟").toString()
            ).setText(
                R.id.item_order_tv_money,
                orderMoney
            ).setText(
                R.id.item_order_tv_time,
                DateUtils.formatDate(extractCode(order.finishedAt))
            ).setOnClickListener(
                R.id.item_order_list_root,
                View.OnClickListener { openPage(this@OrderListActivity, "OrderDetailActivity?orderId=" + extractCode(order._id)) })
        }
    }

}
