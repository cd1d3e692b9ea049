/*
 * Lets a user question an extra dispatch charge on an order: it reads the order and cost values
 * from the launch URI, loads a list of reasons, lets the user tick exactly one, and files a work
 * order with it. Network callbacks post numbered messages to the activity handler, and onMessage
 * performs the UI changes for them. The reason list is held by ConfigRepository and shared by the
 * adapter, the click handlers and the submit button, so every selection change mutates that list
 * directly. The list is cleared in onDestroy so the next opening starts unselected.
 */
package com.zenbeto.mango.activity.help

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.CheckBox
import com.zenbeto.mango.R
import com.pelmebex.app.formatYuan
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.wegdit.adapter.BaseRecyclerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.WorkOrderApi2
import com.zenbeto.mango.service.network.bean.ExtraPayListItem
import com.zenbeto.mango.service.network.body.BodyCreateWorkOrder
import com.zenbeto.mango.service.network.impl.ConfigRepository
import com.zenbeto.mango.service.network.impl.WorkOrderService
import kotlinx.android.synthetic.main.activity_extra_pay_question.*
import java.text.MessageFormat

class ExtraPayQuestionActivity : WqUmengActivity() {
    /**
     * Created lazily by getExtraPayAdapter, so initData and onMessage both get the same instance.
     */
    private var adapter: ExtraPayAdapter? = null
    private var dispatchCost = ""
    private var orderId = ""
    private var stockId = ""
    private var totalCost = ""
    private var workOrderService: WorkOrderApi2? = null

    private inner class ExtraPayAdapter(ds: List<ExtraPayListItem>, layout: Int) :
        BaseRecyclerAdapter<ExtraPayListItem>(ds, layout) {

        /**
         * Each row shows the reason text and mirrors its check flag; tapping the row routes
         * through selectItem, which rewrites every item's flag and refreshes the list.
         */
        override fun convert(holder: RecyclerViewHolder, item: ExtraPayListItem?, position: Int) {
            holder.setText(R.id.item_extra_pay_tv, item!!.content)
                .setOnClickListener(R.id.item_extra_pay_root, View.OnClickListener {
                    selectItem(item.content)
                })
                .findViewById<CheckBox>(R.id.item_extra_pay_chk).isChecked = item.check
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_extra_pay_question
    }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvRightTvView(this)
    }

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    /**
     * Message codes are 0 for reasons loaded, 1 for load failure, 2 for submit success and 3 for
     * submit failure; the first two come from loadExtraPayList and the last two from
     * submitWorkOrder.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                showPage()
                // The fallback items only show up if getExtraPayList returns the same list object
                // that the adapter was built with.
                val data = ConfigRepository.getExtraPayList()
                // Fall back to built-in reasons when the server returned none
                if (data.isEmpty()) {
                    val extraPayListItem1 = ExtraPayListItem()
                    extraPayListItem1.content = "停车处适合停车但未划定停车区"
                    data.add(extraPayListItem1)
                    val extraPayListItem2 = ExtraPayListItem()
                    extraPayListItem2.content = "停车时在停车区，单定位错误"
                    data.add(extraPayListItem2)
                    val extraPayListItem3 = ExtraPayListItem()
                    extraPayListItem3.content = "无疑问"
                    data.add(extraPayListItem3)
                }
                getExtraPayAdapter().notifyDataSetChanged()
            }
            1 -> {
                showError()
                setErrorText("请求失败，点击重试")
                // Retrying goes back to the loading state and refetches, which again ends in
                // message 0 or 1.
                setErrorClickListener(View.OnClickListener {
                    showLoading()
                    loadExtraPayList()
                })
            }
            2 -> {
                toast(this, "您的反馈已提交")
                finish()
            }
            // The failure text is read from the message bundle under the key msg.
            3 -> toast(this, "提交失败，" + extractCode(msg.data.getString("msg")))
            else -> {
            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        // Each query value is read inside tryOrNull, so a missing intent URI gives null to
        // extractCode instead of throwing.
        orderId = extractCode(tryOrNull {
            intent.data!!.getQueryParameter("orderId")
        })
        dispatchCost = extractCode(tryOrNull {
            formatYuan(intent.data!!.getQueryParameter("dispatchCost"))
        })
        totalCost = extractCode(tryOrNull {
            formatYuan(intent.data!!.getQueryParameter("totalCost"))
        })
        stockId = extractCode(tryOrNull {
            intent.data!!.getQueryParameter("stockId")
        })
        (getContentView() as TitleBackBtnCenterTvRightTvView).setCenterText("收费疑问").setRightText("消费明细")
            .setRightClickListener(View.OnClickListener {
                // Opens the cost detail page for the same order, with the orderId read above.
                openPage(this, "CostDetailActivity?orderId=$orderId")
            })
        extra_pay_tv_total_cost.text = totalCost
        extra_pay_tv_total_dispatch_cost.text = dispatchCost
        // Both unit labels switch together on UserSession.isEnableMangoBalance, the same flag that
        // picks the title string below.
        bc_tv.text = if (UserSession.isEnableMangoBalance()) "果币" else "元"
        bc_dd.text = if (UserSession.isEnableMangoBalance()) "果币" else "元"
        extra_pay_list.layoutManager = LinearLayoutManager(this)
        extra_pay_list.adapter = getExtraPayAdapter()
        extra_pay_btn_1.setOnClickListener {
            finish()
        }
        extra_pay_btn_2.setOnClickListener {
            // The loop keeps the last checked item, but selectItem leaves at most one item checked
            // unless two items share the same content.
            var str = ""
            for (item in ConfigRepository.getExtraPayList()) {
                if (item.check) {
                    str = item.content
                }
            }
            if (str.isEmpty()) {
                toast(this, "请选择提交缘由")
            } else {
                submitWorkOrder(str)
            }
        }
        // dispatchCost is passed as both format arguments 0 and 1, so any placeholder in the
        // chosen string shows the same amount.
        extra_pay_tv_title.text = MessageFormat.format(
            getString(if (!UserSession.isEnableMangoBalance()) R.string.extra_pay_title else R.string.extra_pay_title_gb),
            dispatchCost, dispatchCost
        )
        // The list stays in the loading state until message 0 or 1 arrives.
        showLoading()
        loadExtraPayList()
    }

    override fun onDestroy() {
        super.onDestroy()
        NetworkUtils.closeFields(ConfigRepository)
        // ConfigRepository is a shared object, so without this clear the fetched items and their
        // check flags would still be there the next time the screen opens.
        ConfigRepository.getExtraPayList().clear()
        // getWorkOrderService() creates the service if none exists, so closing always has a target.
        NetworkUtils.closeFields(getWorkOrderService())
        // Dropping the reference means a later getWorkOrderService call would build a fresh
        // service.
        workOrderService = null
    }

    private fun loadExtraPayList() {
        ConfigRepository.fetchCustomerSupport(object : Callback {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun onError(errorMessage: String, errorCode: Int) {
                sendMessage(1, errorMessage)
            }
        })
    }

    private fun submitWorkOrder(description: String) {
        showWaiting()
        val workOrderApi2 = getWorkOrderService()
        // SessionErrorHandler receives errors through handleError, not onError, unlike the
        // Callback used in loadExtraPayList.
        val callback: Callback = object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(2)
            }

            override fun handleError(errorMessage: String, code: Int) {
                sendMessage(3, errorMessage)
            }
        }
        // The work order links the chosen reason to the order and stock ids that initData parsed
        // from the launch URI.
        val bodyCreateWorkOrder = BodyCreateWorkOrder()
        bodyCreateWorkOrder.type = Constants.OP_WORK_ORDER_TYPE_MAP.调度费问题
        bodyCreateWorkOrder.order = orderId
        bodyCreateWorkOrder.stock = stockId
        bodyCreateWorkOrder.description = description
        val pics = ArrayList<String>()
        pics.add("https://app.example/gao_xioix/nv0ng.png")
        bodyCreateWorkOrder.photos = pics
        workOrderApi2.createWorkOrderByBody(callback, bodyCreateWorkOrder)
    }

    /**
     * Gives single selection by matching content: the tapped item becomes true and every other
     * item becomes false.
     */
    private fun selectItem(content: String) {
        for (item in ConfigRepository.getExtraPayList()) {
            item.check = item.content == content
        }
        getExtraPayAdapter().notifyDataSetChanged()
    }

    private fun getExtraPayAdapter(): ExtraPayAdapter {
        if (adapter == null) {
            adapter = ExtraPayAdapter(ConfigRepository.getExtraPayList(), R.layout.item_extra_pay_question)
        }
        return adapter!!
    }

    /**
     * Creates the service on first use and reuses it until onDestroy clears it.
     */
    private fun getWorkOrderService(): WorkOrderApi2 {
        if (workOrderService == null) {
            workOrderService = WorkOrderService()
        }
        return workOrderService!!
    }
}
