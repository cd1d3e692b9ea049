/*
 * Shows a paged history of issued receipts with pull-to-refresh and load-more. Network calls go
 * through a lazily created ReceiptApi repository, whose callbacks post numbered messages (0 and 1
 * for refresh, 2 and 3 for load-more) that onMessage handles to update the refresh layout, the
 * loading state and the list. The adapter is built once over the list returned by
 * getReceiptHistory, and each handler only calls notifyDataSetChanged. initData must run first,
 * since its autoRefresh call starts the first request.
 */
package com.zenbeto.mango.activity.order

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.pelmebex.log.DateUtils
import com.zenbeto.mango.R
import com.pelmebex.app.formatYuan
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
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
import com.zenbeto.mango.service.network.bean.PayInfo
import com.zenbeto.mango.service.network.bean.ReceiptHistoryBean
import com.zenbeto.mango.service.network.impl.OrderReceiptRepository

/**
 * 功能:开发票历史列表
 */
class WriteReceiptHistoryActivity : WqUmengActivity() {
    /**
     * Created on first use by receiptServiceOrCreate and cleared in onDestroy, so every access
     * goes through that method rather than this field.
     */
    private var receiptService: ReceiptApi? = null//订单接口

    override fun createHandler(): Handler = activityHandler()

    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

    /**
     * Activity handler routes posted messages back to onMessage.
     */
    protected fun activityHandler(): ActivityHandler<WriteReceiptHistoryActivity> = ActivityHandler(this)

    /**
     * The message codes pair with the callbacks in requestHistory (0 success, 1 error) and
     * requestHistoryFrom (2 success, 3 error).
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            // Load-more is enabled only when getReceiptTotal is positive. The footer is marked as
            // having no more data when getReceiptPage is below the page limit, e.g. 7 against a
            // limit of 10.
            0 -> {
                //列表刷新成功
                findViewById<SmartRefreshLayout>(R.id.order_refresh)
                        .finishRefresh(0)
                        .setEnableLoadMore(receiptServiceOrCreate().getReceiptTotal() > 0)
                        .setEnableAutoLoadMore(true)
                        .setNoMoreData(receiptServiceOrCreate().getReceiptPage() < AppConfig.instance.getPageLimit())
                if (receiptServiceOrCreate().getReceiptTotal() > 0) {
                    findViewById<LoadingLayout>(R.id.order_loading).showContent()
                } else {
                    findViewById<LoadingLayout>(R.id.order_loading).showEmpty()
                }
                adapterOrCreate().notifyDataSetChanged()
            }

            1 -> {
                //列表刷新失败
                findViewById<SmartRefreshLayout>(R.id.order_refresh).finishRefresh(0, false).setEnableLoadMore(false)
                // With rows already on screen, a failed refresh keeps them and only toasts the
                // reason; with a total of zero, the error text replaces the empty view instead.
                if (receiptServiceOrCreate().getReceiptTotal() > 0) {
                    toast("" + msg.data.getString("msg").nullToEmpty())
                } else {
                    findViewById<LoadingLayout>(R.id.order_loading).showError().setErrorText(msg.data.getString("msg").nullToEmpty().plus(""))
                }
            }

            2 -> {
                //列表加载更多成功
                findViewById<SmartRefreshLayout>(R.id.order_refresh)
                        .finishLoadMore(0).setEnableLoadMore(receiptServiceOrCreate().getReceiptTotal() > 0)
                        .setEnableAutoLoadMore(true)
                        .setNoMoreData(receiptServiceOrCreate().getReceiptPage() < AppConfig.instance.getPageLimit())
                // Same checks as a refresh success, so the empty or content state tracks the total
                // after each page.
                if (receiptServiceOrCreate().getReceiptTotal() <= 0) {
                    findViewById<LoadingLayout>(R.id.order_loading).showEmpty()
                } else {
                    findViewById<LoadingLayout>(R.id.order_loading).showContent()
                }
                adapterOrCreate().notifyDataSetChanged()
            }

            // A failed load-more only stops the footer animation and toasts; load-more stays
            // enabled so the user can retry.
            3 -> {
                //列表加载更多失敗
                findViewById<SmartRefreshLayout>(R.id.order_refresh).finishLoadMore(0, false)
                toast("" + msg.data.getString("msg").nullToEmpty())
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_receipt_history

    /**
     * Load-more starts disabled and is only turned on by a successful refresh. autoRefresh(0)
     * fires onRefresh, which runs the first request through requestHistory.
     */
    override fun initData(savedInstanceState: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("")

        //设置列表
        findViewById<RecyclerView>(R.id.order_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.order_list).adapter = adapterOrCreate()

        //设置列表没有数据时的状态提示
        findViewById<LoadingLayout>(R.id.order_loading)
                .setEmptyText("暂无开票历史")
                .setEmptyImage(R.drawable.no_order)
                .showEmpty()

        //设置下拉刷新与加载更多
        findViewById<SmartRefreshLayout>(R.id.order_refresh)
                .setEnableLoadMore(false)
                .setOnRefreshListener(object : OnRefreshListener {
                    override fun onRefresh(refreshLayout: RefreshLayout) {
                        requestHistory()
                    }
                })
                .setOnLoadMoreListener(object : OnLoadMoreListener {
                    override fun onLoadMore(refreshLayout: RefreshLayout) {
                        // The next page is asked for with the value from getReceiptTip, read at
                        // the moment the footer triggers.
                        requestHistoryFrom(receiptServiceOrCreate().getReceiptTip())
                    }
                })
                .autoRefresh(0)
    }

    /**
     * 查询开票历史列表
     */
    private fun requestHistory() {
        // Only the outcome is reported here; the data itself is read back from the repository by
        // the message handlers.
        receiptServiceOrCreate().fetchPendingReceipts(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(1, reason)
            }
        })
    }

    /**
     * 查询开票历史列表　加载更多
     */
    private fun requestHistoryFrom(receiptTip: String) {
        // The receiptTip argument is passed after the callback; on finish, message 2 appends
        // nothing itself and only triggers a list redraw.
        receiptServiceOrCreate().deleteReceipt(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(2)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(3, reason)
            }
        }, receiptTip)
    }

    private var adapter: ReceiptAdapter? = null

    /**
     * The list is taken from the repository only once, when the adapter is first built. Later
     * refreshes reach the screen only through notifyDataSetChanged, never by handing over a new
     * list.
     */
    private fun adapterOrCreate(): ReceiptAdapter {
        if (adapter == null) {
            adapter = ReceiptAdapter(receiptServiceOrCreate().getReceiptHistory(), R.layout.item_order_three)
            adapter!!.notifyDataSetChanged()
        }
        return adapter!!
    }

    /**
     * After the fields are cleared, a later call to either OrCreate method would build a fresh
     * repository or adapter rather than fail.
     */
    override fun onDestroy() {
        super.onDestroy()
        receiptService = null
        adapter = null
        finish()
    }

    /**
     * Lazily builds an OrderReceiptRepository, so the same instance serves every request and
     * handler until onDestroy.
     */
    private fun receiptServiceOrCreate(): ReceiptApi {
        if (receiptService == null) {
            receiptService = OrderReceiptRepository()
        }
        return receiptService!!
    }

    /**
     * An inner class, so it can use the activity's layoutInflater to build the nested order rows.
     */
    private inner class ReceiptAdapter(items: List<ReceiptHistoryBean>, layout: Int) : BaseRecyclerAdapter<ReceiptHistoryBean>(items, layout) {
        override fun convert(holder: RecyclerViewHolder, bean: ReceiptHistoryBean?, position: Int) {
            // A null bean is replaced by a reflectively created empty instance, which needs a
            // public no-argument constructor on ReceiptHistoryBean.
            holder.setText(R.id.times_time, DateUtils.formatDate((bean ?: ReceiptHistoryBean::class.java.newInstance()).createdAt))
            holder.setText(R.id.times_money, formatYuan((bean ?: ReceiptHistoryBean::class.java.newInstance()).amount.toString()) + "")
            //显示订单信息
            val orders = (bean ?: ReceiptHistoryBean::class.java.newInstance()).orders
            val echotime_lay = holder.findViewById<LinearLayout>(R.id.echotime_lay)
            // Cleared on every bind, because a recycled holder would otherwise keep order rows
            // added for an earlier item.
            echotime_lay.removeAllViews()
            // The loop bound comes from orEmptyList, while the body indexes orders directly with
            // !!.
            for (i in 0 until orders.orEmptyList().size) {
                val layout = layoutInflater.inflate(R.layout.item_order_four, echotime_lay, false)
                val item_order_tv_time = layout.findViewById<View>(R.id.item_order_tv_time) as TextView
                item_order_tv_time.text = DateUtils.formatDate(orders!![i].finishedAt)
                val item_order_tv_money = layout.findViewById<View>(R.id.item_order_tv_money) as TextView
                // A missing payInfo falls back to an empty PayInfo, so the row shows whatever
                // totalAmount that default holds.
                item_order_tv_money.text = formatYuan((orders[i].payInfo ?: PayInfo::class.java.newInstance()).totalAmount.toString()) + ""
                echotime_lay.addView(layout)
            }
        }
    }
}
