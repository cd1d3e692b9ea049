/*
 * Shows a pull-to-refresh, paged list of bill records that come from a BillApi service and are
 * drawn by an inner RecyclerView adapter. After the activity is created, the views are wired up
 * and autoRefresh starts the refresh listener, which picks one of two request methods based on
 * UserSession.isEnableMangoBalance(); the load-more listener picks from another pair the same way.
 * Each request callback sends a message code to the fragment's handler, and handleMessage then
 * updates the refresh layout, the loading layout and the adapter. The service and the adapter are
 * both created lazily on first access, and the adapter wraps the list returned by
 * service.getBills().
 */
package com.zenbeto.mango.activity.account

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.pelmebex.log.DateUtils
import com.zenbeto.mango.R
import com.pelmebex.app.formatYuan
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.bean.getENUMStr
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.requireView
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.fragment.FragmentHandler
import com.zenbeto.mango.core.fragment.WqFragmentLazy
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.wegdit.adapter.BaseRecyclerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.loading.LoadingLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.SmartRefreshLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.api.RefreshLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnLoadMoreListener
import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnRefreshListener
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.BillApi
import com.zenbeto.mango.service.network.bean.BillNew
import com.zenbeto.mango.service.network.impl.BillNewListLoader

class FragmentBillCategoryConsume : WqFragmentLazy() {

    /**
     * The handler is built with this fragment; the request callbacks send their codes through it,
     * and handleMessage switches on those codes.
     */
    override fun createHandler(): Handler {
        return FragmentHandler(this)
    }

    // 0: refresh done, 1: refresh failed, 2: load more done, 3: load more failed
    override fun handleMessage(msg: Message) {
        // Codes 0 and 1 come from the refresh-side requests and codes 2 and 3 from the load-more
        // side; the error branches read the reason text from the message data under the "msg" key.
        when (msg.what) {
            0 -> {
                // Load-more is enabled only when the service holds at least one bill, and
                // setNoMoreData follows hasMoreBills, so with a count of 0 the footer stays off
                // and the empty view is shown.
                requireView().findViewById<SmartRefreshLayout>(R.id.fragment_bill_category_refresh)
                        .finishRefresh(0)
                        .setEnableLoadMore(service.getBillCount() > 0)
                        .setEnableAutoLoadMore(true)
                        .setNoMoreData(!service.hasMoreBills())

                if (service.getBillCount() > 0) {
                    requireView().findViewById<LoadingLayout>(R.id.fragment_bill_category_loading).showContent()
                } else {
                    requireView().findViewById<LoadingLayout>(R.id.fragment_bill_category_loading).showEmpty()
                }
                // The adapter was built over service.getBills(), so this redraws the rows from
                // whatever that list holds after the request.
                adapter.notifyDataSetChanged()
            }
            1 -> {
                // finishRefresh(0, false) marks the refresh as failed, and load-more is turned off
                // even when earlier bills are still listed.
                requireView().findViewById<SmartRefreshLayout>(R.id.fragment_bill_category_refresh)
                        .finishRefresh(0, false)
                        .setEnableLoadMore(false)

                // When rows are already on screen they are kept and only a toast reports the code;
                // when the list is empty, the error view takes over with the code in its text.
                if (service.getBillCount() > 0) {
                    toast(String.format(getString(R.string.get_error), msg.data.getString("msg").extractCode()))
                } else {
                    requireView().findViewById<LoadingLayout>(R.id.fragment_bill_category_loading).showError()
                            .setErrorText(String.format(getString(R.string.load_error_pull), msg.data.getString("msg").extractCode()))
                }
            }
            2 -> {
                // Same handling as code 0, but this closes the load-more footer instead of the
                // refresh header; the empty/content check is written in reverse order and gives
                // the same result.
                requireView().findViewById<SmartRefreshLayout>(R.id.fragment_bill_category_refresh)
                        .finishLoadMore(0)
                        .setEnableLoadMore(service.getBillCount() > 0)
                        .setEnableAutoLoadMore(true)
                        .setNoMoreData(!service.hasMoreBills())

                if (service.getBillCount() <= 0) {
                    requireView().findViewById<LoadingLayout>(R.id.fragment_bill_category_loading).showEmpty()
                } else {
                    requireView().findViewById<LoadingLayout>(R.id.fragment_bill_category_loading).showContent()
                }
                adapter.notifyDataSetChanged()
            }
            3 -> {
                // A failed load-more leaves the list and the load-more settings untouched and only
                // shows a toast.
                requireView().findViewById<SmartRefreshLayout>(R.id.fragment_bill_category_refresh)
                        .finishLoadMore(0, false)
                toast(String.format(resources.getString(R.string.get_error), msg.data.getString("msg").extractCode()))
            }
        }
    }

    private var rootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.layout_fragment_bill_category, container, false)
        return rootView
    }

    override fun onWqActivityCreated(savedInstanceState: Bundle?) {
        // The empty state is shown first; the autoRefresh at the end of this method then starts
        // the first request.
        requireView().findViewById<LoadingLayout>(R.id.fragment_bill_category_loading)
                .setEmptyText(getString(R.string.bill_list_no_bill))
                .setEmptyImage(R.drawable.no_record)
                .showEmpty()

        requireView().findViewById<RecyclerView>(R.id.fragment_bill_category_list)
                .layoutManager = LinearLayoutManager(context)

        // Reading adapter here creates both the service and the adapter through their lazy
        // getters.
        requireView().findViewById<RecyclerView>(R.id.fragment_bill_category_list)
                .adapter = adapter

        // Load-more stays off until a successful result (code 0 or 2) turns it back on.
        requireView().findViewById<SmartRefreshLayout>(R.id.fragment_bill_category_refresh)
                .setEnableLoadMore(false)
                .setOnRefreshListener(object : OnRefreshListener {
                    override fun onRefresh(refreshLayout: RefreshLayout?) {
                        // With the flag set, fetchBills runs through requestRefreshData; without
                        // it, loadMoreBills runs through requestReloadData; both report code 0 or
                        // 1.
                        if (UserSession.isEnableMangoBalance()) {
                            requestRefreshData()
                        } else {
                            requestReloadData()
                        }
                    }
                })
                .setOnLoadMoreListener(object : OnLoadMoreListener {
                    override fun onLoadMore(refreshLayout: RefreshLayout?) {
                        // With the flag set, refreshBills runs through requestLoadMoreData;
                        // without it, clearBills runs through requestReloadMoreData; both report
                        // code 2 or 3.
                        if (UserSession.isEnableMangoBalance()) {
                            requestLoadMoreData()
                        } else {
                            requestReloadMoreData()
                        }
                    }
                })
                .autoRefresh(0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the service through NetworkUtils.closeFields, then drops the reference so that
        // the getter would create a new loader on its next access.
        NetworkUtils.closeFields(service)
        billApi = null
    }

    private fun requestRefreshData() {
        // The error code argument is ignored; only the reason text is passed on, as code 1.
        service.fetchBills(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(1, reason)
            }
        })
    }

    private fun requestReloadMoreData() {
        // The outcome of clearBills is reported with the load-more codes, 2 on finish and 3 on
        // error.
        service.clearBills(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(2)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(3, reason)
            }
        })
    }

    private fun requestReloadData() {
        // The outcome of loadMoreBills is reported with the refresh codes, 0 on finish and 1 on
        // error.
        service.loadMoreBills(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(1, reason)
            }
        })
    }

    private fun requestLoadMoreData() {
        // The outcome of refreshBills is reported with the load-more codes, 2 on finish and 3 on
        // error.
        service.refreshBills(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(2)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(3, reason)
            }
        })
    }

    private var billApi: BillApi? = null

    /**
     * A BillNewListLoader is created on first access and reused after that; the getter returns it
     * with a non-null assertion.
     */
    private val service: BillApi
        get() {
            if (billApi == null) {
                billApi = BillNewListLoader()
            }
            return billApi!!
        }

    private var billAdapter: BillAdapter? = null

    /**
     * The adapter is created once over the list that service.getBills() returns at that moment and
     * is never rebound to a different list.
     */
    private val adapter: BillAdapter
        get() {
            if (billAdapter == null) {
                billAdapter = BillAdapter(service.getBills(), R.layout.item_bill)
            }
            return billAdapter!!
        }

    private inner class BillAdapter(items: List<BillNew>, layoutId: Int) :
            BaseRecyclerAdapter<BillNew>(items, layoutId) {
        /**
         * bill must not be null, because the !! on the next line throws for a null row.
         */
        override fun convert(holder: RecyclerViewHolder, bill: BillNew?, position: Int) {
            // The title is the enum text that getENUMStr looks up for the bill's signal.
            holder.setText(R.id.item_bill_tv_title, Constants.FN_BALANCE_BILL_SIGNAL.getENUMStr(bill!!.signal))
                    .setText(R.id.item_bill_tv_money, String.format(
                            if (UserSession.isEnableMangoBalance())
                                getString(R.string.how_much_cyn_ge)
                            else
                                getString(R.string.how_much_cyn),
                            formatYuan(bill.amount.toString())))
                    .setText(R.id.item_bill_tv_time, DateUtils.formatDate(bill.createdAt.extractCode()))
                    .setVisibility(R.id.item_bill_tv_channel, if (UserSession.isEnableMangoBalance())
                        View.VISIBLE
                    else
                        View.GONE)
                    .setText(R.id.item_bill_tv_channel, "果币")
                    .findViewById<ImageView>(R.id.item_bill_img).setImageResource(if (bill.signal == Constants.FN_BALANCE_BILL_SIGNAL.订单免单 || bill.signal == Constants.FN_BALANCE_BILL_SIGNAL.订单免调度费)
                R.drawable.bg_red_qq_oval
            else
                R.drawable.bg_green_4radius)

            // The row root is made non-clickable, so list items do not react to taps.
            holder.findViewById<RelativeLayout>(R.id.item_bill_list_root).setClickable(false)
        }

    }
}
