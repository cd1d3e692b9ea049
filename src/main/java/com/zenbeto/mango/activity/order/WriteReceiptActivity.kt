/*
 * Shows a pull-to-refresh, paged list of receipts held by a lazily created ReceiptApi repository,
 * and lets the user tick rows to build a total amount and a list of selected ids that are passed
 * on to WriteReceiptDetailActivity. Network callbacks do not touch views directly: they post
 * message codes 0 to 3 through the activity handler, and onMessage then updates the refresh
 * layout, the loading layout and the adapter. Row clicks change totalAmount, selectedIds and
 * checkedMap, then post code 4 to redraw the total. A successful refresh clears all three, because
 * checkedMap is keyed by list position.
 */
package com.zenbeto.mango.activity.order

import android.graphics.Color
import android.os.Bundle
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.CheckBox
import com.pelmebex.log.DateUtils
import com.zenbeto.mango.R
import com.pelmebex.app.formatMileage
import com.pelmebex.app.formatYuan
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.adapter.BaseRecyclerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.loading.LoadingLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.SmartRefreshLayout
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.ReceiptApi
import com.zenbeto.mango.service.network.bean.Lease
import com.zenbeto.mango.service.network.bean.PayInfo
import com.zenbeto.mango.service.network.bean.ReceiptBean
import com.zenbeto.mango.service.network.bean.Route
import com.zenbeto.mango.service.network.impl.OrderReceiptRepository
import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnLoadMoreListener
import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnRefreshListener
import org.jetbrains.anko.startActivity

/**
 * 选择车票
 */
class WriteReceiptActivity : WqUmengActivity() {

    //ApiService
    private var receiptService: ReceiptApi? = null

    /**
     * Built on first use by getAdapter from the repository's getReceipts() list, and set back to
     * null in onDestroy.
     */
    private var adapter: ReceiptAdapter? = null
    /**
     * Running sum of the Int value of payInfo.totalAmount over the ticked rows, for example
     * ticking rows worth 30 and 20 gives 50, and then unticking the 30 row gives 20.
     */
    private var totalAmount = 0//总金额
    /**
     * Holds the _id of each ticked row in the order it was ticked, and is sent to the detail
     * screen as "list".
     */
    private var selectedIds = arrayListOf<String>()
    /**
     * Maps an adapter position to its ticked state, so a recycled row shows the right checkbox
     * state when convert binds it again.
     */
    private val checkedMap = HashMap<Int, Boolean>()
    /**
     * Starts at 2 and is replaced from the repository bean after each successful refresh;
     * bindNextButton disables the next step when it is 0 or below.
     */
    private var invoiceResidue = 2//剩余开票次数

    /**
     * The handler delivers the codes posted by sendEmptyMessage and sendMessage to onMessage.
     */
    override fun createHandler(): ActivityHandler<WriteReceiptActivity> {
        return ActivityHandler(this)
    }

    /**
     * The codes are 0 for refresh success, 1 for refresh failure, 2 for load-more success, 3 for
     * load-more failure and 4 for a change in the selection total.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            //刷新成功
            0 -> {
                // 列表已重新加载，之前的勾选按位置记录，一并清空
                checkedMap.clear()
                // The total and the ids are cleared together with checkedMap so that all three
                // still describe the same empty selection.
                selectedIds.clear()
                totalAmount = 0
                showTotalAmount()
                updateInvoiceResidue()

                // Load more stays enabled only while the repository reports items, and there is no
                // more data when getReceiptType() is below pageLimit; with a pageLimit of 10 and a
                // value of 7, the footer shows the end of the list.
                findViewById<SmartRefreshLayout>(R.id.order_refresh)
                        .finishRefresh(0)
                        .setEnableLoadMore(getReceiptService().getReceiptAmount() > 0)
                        .setEnableAutoLoadMore(true)
                        .setNoMoreData(getReceiptService().getReceiptType() < AppConfig.instance.pageLimit)
                if (getReceiptService().getReceiptAmount() > 0) {
                    findViewById<LoadingLayout>(R.id.order_loading).showContent()
                } else {
                    findViewById<LoadingLayout>(R.id.order_loading).showEmpty()
                }
                getAdapter().notifyDataSetChanged()
            }

            //刷新失败
            1 -> {
                findViewById<SmartRefreshLayout>(R.id.order_refresh)
                        .finishRefresh(0, false)
                        .setEnableLoadMore(false)
                // When items are already shown, the list is kept and only a toast appears; with no
                // items, the whole area turns into the error view. Either way the text is the
                // "msg" extra passed through extractCode.
                if (getReceiptService().getReceiptAmount() > 0) {
                    toast(this, "${msg.data.getString("msg").extractCode()}")
                } else {
                    findViewById<LoadingLayout>(R.id.order_loading)
                            .showError()
                            .setErrorText("${msg.data.getString("msg").extractCode()}")
                }
            }

            //加载成功
            2 -> {
                // Same state update as a refresh, but it ends the load-more animation and keeps
                // the current selection.
                findViewById<SmartRefreshLayout>(R.id.order_refresh)
                        .finishLoadMore(0)
                        .setEnableLoadMore(getReceiptService().getReceiptAmount() > 0)
                        .setEnableAutoLoadMore(true)
                        .setNoMoreData(getReceiptService().getReceiptType() < AppConfig.instance.pageLimit)
                if (getReceiptService().getReceiptAmount() <= 0) {
                    findViewById<LoadingLayout>(R.id.order_loading).showEmpty()
                } else {
                    findViewById<LoadingLayout>(R.id.order_loading).showContent()
                }
                getAdapter().notifyDataSetChanged()
            }

            //加载失败
            3 -> {
                // A failed page load leaves the list as it is and only reports the reason.
                findViewById<SmartRefreshLayout>(R.id.order_refresh)
                        .finishLoadMore(0, false)
                toast(this, "${msg.data.getString("msg").extractCode()}")
            }

            //更改总金额
            4 -> {
                // Posted by row clicks, so the total is redrawn on the handler and not inside the
                // click callback.
                showTotalAmount()
            }
        }
    }

    /**
     * 开票总金额
     */
    private fun showTotalAmount() {
        //已选订单合计开票金额
        findViewById<ShapeView>(R.id.tv_total).clearText()
        // Three segments share one size, and only the middle one, the formatted total, is drawn in
        // red.
        findViewById<ShapeView>(R.id.tv_total).apply {
            appendText("", R.color.text_color, 16)
            appendText(formatYuan(totalAmount.toString()), R.color.color_red_qq, 16)
            appendText("", R.color.text_color, 16)
        }
    }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvRightTvView(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_receipt_list
    }

    /**
     * The adapter is attached before autoRefresh starts, so the first refresh result, delivered as
     * code 0, has a list to notify.
     */
    override fun initData(bundle: Bundle?) {
        //标题栏
        (getContentView() as TitleBackBtnCenterTvRightTvView)
                .setCenterText("")
                .setRightText("")
                .setRightClickListener {
                    // Opens the history screen and keeps this screen open.
                    startActivity<WriteReceiptHistoryActivity>()
                }

        //初始化列表
        findViewById<RecyclerView>(R.id.order_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.order_list).adapter = getAdapter()

        //空数据提示
        findViewById<LoadingLayout>(R.id.order_loading)
                .setEmptyText("")
                .setEmptyImage(R.drawable.no_order)
                .showEmpty()

        //请求列表
        findViewById<SmartRefreshLayout>(R.id.order_refresh)
                .setEnableLoadMore(false)
                .setOnRefreshListener(OnRefreshListener { refreshReceipts() })
                .setOnLoadMoreListener(OnLoadMoreListener { queryReceipts(getReceiptService().getReceiptNo()) })
                .autoRefresh(0)

        //已选订单合计开票金额
        showTotalAmount()

    }

    /**
     * 刷新
     */
    private fun refreshReceipts() {
        // Refresh path: a successful finish posts 0, and an error posts 1 with the reason for
        // onMessage to show.
        getReceiptService().fetchReceiptHistory(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun handleError(reason: String, status: Int) {
                sendMessage(1, reason)
            }
        })
    }

    /**
     * 加载
     */
    private fun queryReceipts(last_id: String) {
        // Load-more path: the cursor comes from getReceiptNo() through the load-more listener;
        // success posts 2 and an error posts 3.
        getReceiptService().cancelReceipt(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(2)
            }

            override fun handleError(reason: String, status: Int) {
                sendMessage(3, reason)
            }
        }, last_id)
    }

    /**
     * 获得接口service
     */
    private fun getReceiptService(): ReceiptApi {
        // Created once and reused, so the list, cursor and bean that the other methods read all
        // come from one instance.
        if (receiptService == null)
            receiptService = OrderReceiptRepository()
        return receiptService!!
    }

    /**
     * 剩余开票次数
     */
    private fun updateInvoiceResidue() {
        // Runs only after a successful refresh, so the value shown matches the bean that was just
        // loaded.
        invoiceResidue = getReceiptService().getReceiptBean().thisMonthInvoiceResidueDegree.toInt()
        findViewById<ShapeView>(R.id.tv_remind).clearText()
        findViewById<ShapeView>(R.id.tv_remind).apply {
            appendText("", R.color.text_color, 12)
            appendText("$invoiceResidue", R.color.color_red_qq, 12)
            appendText("\u5f00\u7968\u6b21\u6570\uff0c\u5df2\u5f00\u7968\u7684\u884c\u7a0b\u5c06\u65e0\u6cd5\u8fdb\u884c\u7533\u8bc9", R.color.text_color, 12)
        }

        // The next button is rebound every time the remaining count changes.
        bindNextButton()
    }

    fun bindNextButton() {
        //下一步
        if (invoiceResidue <= 0) {
            // At 0 or below, the button is greyed by setting both fill and stroke to the same
            // colour, and no listener is attached in this branch.
            findViewById<ShapeView>(R.id.btn_next).isPressed = false
            val nextButton = findViewById<ShapeView>(R.id.btn_next)
            val config = nextButton.config
            config.setFillColor(Color.parseColor("#CCCCCC"))
            config.setStrokeColor(Color.parseColor("#CCCCCC"))
            nextButton.setConfig(config)
        } else {
            // The lambda reads totalAmount and selectedIds when it is clicked, so it sends the
            // selection as it stands at that moment and not at bind time.
            findViewById<ShapeView>(R.id.btn_next).setDebouncedClickListener {
                startActivity<WriteReceiptDetailActivity>("data" to totalAmount, "list" to selectedIds)
                finish()
            }
        }
    }

    /**
     * 列表适配器
     */
    private inner class ReceiptAdapter(ds: List<ReceiptBean.Receipt>, layout: Int) : BaseRecyclerAdapter<ReceiptBean.Receipt>(ds, layout) {
        override fun convert(holder: RecyclerViewHolder, data: ReceiptBean.Receipt?, position: Int) {
            //支付金额
            val money: String = formatYuan("${(data!!.payInfo ?: PayInfo::class.java.newInstance()).totalAmount}") + ""
            //复选框
            val checkBox = holder.findViewById<CheckBox>(R.id.item_chb)

            // The listener is removed before isChecked is set, so setting the state while binding
            // cannot fire a change callback.
            checkBox.setOnCheckedChangeListener(null)
            val tag: Int = position
            checkBox.tag = tag

            // A position with no entry has never been ticked and shows as unticked.
            if (checkedMap.containsKey(tag)) {
                val checked = checkedMap[tag] ?: false
                checkBox.isChecked = checked
            } else {
                checkBox.isChecked = false
            }

            //绘制文字
            holder
                    .setText(R.id.item_order_tv_mileage, formatMileage((data.route ?: Route::class.java.newInstance()).distance.toString()) + "" + (data.lease ?: Lease::class.java.newInstance()).totalDuration + "")
                    .setText(R.id.item_order_tv_money, money)
                    .setText(R.id.item_order_tv_time, DateUtils.formatDate(data.finishedAt.extractCode()))
                    .setOnClickListener(R.id.item_order_list_root) {
                        // Clicking a row flips its state, adjusts the total and the id list, and
                        // records the new state under the position. The amount is read from
                        // getReceipts()[position], and a missing payInfo counts as a newly created
                        // PayInfo.
                        if (checkBox.isChecked) {
                            checkBox.isChecked = false
                            checkedMap[tag] = false
                            totalAmount = totalAmount - (getReceiptService().getReceipts()[position].payInfo ?: PayInfo::class.java.newInstance()).totalAmount.toInt()
                            selectedIds.remove(getReceiptService().getReceipts()[position]._id)
                            sendEmptyMessage(4)
                        } else {
                            checkBox.isChecked = true
                            checkedMap[tag] = true
                            totalAmount = totalAmount + (getReceiptService().getReceipts()[position].payInfo ?: PayInfo::class.java.newInstance()).totalAmount.toInt()
                            selectedIds.add(getReceiptService().getReceipts()[position]._id)
                            sendEmptyMessage(4)
                        }
                    }
        }
    }

    /**
     * 绘制列表
     */
    private fun getAdapter(): ReceiptAdapter {
        // Created once; later data changes reach the list through notifyDataSetChanged in
        // onMessage.
        if (adapter == null) {
            adapter = ReceiptAdapter(getReceiptService().getReceipts(), R.layout.item_order_two)
            adapter!!.notifyDataSetChanged()
        }
        return adapter!!
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the repository and adapter means a later getter call would build new, empty
        // instances.
        receiptService = null
        adapter = null
        totalAmount = 0
    }
}
