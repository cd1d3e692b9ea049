/*
 * Shows a paged list of dispatch fee coupons fetched through WalletRepository2. initData requests
 * the first page and then attaches the list listener, whose refresh and load-more callbacks call
 * requestNextPage again. The fetch callback does not touch views; it posts handler messages (0
 * error, 1 append, 2 replace), and onMessage then copies the repository's current dispatches into
 * activity_dispatch. The number of rows already in the list is sent as the paging offset, so
 * refresh clears the rows before it asks again.
 */
package com.zenbeto.mango.activity.account

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.pelmebex.app.openWebPage
import com.pelmebex.app.requireLogin
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.time.reformatDate
import com.zenbeto.mango.core.ui.list.AutoListenerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.bean.DispatchBean
import com.zenbeto.mango.service.network.impl.WalletRepository2

import kotlinx.android.synthetic.main.activity_dispatch_list.*
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColor

/**
 * 调度费抵扣券
 */

class DispatchListActivity : WqUmengTouchActivity() {
    /**
     * Created on first use by getRequester and then reused, so onMessage reads dispatches from the
     * same repository instance that fetchDispatches filled.
     */
    private var dispatchRequest: WalletRepository2? = null

    override fun createTitleView(): Any {

        return TitleBackBtnCenterTvRightTvView(this)
    }

    /**
     * Message codes come from requestNextPage: 0 carries an error reason under the "msg" key, 1
     * follows a load-more request and 2 follows a first load or refresh.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                val toast = Toast.makeText(this,
                        msg.data.getString("msg").nullToEmpty(), Toast.LENGTH_SHORT)
                toast.show()
            }
            1 -> {
                // Adds the repository's current dispatches after the rows already shown.
                activity_dispatch.addData(getRequester().getDispatches())
            }
            2 -> {
                // Replaces every row with the repository's current dispatches.
                activity_dispatch.setData(getRequester().getDispatches())
            }
        }
    }

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    override fun initData(savedInstanceState: Bundle?) {
        val titleView = contentView as TitleBackBtnCenterTvRightTvView
        titleView.setCenterText("")
                .setRightText("")
                .setRightClickListener(View.OnClickListener {
                    requireLogin {
                        openWebPage("", AppConstants.dispatchFeeCouponUrl)
                    }
                })
        // The first request runs before setupListView attaches the listener, and its offset is
        // whatever the list already holds.
        requestNextPage(false)
        setupListView()
    }

    private fun setupListView() {
        activity_dispatch.setAutoListener(object : AutoListenerAdapter() {
            override fun onRefresh() {
                super.onRefresh()
                // Clearing first matters because requestNextPage uses data.size as the offset:
                // with 20 rows shown, a refresh clears them, asks from offset 0, and the reply
                // replaces the list through message 2.
                val oldData = activity_dispatch.data
                oldData.clear()
                requestNextPage(false)
            }

            override fun onLoadMore() {
                super.onLoadMore()
                requestNextPage(true)
            }

            override fun onEmpty(emptyTv: TextView, emptyImgIv: ImageView) {
                super.onEmpty(emptyTv, emptyImgIv)
                emptyImgIv.backgroundResource = R.drawable.icon_data_empty
                emptyTv.text = "暂无调度费抵扣券"
            }

            // Every item must be a DispatchBean or the cast throws. The row's look depends on
            // state: state 0 gets color_fd4d00 text and the bg_coupon background, and any other
            // state gets color_666666 and bg_coupon_un. The gb_lin block is hidden for every row.
            override fun onBind(holder: RecyclerViewHolder, value: Any, position: Int) {
                val bean = value as DispatchBean
                // createdAt is rewritten using the full date-and-time pattern from Constants.
                holder.setText(R.id.tv_bill_time, "" + bean.createdAt.reformatDate(Constants.时间解析格式.年月日时分秒))
                        .setText(R.id.tv_coupon_rmb, "")
                        .setText(R.id.state, when (bean.state.toInt()) {
                            (0) -> ""
                            else -> ""
                        })
                        .findViewById<LinearLayout>(R.id.gb_lin).visibility = View.GONE

                val tags = holder.findViewById<TextView>(R.id.state)
                tags.textColor = if (bean.state.toInt() != 0) ContextCompat.getColor(this@DispatchListActivity, R.color.color_666666) else ContextCompat.getColor(this@DispatchListActivity, R.color.color_fd4d00)
                holder.findViewById<RelativeLayout>(R.id.bg_re).setBackgroundResource(if (bean.state.toInt() != 0) R.drawable.bg_coupon_un else R.drawable.bg_coupon)
            }
        })
    }

    /**
     * isLoadMore only chooses which message onFinish sends. The offset is the current row count,
     * so with 15 rows loaded a load-more asks from 15. Errors post message 0 with the reason
     * instead.
     */
    private fun requestNextPage(isLoadMore: Boolean) {
        getRequester().fetchDispatches(object : SessionErrorHandler() {
            override fun handleError(reason: String, code: Int) {
                sendMessage(0, reason)
            }

            override fun onFinish() {
                if (isLoadMore) {
                    sendEmptyMessage(1)
                } else {
                    sendEmptyMessage(2)
                }
            }
        }, activity_dispatch.data.size)
    }

    /**
     * Lazily builds the single repository that requestNextPage and onMessage share.
     */
    private fun getRequester(): WalletRepository2 {
        if (dispatchRequest == null) {
            dispatchRequest = WalletRepository2()
        }
        return dispatchRequest!!
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_dispatch_list
    }
}
