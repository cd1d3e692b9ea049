/*
 * Shows the credit records as a pull-to-refresh, load-more list. autoRefresh starts the first load
 * through onRefresh, which calls loadCredits. Load-more calls redeemCredit with getDescription.
 * Each callback posts a message code: 0 or 1 for refresh, 2 or 3 for load-more. onMessage finishes
 * the refresh footer or header, updates the loading view and notifies the adapter. The service and
 * the adapter are created lazily and share the list from getCredits. Both are cleared in onDestroy
 * after the service is closed. A tap on a row opens the detail page by name.
 */
package com.zenbeto.mango.activity.account

import android.os.Bundle
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.pelmebex.log.DateUtils
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.AppConfig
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
import com.zenbeto.mango.service.network.api.CreditApi
import com.zenbeto.mango.service.network.bean.Credit
import com.zenbeto.mango.service.network.impl.CreditListService

/**
 * 信用积分记录，点击进入详情
 */
class CreditListActivity : WqUmengActivity() {

    /**
     * Typed as CreditApi and created on first use as a CreditListService by getService.
     */
    private var creditService: CreditApi? = null
    private var adapter: CreditAdapter? = null

    override fun getLayoutId(): Int = R.layout.activity_credit_list

    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

    override fun createHandler(): ActivityHandler<CreditListActivity> = ActivityHandler(this)

    // 0/1: 刷新成功/失败，2/3: 加载更多成功/失败
    override fun onMessage(msg: Message) {
        // The views are looked up on every message, because onMessage can run for any of the four
        // codes.
        val refresh = findViewById<SmartRefreshLayout>(R.id.credit_refresh)
        val loading = findViewById<LoadingLayout>(R.id.credit_loading)
        when (msg.what) {
            0, 2 -> {
                // The header or footer finishes at once (delay 0) for whichever operation posted
                // the message.
                if (msg.what == 0) refresh.finishRefresh(0) else refresh.finishLoadMore(0)
                // Load-more stays off while getRank() is 0. The no-more-data footer shows when
                // getScore() is below pageLimit. For example, with a pageLimit of 20 and a
                // getScore() of 12, the footer shows no more data.
                refresh.setEnableLoadMore(getService().getRank() > 0)
                        .setNoMoreData(getService().getScore() < AppConfig.pageLimit)
                if (getService().getRank() > 0) loading.showContent() else loading.showEmpty()
                getAdapter().notifyDataSetChanged()
            }
            1 -> {
                // A failed refresh marks the header as unsuccessful and turns load-more off until
                // a later refresh succeeds.
                refresh.finishRefresh(0, false).setEnableLoadMore(false)
                // If rows are already shown, they stay and a toast reports the error. With no
                // rows, the error view asks the user to pull down to retry.
                if (getService().getRank() > 0) {
                    toast(this, "获取失败，${msg.data.getString("msg").extractCode()}")
                } else {
                    loading.showError().setErrorText("加载失败，${msg.data.getString("msg").extractCode()}，下拉重试")
                }
            }
            3 -> {
                // A failed load-more keeps the rows and leaves load-more enabled, so the user can
                // pull up again.
                refresh.finishLoadMore(0, false)
                toast(this, "获取失败，${msg.data.getString("msg").extractCode()}")
            }
        }
    }

    override fun initData(bundle: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText(getString(R.string.main_credit))
        findViewById<RecyclerView>(R.id.credit_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.credit_list).adapter = getAdapter()
        // The empty view is shown first. The refresh below replaces it with content or an error.
        findViewById<LoadingLayout>(R.id.credit_loading).setEmptyText("暂无信用积分记录").showEmpty()
        findViewById<SmartRefreshLayout>(R.id.credit_refresh)
                .setEnableLoadMore(false)
                .setOnRefreshListener(object : OnRefreshListener {
                    override fun onRefresh(refreshLayout: RefreshLayout) {
                        getService().loadCredits(object : SessionErrorHandler() {
                            override fun onFinish() = sendEmptyMessage(0)
                            override fun handleError(reason: String, code: Int) = sendMessage(1, reason)
                        })
                    }
                })
                .setOnLoadMoreListener(object : OnLoadMoreListener {
                    override fun onLoadMore(refreshLayout: RefreshLayout) {
                        // 以最后一条记录的 id 取下一页
                        getService().redeemCredit(object : SessionErrorHandler() {
                            override fun onFinish() = sendEmptyMessage(2)
                            override fun handleError(reason: String, code: Int) = sendMessage(3, reason)
                        }, getService().getDescription())
                    }
                })
                .autoRefresh(0)
    }

    override fun onDestroy() {
        super.onDestroy()
        NetworkUtils.closeFields(getService())
        creditService = null
        // The adapter is cleared with the service because it holds that service's list.
        adapter = null
    }

    /**
     * Builds the service on first call and caches it until onDestroy.
     */
    private fun getService(): CreditApi = creditService ?: CreditListService().also { creditService = it }

    /**
     * The adapter wraps getService().getCredits() once. Later loads reach the screen only through
     * notifyDataSetChanged.
     */
    private fun getAdapter(): CreditAdapter = adapter ?: CreditAdapter(getService().getCredits()).also { adapter = it }

    private inner class CreditAdapter(list: List<Credit>) : BaseRecyclerAdapter<Credit>(list, R.layout.item_credit) {
        override fun convert(holder: RecyclerViewHolder, item: Credit?, position: Int) {
            // A null item leaves the row unbound.
            val credit = item ?: return
            // 类型 0 为加分，其它为扣分
            holder.setText(R.id.item_credit_tv_name, credit.name)
                    .setText(R.id.item_credit_tv_time, DateUtils.formatDate(credit.createdAt))
                    .setText(R.id.item_credit_tv_point, (if (credit.type == 0) "+" else "-") + credit.point)
                    .setOnClickListener(R.id.item_credit_root, View.OnClickListener {
                        // The detail page is opened by name, with creditId taken from the record's
                        // _id.
                        openPage(this@CreditListActivity, "CreditPointDetailActivity?creditId=" + credit._id)
                    })
        }
    }
}
