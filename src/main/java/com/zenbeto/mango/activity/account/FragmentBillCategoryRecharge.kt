/*
 * Shows a pull-to-refresh, paged list of bill records. Network callbacks from a lazily created
 * BillRecordApi post numbered messages: 0 and 1 for refresh success and failure, 2 and 3 for
 * load-more success and failure. handleMessage turns each message into refresh-layout,
 * loading-view and adapter updates. The adapter is built over the list getBillRecords returns and
 * is only notified afterwards, never given a new list. onWqActivityCreated wires the listeners and
 * starts the first load, and onDestroy closes and drops the api.
 */
package com.zenbeto.mango.activity.account

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.pelmebex.log.DateUtils
import com.zenbeto.mango.R
import com.pelmebex.app.formatYuan
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.bean.getENUMStr
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.fragment.FragmentHandler
import com.zenbeto.mango.core.fragment.WqFragmentLazy
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.wegdit.adapter.BaseRecyclerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.smartrefresh.api.RefreshLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnLoadMoreListener
import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnRefreshListener
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.BillRecordApi
import com.zenbeto.mango.service.network.bean.BillNew
import com.zenbeto.mango.service.network.impl.BillNewHistoryLoader
import kotlinx.android.synthetic.main.layout_fragment_bill_category.*

class FragmentBillCategoryRecharge : WqFragmentLazy() {


    override fun createHandler(): Handler = FragmentHandler(this)

    private var rootView: View? = null

    // The what codes must match the ones the callbacks in refreshBills, loadMoreBills and their
    // guest twins send; an unknown code falls through the when and does nothing.
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                // Load-more is switched on only once at least one record exists. For example, a
                // refresh that returns 0 records leaves load-more off and shows the empty view
                // below.
                fragment_bill_category_refresh.finishRefresh(0).setEnableLoadMore(getApi().getBillRecordCount() > 0).setEnableAutoLoadMore(true)
                fragment_bill_category_refresh.setNoMoreData(!getApi().hasMoreBillRecords())
                if (getApi().getBillRecordCount() > 0) {
                    fragment_bill_category_loading.showContent()
                } else {
                    fragment_bill_category_loading.showEmpty()
                }
                getAdapter().notifyDataSetChanged()
            }

            1 -> {
                // On refresh failure, load-more is turned off whatever was loaded before, so the
                // user has to pull again to retry.
                fragment_bill_category_refresh.finishRefresh(0, false).setEnableLoadMore(false)
                // If records are already on screen, a toast reports the error and the list stays;
                // otherwise the loading view switches to its error state with the pull-to-retry
                // text. The reason is read from the message data under the key msg.
                if (getApi().getBillRecordCount() > 0) {
                    toast(String.format(getString(R.string.get_error), msg.data.getString("msg").extractCode()))
                } else {
                    fragment_bill_category_loading.showError().setErrorText(String.format(getString(R.string.load_error_pull), msg.data.getString("msg").extractCode()))
                }
            }

            2 -> {
                fragment_bill_category_refresh.finishLoadMore(0).setEnableLoadMore(getApi().getBillRecordCount() > 0).setEnableAutoLoadMore(true)
                fragment_bill_category_refresh.setNoMoreData(!getApi().hasMoreBillRecords())
                if (getApi().getBillRecordCount() > 0) {
                    fragment_bill_category_loading.showContent()
                } else {
                    fragment_bill_category_loading.showEmpty()
                }
                getAdapter().notifyDataSetChanged()
            }

            3 -> {
                // A failed page only finishes the load-more spinner and toasts the error; the
                // records and the load-more state stay as they were.
                fragment_bill_category_refresh.finishLoadMore(0, false)
                toast(String.format(resources.getString(R.string.get_error), msg.data.getString("msg").extractCode()))
            }

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.layout_fragment_bill_category, container,
                false)
        return rootView
    }

    override fun onWqActivityCreated(savedInstanceState: Bundle?) {

        // The empty state is shown before any data arrives, and load-more starts disabled until a
        // refresh reports records.
        fragment_bill_category_loading.setEmptyText(getString(R.string.bill_list_no_bill)).setEmptyImage(R.drawable.no_record).showEmpty()

        fragment_bill_category_list.layoutManager = LinearLayoutManager(context)
        fragment_bill_category_list.adapter = getAdapter()
        // Both listeners choose a path by UserSession.isRegionMgb, read at the moment of each
        // pull.
        fragment_bill_category_refresh.setEnableLoadMore(false).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout?) {
                if (UserSession.isRegionMgb) {
                    refreshBills()
                } else {
                    refreshBillsGuest()
                }

            }
        }).setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout?) {
                if (UserSession.isRegionMgb) {
                    loadMoreBills()
                } else {
                    loadMoreBillsGuest()
                }
            }
        }).autoRefresh(0)

    }

    override fun onDestroy() {
        super.onDestroy()
        // The loader's resources are closed, then the reference is cleared; a later getApi call
        // would build a fresh BillNewHistoryLoader.
        NetworkUtils.closeFields(getApi())
        api = null

    }

    private var api: BillRecordApi? = null

    // A full refresh goes through fetchBillRecords, and its outcome comes back to the UI thread as
    // message 0 or 1.
    private fun refreshBills() {
        getApi().fetchBillRecords(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(1, reason)
            }
        })


    }


    // Paging uses refreshBillRecords, and its outcome is reported as message 2 or 3 so the
    // load-more footer, not the header, is finished.
    private fun loadMoreBills() {
        getApi().refreshBillRecords(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(2)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(3, reason)
            }
        })


    }

    // The guest refresh follows the same call and message codes as refreshBills.
    private fun refreshBillsGuest() {
        getApi().fetchBillRecords(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(1, reason)
            }
        })


    }


    // The guest paging follows the same call and message codes as loadMoreBills.
    private fun loadMoreBillsGuest() {
        getApi().refreshBillRecords(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(2)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(3, reason)
            }
        })


    }

    private fun getApi(): BillRecordApi {
        if (api == null) {
            api = BillNewHistoryLoader()
        }
        return api!!
    }


    private var adapter: BillAdapter? = null

    // The adapter is created on first use, over whatever list getBillRecords returns at that
    // moment.
    private fun getAdapter(): BillAdapter {
        if (adapter == null) {
            adapter = BillAdapter(getApi().getBillRecords(), R.layout.item_bill)
        }
        return adapter!!
    }

    private inner class BillAdapter : BaseRecyclerAdapter<BillNew> {

        constructor(ds: List<BillNew>, layoutId: Int) : super(ds, layoutId) {

        }

        /**
         * bn is assumed non-null. A missing ticket is replaced by a newly instantiated empty
         * Ticket, so reading the channel cannot fail, and the channel row is hidden when that
         * channel is empty. The amount label uses a different format string when
         * UserSession.isRegionMgb is set. The icon is the red oval only for the 充值退款 signal and
         * the green shape for every other signal.
         */
        override fun convert(holder: RecyclerViewHolder, bn: BillNew?, position: Int) {
            (holder.setText(R.id.item_bill_tv_title, Constants.FN_BALANCE_BILL_SIGNAL.getENUMStr(bn!!.signal))
                    .setText(R.id.item_bill_tv_money,
                            if (UserSession.isRegionMgb) String.format(getString(R.string.how_much_cyn_ge), bn.amount.toString().formatYuan())
                            else String.format(getString(R.string.how_much_cyn), bn.amount.toString().formatYuan())
                    )
                    .setText(R.id.item_bill_tv_time, DateUtils.formatDate(bn.createdAt.extractCode()))
                    .setText(R.id.item_bill_tv_channel, Constants.FN_TICKET_CHANNEL.getENUMStr((bn.ticket ?: BillNew.Ticket::class.java.newInstance()).channel))
                    .setVisibility(R.id.item_bill_tv_channel, if ((bn.ticket
                                            ?: BillNew.Ticket::class.java.newInstance()).channel.isEmpty()) View.GONE else View.VISIBLE)
                    .findViewById<ImageView>(R.id.item_bill_img)).setImageResource(
                    if (bn.signal == Constants.FN_BALANCE_BILL_SIGNAL.充值退款) R.drawable.bg_red_qq_oval else R.drawable.bg_green_4radius
                )
        }

    }


}
