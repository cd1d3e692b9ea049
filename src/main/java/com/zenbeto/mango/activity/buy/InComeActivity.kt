/*
 * Shows an income total and a list of income records for the user. Each resume and each
 * pull-to-refresh of the list calls fetchIncome on the repository. Its callback posts message 0 on
 * success, or 1 with the reason on error, to the activity handler. onMessage then either reads the
 * repository's stored income into the sum view and the list, or shows a toast. The list's row
 * binding and empty-state text are supplied once, through the listener set in initData.
 */
package com.zenbeto.mango.activity.buy

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.time.formatTrimmed
import com.zenbeto.mango.core.ui.list.AutoListenerAdapter
import com.zenbeto.mango.core.ui.list.AutoRecycleView
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.api.IncomeApi
import com.zenbeto.mango.service.network.bean.InComeBean
import com.zenbeto.mango.service.network.impl.WalletRepository

import com.pelmebex.log.DateUtils

import org.jetbrains.anko.backgroundResource

class InComeActivity : WqUmengTouchActivity() {

    /**
     * Created on first use. LazyThreadSafetyMode.NONE does no locking, so this relies on the first
     * read coming from a single thread.
     */
    private val incomeService: IncomeApi by lazy(LazyThreadSafetyMode.NONE) { WalletRepository() }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvView(this)
    }

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    /**
     * Message 0 means the fetch finished and the repository holds fresh data. Message 1 carries
     * the error text under the "msg" key of its data bundle, which goes through extractCode before
     * being toasted. Other codes are ignored.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> showIncome()
            1 -> {
                val messageStr = msg.data.getString("msg")
                val error = messageStr.extractCode()
                toast(error)
            }
            else -> {
            }
        }
    }


    /**
     * Reads the result from the repository instead of from a callback argument, so it must only
     * run after fetchIncome has finished, which message 0 signals.
     */
    private fun showIncome() {
        val incomeBean = incomeService.income
        val incomeList = incomeBean.joinBikeIncomes

        // Clearing first keeps a repeated refresh from appending a second amount after the first.
        findViewById<ShapeView>(R.id.income_sum).clearText()
        val incomeSumShapeView = findViewById<ShapeView>(R.id.income_sum)

        // The amount is built from three spans: the currency sign and the unit at size 18 around
        // the figure at size 34, all in the same colour.
        incomeSumShapeView.appendText("￥", R.color.color_212121, 18)
        incomeSumShapeView.appendText(formatTrimmed(incomeBean.totalIncome).toString(), R.color.color_212121, 34)
        incomeSumShapeView.appendText("元", R.color.color_212121, 18)

        // A null list becomes an empty one, so the list always receives a non-null data set.
        findViewById<AutoRecycleView>(R.id.income_list).setData(incomeList.orEmptyList())

    }

    override fun initData(savedInstanceState: Bundle?) {
        (this@InComeActivity.contentView as TitleBackBtnCenterTvView).setCenterText("收益记录")


        // Data loading happens in onResume, not here; this step only wires the list.
        bindListListener()

    }


    private fun bindListListener() {
        val incomeRecycleView = findViewById<AutoRecycleView>(R.id.income_list)

        incomeRecycleView.setAutoListener(object : AutoListenerAdapter() {
            override fun onRefresh() {
                super.onRefresh()


                // A pull-to-refresh refetches through the same path as onResume, so the result
                // again arrives as message 0 or 1.
                loadIncome()
            }

            override fun onBind(holder: RecyclerViewHolder, item: Any, position: Int) {

                // Items come from joinBikeIncomes, so an element of any other type would throw
                // ClassCastException here.
                val incomeBean = item as InComeBean.JoinBikeIncomes

                // The row reuses ids named for withdraw records. The state label is fixed to 收益,
                // and the channel view is set to GONE so it takes no space.
                holder
                        .setText(R.id.item_withdraw_record_created_state, "收益")
                        .setText(R.id.item_withdraw_record_created_at, DateUtils.formatDate(incomeBean.createdAt.extractCode()))
                        .setText(R.id.item_withdraw_record_amount, formatTrimmed(incomeBean.income) + " 元")
                        .setVisibility(R.id.item_withdraw_record_channel, View.GONE)
            }

            @SuppressLint("SetTextI18n")
            override fun onEmpty(empty: TextView, empty_img: ImageView) {
                super.onEmpty(empty, empty_img)

                // Puts this screen's message and icon into the empty view after the default
                // handling has run.
                empty.text = "抱歉，您还没有收益记录！"
                empty_img.backgroundResource = R.drawable.icon_data_empty
            }


        })

    }


    override fun onResume() {
        super.onResume()

        loadIncome()
    }

    private fun loadIncome() {

        incomeService.fetchIncome(object : Callback {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun onError(reason: String, code: Int) {
                sendMessage(1, reason)
            }
        })
    }


    override fun getLayoutId(): Int = R.layout.activity_income

}
