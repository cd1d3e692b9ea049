/*
 * Shows the progress of one feedback work order and lets the user rate how it was handled. The id
 * comes from an intent extra or from the launch URI's query. The order is loaded through a lazily
 * created WorkOrderApi and rendered as type, description, up to two photos, a timeline, the reply,
 * and linked bike or order info. Network callbacks never touch views; they post message codes (0/1
 * for loading, 4/5 for rating) that onMessage handles by reading the order back through
 * getWorkOrder(). onDestroy closes the service and drops it.
 */
package com.zenbeto.mango.activity.help

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.view.View
import com.pelmebex.log.DateUtils
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.bean.getENUMStr
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.wegdit.smartrefresh.SmartRefreshLayout
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.WorkOrderApi
import com.zenbeto.mango.service.network.bean.BikeNumber
import com.zenbeto.mango.service.network.bean.Order
import com.zenbeto.mango.service.network.bean.Stock
import com.zenbeto.mango.service.network.bean.WorkOrder
import com.zenbeto.mango.service.network.body.BodyCommentWorkOrder
import com.zenbeto.mango.service.network.impl.WorkOrderDetail
import com.zenbeto.mango.util.ImageLoader
import kotlinx.android.synthetic.main.activity_workorder_detail_new.*

class WorkOrderDetailActivity: WqUmengTouchActivity() {

    // Stays empty when no id is found, and initData then shows the error state instead of loading.
    private var orderId: String = ""
    // Created on first use by getDetailService and set back to null in onDestroy.
    private var service: WorkOrderApi? = null

    override fun getLayoutId() = R.layout.activity_workorder_detail_new
    protected fun createPresenter(): ActivityHandler<WorkOrderDetailActivity> = ActivityHandler(this)
    // The base activity gets the ActivityHandler built by createPresenter as its handler.
    override fun createHandler(): Handler = createPresenter()
    override fun createTitleView() = TitleBackBtnCenterTvView(this)

    override fun initData(savedInstanceState: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("反馈进度")
        // An explicit extra takes precedence; otherwise a launch URI such as ...?workOrderId=abc
        // yields "abc".
        if (intent.hasExtra("workOrderId")) {
            tryOrNull {
                orderId = intent.getStringExtra("workOrderId")
            }
        } else {
            orderId = intent.data.getQueryParameter("workOrderId")
        }

        // Load-more is disabled, so pull-to-refresh is the only gesture, and each refresh calls
        // fetchDetail.
        workorder_detail_refresh.setEnableLoadMore(false).setOnRefreshListener { fetchDetail() }
        if (orderId.isEmpty()) {
            showError()
            setErrorText("请求失败，请重试")
        } else {
            // autoRefresh fires the refresh listener above, which makes the first fetchDetail
            // call.
            workorder_detail_refresh.autoRefresh(0)
        }
        setImageClickListeners()
        workorder_detail_tv_solved.setOnClickListener { commentWorkOrder(1) }
        workorder_detail_tv_unsolved.setOnClickListener { commentWorkOrder(0) }
    }

    private fun setImageClickListeners() {
        // The photos are read at click time, so this follows the latest bound order; with no
        // photos the click does nothing.
        workorder_detail_state_1_img.setOnClickListener {
            val photos = getDetailService().getWorkOrder().photos
            if (photos != null && !photos.isEmpty()) {
                openPage(this, "PhotoViewerActivity?url=" + photos[0])
            }
        }
        // Needs at least two photos; otherwise the click does nothing.
        workorder_detail_state_2_img.setOnClickListener {
            val photos = getDetailService().getWorkOrder().photos
            if (photos != null && photos.size > 1) {
                openPage(this, "PhotoViewerActivity?url=" + photos[1])
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindOrder(order: WorkOrder) {
        // Only codes 0..11 are looked up in the map; for example 12 or -1 shows the fallback
        // label, while 3 shows its mapped text.
        if (order.summarize < 0 || 11 < order.summarize) {
            workorder_detail_state_1_tv_value_1.text = "无类型"
        } else {
            workorder_detail_state_1_tv_value_1.text = getENUMStr(Constants.OP_WORK_ORDER_TYPE_MAP2, order.summarize)
        }
        workorder_detail_state_1_tv_value_3.setViewVisible(order.description.isNotEmpty())
        workorder_detail_state_1_tv_value_3.text = order.description
        //明细图片
        val photos = order.photos.orEmptyList()
        // Exactly two photos fill both image views; any other non-empty count loads only photos[0]
        // into the first view.
        if (photos.isNotEmpty()) {
            workorder_detail_lin_img.visibility = View.VISIBLE
            if (photos.size == 2) {
                ImageLoader.loadImage(this, photos[1], workorder_detail_state_2_img, R.drawable
                        .loading)
                ImageLoader.loadImage(this, photos[0], workorder_detail_state_1_img, R.drawable
                        .loading)
            } else {
                ImageLoader.loadImage(this, photos[0], workorder_detail_state_1_img, R.drawable
                        .loading)
            }
        } else
            workorder_detail_lin_img.visibility = View.GONE
        //进度
        workorder_detail_state_2_tv_value_3_1.text = DateUtils.formatDate(nullToEmpty(order.createdAt))
        // Both the submitted step and the received step show the creation time.
        workorder_detail_state_2_tv_value_3_2.text = DateUtils.formatDate(nullToEmpty(order.createdAt))
        // A processed order turns the third step black and yellow and shows the reply and
        // processing time; otherwise the step stays gray with a placeholder deadline.
        if (order.processed) {
            workorder_detail_lin_result.visibility = View.VISIBLE
            line_view.setViewVisible(true)
            workorder_detail_state_2_tv_value_2.text = nullToEmpty(order.reply)//处理结果
            workorder_detail_state_2_tv_value_3_3.text = DateUtils.formatDate(nullToEmpty(order.processedAt))
            workorder_detail_tv_progress_3.setTextColor(ContextCompat.getColor(this, R
                    .color.color_black))
            workorder_detail_state_2_tv_value_3_3.setTextColor(ContextCompat.getColor(this, R
                    .color
                    .color_black))
            workorder_detail_img_progress_3.setImageResource(R.drawable.ring_yellow)
            workorder_detail_img_progress_4.setImageResource(R.drawable.yellow_line)
        } else {
            workorder_detail_lin_result.visibility = View.GONE
            line_view.setViewVisible(false)
            workorder_detail_state_2_tv_value_3_3.text = "提交后三个工作日内"
            workorder_detail_tv_progress_3.setTextColor(ContextCompat.getColor(this, R
                    .color.font1))
            workorder_detail_state_2_tv_value_3_3.setTextColor(ContextCompat.getColor(this, R
                    .color
                    .font1))
            workorder_detail_img_progress_3.setImageResource(R.drawable.ring_gray)
            workorder_detail_img_progress_4.setImageResource(R.drawable.gray_line)
        }
        // 处理后可评价一次：0未解决 1已解决
        workorder_detail_lin_comment.setViewVisible(order.processed && !order.commented)
        // Once rated, the rating panel hides and this label shows the result: commentResult 1
        // reads as solved, any other value as unsolved.
        workorder_detail_tv_comment_result.setViewVisible(order.commented)
        workorder_detail_tv_comment_result.text = if (order.commentResult == 1) "已解决" else "未解决"
        //根据工单类型显示订单或车辆信息
        when (order.type) {
            1 -> {
                showOrderInfo(order)
            }
            2 -> {
                showBikeInfo(order)
            }
            16 -> {
                showBikeInfo(order)
                showOrderInfo(order)
            }
            else -> {
                workorder_detail_lin_bike.visibility = View.GONE
                workorder_detail_lin_order.visibility = View.GONE
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showBikeInfo(order: WorkOrder) {
        // A missing stock or number is replaced by a default instance, so the field reads do not
        // hit null.
        val stock = order.stock ?: Stock()
        val bikeName = nullToEmpty((stock.number ?: BikeNumber()).custom)
        val bikeVin = nullToEmpty((stock.number ?: BikeNumber()).vin)
        // The bike row shows only when the custom name is non-empty. For example, name "A12" with
        // vin "V9" gives "A12[V9]", and an empty vin gives "A12".
        workorder_detail_lin_bike.setViewVisible(bikeName.isNotEmpty())
        workorder_detail_state_1_tv_value_4.text = "$bikeName" + if (bikeVin.isEmpty()) "" else "[$bikeVin]"
    }

    private fun showOrderInfo(order: WorkOrder) {
        val orderBean = order.order ?: Order()
        // The row shows only when stockNo is non-empty. The click listener is replaced on every
        // bind, so it opens the most recently bound order, passing an empty id when _id is null.
        workorder_detail_lin_order.setViewVisible(orderBean.stockNo.isNotEmpty())
        workorder_detail_state_1_tv_value_2.text = nullToEmpty(orderBean.stockNo)
        workorder_detail_lin_order.setOnClickListener {
            openPage(this, "OrderDetailActivity?orderId=" + nullToEmpty(orderBean._id))
        }
    }

    private fun fetchDetail() {
        // Success posts code 0 and failure posts code 1 with the reason, so all view updates run
        // in onMessage.
        getDetailService().requestWorkOrder(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun handleError(reason: String, errorCode: Int) {
                sendMessage(1, reason)
            }
        }, orderId)
    }

    private fun commentWorkOrder(result: Int) {
        // result is 1 for solved and 0 for unsolved; the callbacks post codes 4 and 5.
        getDetailService().commentWorkOrder(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(4)
            }

            override fun handleError(reason: String, errorCode: Int) {
                sendMessage(5, reason)
            }
        }, orderId, BodyCommentWorkOrder().apply { this.result = result })
    }

    override fun onMessage(msg: Message) {
        when (msg.what) {
            //请求成功
            0 -> {
                // Ends the refresh spinner immediately, then renders the loaded order.
                workorder_detail_refresh.finishRefresh(0)
                bindOrder(getDetailService().getWorkOrder())
            }
            //请求失败
            1 -> {
                // The false argument marks the refresh as failed before the error page is shown.
                workorder_detail_refresh.finishRefresh(0, false)
                showError()
                toast("刷新失败，${nullToEmpty(msg.data.getString("msg"))}")
                // Retry restores the page and calls autoRefresh, which runs fetchDetail again
                // through the refresh listener.
                setErrorClickListener(View.OnClickListener {
                    showPage()
                    workorder_detail_refresh.autoRefresh(0)
                })
            }
            //评价成功
            4 -> {
                toast("已评价")
                // Rebinding updates the rating panel and result label from the order the service
                // now returns.
                bindOrder(getDetailService().getWorkOrder())
            }
            //评价失败
            5 -> {
                toast("评价失败，${nullToEmpty(msg.data.getString("msg"))}")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closed after the base teardown; the null below makes any later getDetailService call
        // build a new instance.
        NetworkUtils.closeFields(getDetailService())
        service = null
    }

    // Builds the WorkOrderDetail on first call, and every later call returns that same instance
    // until onDestroy clears it.
    private fun getDetailService(): WorkOrderApi {
        if (service == null) {
            service = WorkOrderDetail()
        }
        return service as WorkOrderApi
    }
}
