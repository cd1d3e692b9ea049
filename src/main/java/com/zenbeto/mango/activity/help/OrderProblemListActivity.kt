/*
 * Shows a refreshable, pageable list of orders and lets the user open a work-order form for any
 * row. initData wires a RecyclerView, a LoadingLayout and a SmartRefreshLayout, then starts a
 * refresh at once. Pull-to-refresh calls refreshOrders and load-more calls loadOrdersFrom. Both
 * report back through SessionErrorHandler callbacks that post message codes 0 to 3, and onMessage
 * turns each code into refresh-state, empty or error view, and adapter updates. The repository and
 * adapter are created lazily by getOrderService and orderAdapter, shared by every step, and
 * released in onDestroy.
 */
package com.zenbeto.mango.activity.help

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
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.toast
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

class OrderProblemListActivity : WqUmengActivity() {
    /**
     * Created lazily by getOrderService; read it through that getter so a repository exists before
     * use.
     */
    private var orderService: ReceiptApi? = null

    /**
     * Built once by orderAdapter over the list that getOrders2() returns on its first call.
     */
    private var adapter: OrderProblemAdapter? = null

    override fun getLayoutId(): Int = R.layout.activity_order_problem_list

    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

    override fun createHandler() = ActivityHandler<OrderProblemListActivity>(this)

    // 0/1: 刷新成功/失败，2/3: 加载更多成功/失败
    override fun onMessage(msg: Message) {
        // Every branch takes the repository's getReceiptStatus() above zero to mean there are rows
        // to show, and zero or below to mean the list is empty.
        when (msg.what) {
            // On a successful refresh, load-more is enabled only while status is positive.
            // noMoreData is set when getReceiptPage() is below AppConfig.pageLimit: with a limit
            // of 20, a page value of 12 marks the list finished, while 20 keeps load-more open.
            0 -> findViewById<SmartRefreshLayout>(R.id.order_problem_refresh)
                    .finishRefresh(0)
                    .setEnableLoadMore(getOrderService().getReceiptStatus() > 0)
                    .setEnableAutoLoadMore(true)
                    .setNoMoreData(getOrderService().getReceiptPage() < AppConfig.pageLimit)
                    .also {
                        if (getOrderService().getReceiptStatus() > 0) {
                            findViewById<LoadingLayout>(R.id.order_problem_loading).showContent()
                        } else {
                            findViewById<LoadingLayout>(R.id.order_problem_loading).showEmpty()
                        }
                    }

                    .also { orderAdapter().notifyDataSetChanged() }
            1 -> findViewById<SmartRefreshLayout>(R.id.order_problem_refresh).apply {
                finishRefresh(0, false)

                // 加载失败不能再次自动加载
                setEnableLoadMore(false)
            }.also {
                // With rows already shown, the failure is only toasted and the list stays visible.
                // Otherwise the loading layout switches to its error view, with text that asks for
                // a pull to retry.
                if (getOrderService().getReceiptStatus() > 0) {
                    toast(this@OrderProblemListActivity, "获取失败，${msg.data.getString("msg").extractCode()}")
                } else {
                    findViewById<LoadingLayout>(R.id.order_problem_loading).showError().setErrorText("加载失败，${msg.data.getString("msg").extractCode()}，下拉重试")
                }
            }
            // Repeats case 0 after a page load; the branches are written in reverse order but
            // choose the same view for each status.
            2 -> findViewById<SmartRefreshLayout>(R.id.order_problem_refresh)
                    .finishLoadMore(0)
                    .setEnableLoadMore(getOrderService().getReceiptStatus() > 0)
                    .setEnableAutoLoadMore(true)
                    .setNoMoreData(getOrderService().getReceiptPage() < AppConfig.pageLimit)
                    .also {
                        if (getOrderService().getReceiptStatus() <= 0) {
                            findViewById<LoadingLayout>(R.id.order_problem_loading).showEmpty()
                        } else {
                            findViewById<LoadingLayout>(R.id.order_problem_loading).showContent()
                        }
                    }

                    .also { orderAdapter().notifyDataSetChanged() }
            // Unlike case 1, this branch does not disable load-more, so the earlier setting still
            // applies and the next page can be requested again.
            3 -> findViewById<SmartRefreshLayout>(R.id.order_problem_refresh).apply {
                finishLoadMore(0, false)
            }.apply {
                toast(this@OrderProblemListActivity, "获取失败，${msg.data.getString("msg").extractCode()}")
            }
            else -> {
            }
        }
    }

    override fun initData(bundle: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("行程疑问")

        findViewById<RecyclerView>(R.id.order_problem_list).apply {
            layoutManager = LinearLayoutManager(this@OrderProblemListActivity)
        }.apply {
            // Calling orderAdapter here also creates the repository, because the adapter's list
            // comes from getOrderService.
            adapter = orderAdapter()
        }

        // The empty state stays on screen until the first refresh reports back through onMessage.
        findViewById<LoadingLayout>(R.id.order_problem_loading).apply {
            setEmptyText("暂无行程").setEmptyImage(R.drawable.no_order)
        }.showEmpty()

        // Load-more starts disabled, and only cases 0 and 2 of onMessage can turn it on.
        // autoRefresh(0) starts the first request at once through the refresh listener set below.
        findViewById<SmartRefreshLayout>(R.id.order_problem_refresh)
                .setEnableLoadMore(false)
                .setOnRefreshListener(object : OnRefreshListener {
                    override fun onRefresh(refreshLayout: RefreshLayout) {
                        refreshOrders()
                    }
                })
                .setOnLoadMoreListener(object : OnLoadMoreListener {
                    override fun onLoadMore(refreshLayout: RefreshLayout) {
                        // The tag for the next page is read from the repository when the gesture
                        // fires, not from the adapter.
                        loadOrdersFrom(getOrderService().getReceiptTitle())
                    }
                })
                .autoRefresh(0)
    }

    private fun refreshOrders() {
        // Success posts code 0 and failure posts code 1 with the reason, so all view changes
        // happen in onMessage rather than in this callback.
        getOrderService().fetchReceipts(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(1, reason)
            }
        })
    }

    private fun loadOrdersFrom(tag: String) {
        // Follows the same pattern as refreshOrders, with codes 2 and 3, and passes the tag to
        // requestReceipt as its second argument.
        getOrderService().requestReceipt(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(2)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(3, reason)
            }
        }, tag)
    }


    override fun onDestroy() {
        // super.onDestroy runs first; then the repository's fields are closed and both lazy
        // holders are dropped.
        super.onDestroy()

        // This must run before orderService is cleared. Otherwise getOrderService() would build and
        // close a fresh repository.
        NetworkUtils.closeFields(getOrderService())

        orderService = null
        adapter = null
    }

    /**
     * Returns the cached repository, or creates an OrderReceiptRepository and stores it, so every
     * caller in this activity shares one instance until onDestroy.
     */
    private fun getOrderService(): ReceiptApi = orderService ?: let {
        OrderReceiptRepository().also { this.orderService = it }
    }

    /**
     * Follows the same lazy pattern as getOrderService. The adapter is built once, and onMessage
     * calls notifyDataSetChanged after each successful request to redraw it.
     */
    private fun orderAdapter(): OrderProblemAdapter = adapter ?: let {
        OrderProblemAdapter(getOrderService().getOrders2(), R.layout.item_order_problem).also { this.adapter = it }
    }

    private inner class OrderProblemAdapter(items: List<Order>, layout: Int) : BaseRecyclerAdapter<Order>(items, layout) {
        override fun convert(holder: RecyclerViewHolder, bean: Order?, position: Int) {
            // A null row throws through bean!!. A missing route or pay info falls back to a new
            // instance made by reflection, which needs a no-argument constructor, so the row still
            // fills its distance and amount fields.
            val route = bean!!.route ?: Route::class.java.newInstance()
            holder.setText(R.id.item_order_problem_tv_mileage, formatMileage(route.distance.toString()) + " 公里")

            val payInfo = bean.payInfo ?: PayInfo::class.java.newInstance()
            holder.setText(R.id.item_order_problem_tv_money, formatYuan(payInfo.totalAmount.toString()) + " 元")

            holder.setText(R.id.item_order_problem_tv_time, DateUtils.formatDate(bean.finishedAt.extractCode()))
            holder.setText(R.id.item_order_problem_tv_number, bean.stockNo.extractCode())

            // The listener captures this row's bean, so each row opens the form for its own order.
            holder.setOnClickListener(R.id.item_order_problem_list_root, View.OnClickListener {
                val id = bean._id.extractCode()
                val stockId = bean.stock.extractCode()
                val stockNo = bean.stockNo.extractCode()
                // The page route carries the stock number, stock id, order id and the
                // order-problem work-order type as query parameters.
                this@OrderProblemListActivity.openPage("WorkOrderCreateActivity?stockNumber=$stockNo&stockId=$stockId&orderId=$id&type=${Constants.OP_WORK_ORDER_TYPE_MAP.订单问题}")
            })
        }
    }
}
