/*
 * Shows a paged list of deposit bill records with pull-to-refresh and load-more.
 * onWqActivityCreated sets up the views and calls autoRefresh, which runs loadFirstPage; later
 * pull-ups run loadNextPage. Both loaders report back through the FragmentHandler as message codes
 * 0–3, and handleMessage uses them to update the refresh layout, the loading view and the adapter.
 * The adapter receives the loader's getBillList() result once and is afterwards only notified, so
 * new rows appear only if that list reflects later loads.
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
import com.zenbeto.mango.core.service.network.closeFields
import com.zenbeto.mango.core.wegdit.adapter.BaseRecyclerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.BillListApi
import com.zenbeto.mango.service.network.bean.BillNew
import com.zenbeto.mango.service.network.impl.BillNewRangeLoader
import kotlinx.android.synthetic.main.layout_fragment_bill_category.*

class FragmentBillCategoryDeposit : WqFragmentLazy() {
    private var rootView: View? = null
    private var adapter: BillAdapter? = null
    // Created lazily by getApiService and set back to null in onDestroy after its fields are
    // closed.
    private var apiService: BillListApi? = null


    override fun createHandler(): Handler {
        return FragmentHandler(this)
    }

    // Codes: 0 first page loaded, 1 first page failed, 2 next page loaded, 3 next page failed.
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                // Load-more is enabled only once rows exist, and noMoreData comes from
                // hasMoreBillList, so the footer shows the end state instead of asking for another
                // page.
                fragment_bill_category_refresh
                    .finishRefresh(0)
                    .setEnableLoadMore(if (getApiService().getBillListCount() > 0) true else false)
                    .setEnableAutoLoadMore(true)
                    .setNoMoreData(!getApiService().hasMoreBillList())

                if (getApiService().getBillListCount() > 0) fragment_bill_category_loading.showContent()
                else fragment_bill_category_loading.showEmpty()

                getAdapter().notifyDataSetChanged()
            }
            1 -> {
                fragment_bill_category_refresh
                    .finishRefresh(0, false).setEnableLoadMore(false)

                // If earlier rows are still listed, the error is only toasted so those rows stay
                // visible; the full error view is used only when the list is empty.
                if (getApiService().getBillListCount() > 0) {
                    toast(
                        String.format(
                            getString(R.string.get_error),
                            extractCode(msg.data.getString("msg"))
                        )
                    )
                } else {
                    fragment_bill_category_loading
                        .showError()
                        .setErrorText(
                            String.format(
                                getString(R.string.load_error_pull),
                                extractCode(msg.data.getString("msg"))
                            )
                        )
                }
            }
            // Same checks as code 0, but this ends a load-more, so it calls finishLoadMore rather
            // than finishRefresh.
            2 -> {
                fragment_bill_category_refresh
                    .finishLoadMore(0)
                    .setEnableLoadMore(if (getApiService().getBillListCount() > 0) true else false)
                    .setEnableAutoLoadMore(true)
                    .setNoMoreData(!getApiService().hasMoreBillList())

                if (getApiService().getBillListCount() <= 0)
                    fragment_bill_category_loading.showEmpty()
                else fragment_bill_category_loading.showContent()

                getAdapter().notifyDataSetChanged()
            }
            // A failed next page leaves the current content and the load-more setting as they are;
            // only a toast reports the code taken from the message's "msg" extra.
            3 -> {
                fragment_bill_category_refresh
                    .finishLoadMore(0, false)

                toast(
                    String.format(
                        resources.getString(R.string.get_error),
                        extractCode(msg.data.getString("msg"))
                    )
                )
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.layout_fragment_bill_category, container, false)
        return rootView
    }


    // The empty state is shown first, and the adapter is bound before autoRefresh(0), so the
    // refresh triggered here runs loadFirstPage against a list that is already wired up.
    override fun onWqActivityCreated(savedInstanceState: Bundle?) {
        /**
         *  加载情况页面配置
         */
        fragment_bill_category_loading
            .setEmptyText(getString(R.string.bill_list_no_bill))
            .setEmptyImage(R.drawable.no_record)
            .showEmpty()

        /**
         *  初始化 RecyclerView
         */
        fragment_bill_category_list.setLayoutManager(LinearLayoutManager(context))

        /**
         *  绑定适配器
         */
        fragment_bill_category_list.adapter = getAdapter()

        /**
         *  SmartRefreshLayout 配置
         */
        fragment_bill_category_refresh.setEnableLoadMore(false)
            .setOnRefreshListener { loadFirstPage() }
            .setOnLoadMoreListener { loadNextPage() }
            .autoRefresh(0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // After closeFields the field is cleared, so any later getApiService call builds a new
        // loader instead of reusing the closed one.
        getApiService().closeFields()
        apiService = null
    }

    // Uses fetchBillList for the first page; errors post code 1 with the reason, and completion
    // posts code 0.
    private fun loadFirstPage() {
        getApiService().fetchBillList(object : SessionErrorHandler() {
            override fun handleError(reason: String, errorCode: Int) {
                sendErrorMessage(1, reason)
            }

            override fun onFinish() {
                sendEmptyMessage(0)
            }
        })
    }

    // Uses refreshBillList for the next page; errors post code 3, and completion posts code 2.
    private fun loadNextPage() {
        getApiService().refreshBillList(object : SessionErrorHandler() {
            override fun handleError(reason: String, errorCode: Int) {
                sendErrorMessage(3, reason)
            }

            override fun onFinish() {
                sendEmptyMessage(2)
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    private inner class BillAdapter(ds: List<BillNew>, layout: Int) : BaseRecyclerAdapter<BillNew>(ds, layout) {
        /**
         * Binds one BillNew to item_bill, and item must be non-null. The type is mapped through
         * the deposit-type enum table, and the image is green when type is 0 and red otherwise.
         * The channel row is hidden when the ticket's channel is empty.
         */
        override fun convert(holder: RecyclerViewHolder, item: BillNew?, position: Int) {
            // A missing ticket is treated as an empty one
            (holder.setText(R.id.item_bill_tv_title, getENUMStr(Constants.FN_DEPOSIT_BILL_TYPE, item!!.type))
                .setText(R.id.item_bill_tv_money, String.format(getString(R.string.how_much_cyn), item.amount.toString().formatYuan()))
                .setText(R.id.item_bill_tv_time, DateUtils.formatDate(extractCode(item.createdAt)))
                .setText(R.id.item_bill_tv_channel, getENUMStr(Constants.FN_TICKET_CHANNEL, (item.ticket ?: BillNew.Ticket::class.java.newInstance()).channel))
                .setVisibility(R.id.item_bill_tv_channel, if ((item.ticket ?: BillNew.Ticket::class.java.newInstance()).channel.isEmpty()) View.GONE else View.VISIBLE)
                .findViewById<ImageView>(R.id.item_bill_img)).setImageResource(if (item.type == 0) R.drawable.bg_green_4radius else R.drawable.bg_red_qq_oval)
        }
    }


    // Lazily creates a BillNewRangeLoader on the first call, or on a call after onDestroy has
    // cleared the field.
    private fun getApiService():BillListApi{
        if (apiService == null) apiService = BillNewRangeLoader()
        return apiService!!
    }

    // The first call can also create the api service through getApiService, because the adapter is
    // built over its bill list.
    private fun getAdapter():BillAdapter{
        if (adapter == null)
            adapter = BillAdapter(getApiService().getBillList(),R.layout.item_bill)
        return adapter!!
    }


}
