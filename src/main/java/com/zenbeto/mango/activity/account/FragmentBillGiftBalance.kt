/*
 * Shows a pull-to-refresh list of gift-balance bill entries, loaded through a BillGiftListLoader
 * that is created on first use. The refresh layout's refresh and load-more listeners call
 * refreshBills or loadMoreBills. Their network callbacks post numbered messages back through the
 * fragment handler. handleMessage then ends the refresh or load-more state, switches the loading
 * view between content, empty and error, and redraws the list. The adapter is built over the list
 * returned by billModel.getBillGifts(), so it only shows new entries after notifyDataSetChanged.
 * onDestroy closes the model and clears its cache, so a later access to billModel would build a
 * new one.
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

import com.zenbeto.mango.R
import com.zenbeto.mango.core.time.reformatDate
import com.pelmebex.app.formatYuan
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.fragment.FragmentHandler
import com.zenbeto.mango.core.fragment.WqFragmentLazy
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.wegdit.adapter.BaseRecyclerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.BillGiftApi
import com.zenbeto.mango.service.network.bean.BillGift
import com.zenbeto.mango.service.network.impl.BillGiftListLoader
import kotlinx.android.synthetic.main.layout_fragment_bill_category.*

class FragmentBillGiftBalance : WqFragmentLazy() {
    // Backing field for the adapter getter; it stays null until the list is first bound in
    // onWqActivityCreated.
    private var billAdapter: BillAdapter? = null
    private var rootView: View? = null
    // Backing field for billModel, set on first access and cleared in onDestroy.
    private var cachedBillModel: BillGiftApi? = null

    override fun createHandler(): Handler {
        return FragmentHandler(this)
    }


    // Message codes are 0 for refresh done, 1 for refresh failed, 2 for load-more done and 3 for
    // load-more failed. The failure cases read their text from the "msg" entry of the message
    // data.
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                // Load more is only enabled once at least one entry exists. No-more-data is set
                // whenever hasMoreBillGifts() is false, so the footer stops asking for pages.
                fragment_bill_category_refresh.finishRefresh(0)
                        .setEnableLoadMore(billModel.getBillGiftCount() > 0)
                        .setEnableAutoLoadMore(true).setNoMoreData(!billModel.hasMoreBillGifts())

                if (billModel.getBillGiftCount() > 0) {
                    fragment_bill_category_loading.showContent()
                } else {
                    fragment_bill_category_loading.showEmpty()
                }
                adapter.notifyDataSetChanged()
            }
            1 -> {
                // finishRefresh(0, false) ends the refresh as failed, and load more is switched
                // off until a later successful request.
                fragment_bill_category_refresh.finishRefresh(0, false).setEnableLoadMore(false)
                // A failed refresh keeps any entries already listed and only shows a toast. With
                // zero entries, the loading view switches to its error state instead, showing
                // load_error_pull filled with the server message.
                if (billModel.getBillGiftCount() > 0) {
                    toast(String.format(getString(R.string.get_error), msg.data.getString("msg").nullToEmpty()))
                } else {
                    val loading = fragment_bill_category_loading.showError()
                    loading.setErrorText(String.format(getString(R.string.load_error_pull), msg.data.getString("msg").nullToEmpty()))
                }
            }
            2 -> {
                fragment_bill_category_refresh.finishLoadMore(0)
                        .setEnableLoadMore(billModel.getBillGiftCount() > 0)
                        .setEnableAutoLoadMore(true).setNoMoreData(!billModel.hasMoreBillGifts())
                if (billModel.getBillGiftCount() <= 0) {
                    fragment_bill_category_loading.showEmpty()
                } else {
                    fragment_bill_category_loading.showContent()
                }
                adapter.notifyDataSetChanged()
            }
            3 -> {
                // A failed load-more only closes the footer and shows a toast. The list, and
                // whether load more is enabled, are left as they were.
                fragment_bill_category_refresh.finishLoadMore(0, false)
                toast(String.format(resources.getString(R.string.get_error), msg.data.getString("msg").nullToEmpty()))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.layout_fragment_bill_category, container, false)
        return rootView
    }

    override fun onWqActivityCreated(savedInstanceState: Bundle?) {
        // The empty state is configured and shown before any request, so the screen has something
        // to display until message 0 or 1 arrives.
        fragment_bill_category_loading.setEmptyText(getString(R.string.bill_list_no_bill)).setEmptyImage(R.drawable.no_record).showEmpty()

        val view = fragment_bill_category_list
        view.layoutManager = LinearLayoutManager(context)
        fragment_bill_category_list.adapter = adapter
        // Load more starts disabled and is only turned on by handleMessage after a request.
        // autoRefresh(0) triggers the refresh listener at once, which makes refreshBills the first
        // request.
        fragment_bill_category_refresh.setEnableLoadMore(false)
                .setOnRefreshListener(com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnRefreshListener { this.refreshBills() })
                .setOnLoadMoreListener(com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnLoadMoreListener { this.loadMoreBills() }).autoRefresh(0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // billModel goes through its getter, so it is created here if it was never used. It is
        // closed before its cache is dropped.
        NetworkUtils.closeFields(billModel)
        cachedBillModel = null
    }

    // The callbacks only post messages, so every view change happens later in handleMessage on the
    // handler, not inside the network callback.
    private fun refreshBills() {
        billModel.fetchBillGifts(object : SessionErrorHandler() {
            override fun onFinish() {
                this@FragmentBillGiftBalance.sendEmptyMessage(0)
            }

            override fun handleError(errorMessage: String, errorCode: Int) {
                this@FragmentBillGiftBalance.sendMessage(1, errorMessage)
            }
        })
    }

    // Next pages come from refreshBills() on the model and report back as message 2 or 3.
    private fun loadMoreBills() {
        billModel.refreshBillGifts(object : SessionErrorHandler() {
            override fun onFinish() {
                this@FragmentBillGiftBalance.sendEmptyMessage(2)
            }

            override fun handleError(errorMessage: String, errorCode: Int) {
                this@FragmentBillGiftBalance.sendMessage(3, errorMessage)
            }
        })
    }

    // Creates the loader lazily, and creates it again if it is accessed after onDestroy has
    // cleared it.
    private val billModel: BillGiftApi
        get() {
            if (cachedBillModel === null) {
                cachedBillModel = BillGiftListLoader()
            }
            return cachedBillModel!!
        }

    private val adapter: BillAdapter
        get() {
            if (billAdapter == null) {
                // The adapter is built over billModel.getBillGifts(), so notifyDataSetChanged after a
                // request is what redraws the loaded entries.
                billAdapter = BillAdapter(billModel.getBillGifts(), R.layout.item_bill)
            }
            return billAdapter!!
        }

    // Binds each BillGift to item_bill: name, formatted yuan amount and reformatted creation time.
    private inner class BillAdapter(ds: List<BillGift>, layout: Int) : BaseRecyclerAdapter<BillGift>(ds, layout) {
        override fun convert(holder: RecyclerViewHolder, item: BillGift?, index: Int) {
            // A null item returns early, so that row keeps whatever the holder last showed.
            item ?: return
            // Entries whose type equals the 红包支出 enum constant get the bg_eba123_12radius image,
            // and all others get bg_green_4radius.
            val red = item!!.type == Constants.RC_RED_PACKET_BALANCE_TYPE_ENUMS.红包支出
            (holder.setText(R.id.item_bill_tv_title, item!!.name)
                    .setText(R.id.item_bill_tv_money, String.format(getString(R.string.how_much_cyn), formatYuan(item!!.amount.toString()))).setText(R.id.item_bill_tv_time, item!!.createdAt.nullToEmpty().reformatDate())
                    .findViewById<ImageView>(R.id.item_bill_img)).setImageResource(if (red) R.drawable.bg_eba123_12radius else R.drawable.bg_green_4radius)
        }
    }
}
