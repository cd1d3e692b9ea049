/*
 * Shows the user's withdraw records in a pull-to-refresh list with a loading view that switches
 * between content and an empty state. initData attaches a lazily built adapter over the loader's
 * withdrawRecords and starts a refresh at once. The refresh listener calls loadWithdrawRecords,
 * whose callbacks post message 0 or 1 to the activity handler. onMessage then ends the refresh,
 * picks content or empty view and redraws the adapter. onDestroy closes the loader and drops both
 * the loader and the adapter.
 */
package com.zenbeto.mango.activity.account.withdraw

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.wegdit.adapter.BaseRecyclerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.smartrefresh.api.RefreshLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnRefreshListener
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.WithdrawApi
import com.zenbeto.mango.service.network.bean.WithdrawRecordBean
import com.zenbeto.mango.service.network.impl.WithdrawRecordLoader
import kotlinx.android.synthetic.main.layout_pull_refresh_bottom_load.*

class WithdrawRecordListActivity : WqUmengActivity() {

    override fun createHandler(): Handler = createMessageHandler()

    // Created on first use by getRecordSource and set back to null in onDestroy, so code reads it
    // through that getter.
    private var recordSource: WithdrawApi? = null

    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

    protected fun createMessageHandler(): ActivityHandler<WithdrawRecordListActivity> =
            ActivityHandler(this)

    // Receives the codes posted by loadWithdrawRecords through the handler returned by
    // createHandler.
    override fun onMessage(msg: Message) {
        // 0: records loaded, 1: loading failed
        when (msg.what) {
            0 -> {
                // Load more is turned off after every refresh, so records are only reloaded by
                // pulling down.
                feedback_refresh.finishRefresh(0).setEnableLoadMore(false)
                // The adapter was built over the loader's withdrawRecords, so the size checked
                // here is what notifyDataSetChanged redraws.
                if (getRecordSource().withdrawRecords.size > 0) feedback_loading.showContent()
                else feedback_loading.showEmpty()
                recordAdapter().notifyDataSetChanged()
            }
            1 -> {
                // Passing false reports the refresh as failed; the loading view is not touched, so
                // earlier records or the empty view stay on screen.
                feedback_refresh.finishRefresh(0, false).setEnableLoadMore(false)
                // The failure reason is read from the bundle key "msg" and run through extractCode
                // before it is toasted.
                toast(this, "" + msg.data.getString("msg").extractCode())
            }
            2 -> {
                if (getRecordSource().withdrawRecords.size > 0) feedback_loading.showContent()
                else feedback_loading.showEmpty()
                recordAdapter().notifyDataSetChanged()
            }
        }
    }

    override fun initData(bundle: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("")
        feedback_list.setLayoutManager(LinearLayoutManager(this))
        feedback_list.setAdapter(recordAdapter())
        // The list starts in the empty state with the withdraw-record image until the first load
        // reports back.
        feedback_loading.setEmptyText("暂无提现记录").setEmptyImage(R.drawable.empty_withdraw_record).showEmpty()
        // autoRefresh(0) starts a refresh right away, and this listener turns it into the first
        // loadWithdrawRecords call.
        feedback_refresh.setEnableLoadMore(false).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                loadWithdrawRecords()
            }
        }).autoRefresh(0)
    }

    private fun loadWithdrawRecords() {
        // Finishing maps to code 0 and an error maps to code 1; only the reason string is
        // forwarded and the numeric code is dropped.
        getRecordSource().fetchWithdrawRecords(object : SessionErrorHandler() {
            override fun onFinish() {
                this@WithdrawRecordListActivity.sendEmptyMessage(0)
            }

            override fun handleError(reason: String, code: Int) {
                this@WithdrawRecordListActivity.sendMessage(1, reason)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // getRecordSource creates a loader here if none exists yet, so closeFields always receives
        // a non-null source.
        NetworkUtils.closeFields(getRecordSource())
        recordSource = null
        adapter = null
    }

    private fun getRecordSource(): WithdrawApi {
        if (recordSource == null) recordSource = WithdrawRecordLoader()
        return recordSource!!
    }

    private var adapter: WithdrawRecordAdapter? = null

    private fun recordAdapter(): WithdrawRecordAdapter {
        // Built once, over the withdrawRecords of the loader that getRecordSource returns, and
        // then reused until onDestroy clears it.
        if (adapter == null) adapter = WithdrawRecordAdapter(getRecordSource().withdrawRecords, R.layout.item_withdraw_record)
        return adapter!!
    }

    override fun getLayoutId(): Int = R.layout.layout_pull_refresh_bottom_load

    private inner class WithdrawRecordAdapter(ds: List<WithdrawRecordBean>, layout: Int) :
            BaseRecyclerAdapter<WithdrawRecordBean>(ds, layout) {

        override fun convert(holder: RecyclerViewHolder, bean: WithdrawRecordBean?, i: Int) {
            // A null item is replaced by a bean created through reflection, so the row binds that
            // bean's default field values instead of failing.
            val real = bean ?: WithdrawRecordBean::class.java.newInstance()
            // Fills state, creation time, amount and channel; the amount is displayed divided by
            // 100.
            holder.setText(R.id.item_withdraw_record_created_state, real.state)
                    .setText(R.id.item_withdraw_record_created_at, real.createdAt)
                    .setText(R.id.item_withdraw_record_amount, "${real.amount / 100}" + "")
                    .setText(R.id.item_withdraw_record_channel, real.channel)
        }

    }
}
