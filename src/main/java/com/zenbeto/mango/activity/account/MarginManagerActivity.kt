/*
 * Lists the user's deposit (margin) records in a grid and lets the user redeem one that is
 * refundable after confirming. initData calls loadData(0), which fetches margins through a lazily
 * created repository. When the fetch finishes, the result code is posted as a message, and
 * onMessage acts on it: 0 binds the adapter and picks the empty or data layout, 2 reloads after a
 * redemption, and 3 refreshes the bound grid. Errors post message 1, which shows a toast. The
 * repository and adapter are each created once and shared, and the adapter reads the repository's
 * margin list on every call.
 */
package com.zenbeto.mango.activity.account

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.zenbeto.mango.R
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.time.formatTrimmed
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.scrollgridview.ScrollGridView
import com.zenbeto.mango.core.wegdit.shapeview.ShapeRelativeLayout
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.impl.WalletRepository2
import com.zenbeto.mango.util.DialogUtils

class MarginManagerActivity : WqUmengTouchActivity() {

    /**
     * Created on first access through cardModel and then reused, so the adapter, reloads and
     * redemptions all work on the same margin list.
     */
    private var cachedCardModel: WalletRepository2? = null
    /**
     * Built once through adapter; reusing the instance lets message 3 refresh the grid that
     * message 0 already bound.
     */
    private var cachedAdapter: MarginListAdapter? = null

    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

    override fun createHandler(): Handler = ActivityHandler(this)

    override fun getLayoutId(): Int = R.layout.activity_margin_manager

    override fun initData(savedInstanceState: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("保证金管理")
        // Code 0 makes the finished fetch post message 0, which binds the adapter and sets up the
        // layout for the first time.
        loadData(0)
    }

    /**
     * Redemption chain, for example: redeem finishes and posts 2, then loadData(3) runs, its fetch
     * finishes and posts 3, then notifyDataSetChanged redraws the rows.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            2 -> loadData(3)
            3 -> adapter.notifyDataSetChanged()
            0 -> {
                findViewById<ScrollGridView>(R.id.gv).adapter = adapter
                // Exactly one of the two layouts is shown: ll_empty when the list is empty,
                // ll_data otherwise.
                findViewById<LinearLayout>(R.id.ll_empty).setViewVisible(cardModel.getMargins().isEmpty())
                findViewById<LinearLayout>(R.id.ll_data).setViewVisible(!cardModel.getMargins().isEmpty())
            }
            1 -> {
                // The text is read from the "msg" key of the message data and passed through
                // extractCode before it is displayed.
                val text = extractCode(msg.data.getString("msg"))
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * resultCode is the message code posted on finish, so the same fetch serves both the first
     * bind (0) and the refresh after redemption (3).
     */
    private fun loadData(resultCode:Int){
        showWaiting()
        cardModel.fetchMargins(object :SessionErrorHandler(){
            override fun handleError(reason: String,code:Int) {
                sendMessage(1,reason)
            }
            override fun onFinish() {
                sendEmptyMessage(resultCode)
            }
        })
    }

    private val cardModel: WalletRepository2
        get() = cachedCardModel ?: WalletRepository2().also { cachedCardModel = it }

    private val adapter: MarginListAdapter
        get() {
            return cachedAdapter ?: MarginListAdapter().also { cachedAdapter = it }
        }

    /**
     * Inner class, so it reads the activity's cardModel; getCount, getItem and getView all query
     * getMargins on each call, so reloaded data appears after notifyDataSetChanged.
     */
    private inner class MarginListAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return cardModel.getMargins().size
        }

        override fun getItem(position: Int): Any {
            return cardModel.getMargins()[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, view_: View?, parent: ViewGroup?): View {
            val bean = cardModel.getMargins()[position]
            // Inflates a fresh row on every call and ignores view_, so no recycled row state
            // carries over.
            val view = LayoutInflater.from(this@MarginManagerActivity).inflate(R.layout.item_margin_lv,null)
            val title = view.findViewById<TextView>(R.id.day)
            val state1 = view.findViewById<ShapeRelativeLayout>(R.id.state1)
            val money22 = view.findViewById<ShapeView>(R.id.money2)
            val state2 = view.findViewById<ShapeView>(R.id.state)

            // The row container and the status badge run the same flow; only state 1 (refundable)
            // opens the confirmation dialog, and taps in any other state do nothing.
            state1.setDebouncedClickListener {
                if (bean.state.toInt()==1){
                    DialogUtils.showConfirmDialog(this@MarginManagerActivity, {
                        showWaiting()
                        cardModel.redeemTicket(object :SessionErrorHandler(){
                            override fun handleError(reason: String,code:Int) {
                                sendMessage(1,reason)
                            }
                            override fun onFinish() {
                                // Posting 2 triggers a reload, so the row can show its new state.
                                sendEmptyMessage(2)
                            }
                        },bean.ticket)
                    }, "确认退回保证金吗？")
                }
            }

            state2.setDebouncedClickListener {
                if (bean.state.toInt()==1){
                    DialogUtils.showConfirmDialog(this@MarginManagerActivity, {
                        showWaiting()
                        cardModel.redeemTicket(object :SessionErrorHandler(){
                            override fun handleError(reason: String,code:Int) {
                                sendMessage(1,reason)
                            }
                            override fun onFinish() {
                                sendEmptyMessage(2)
                            }
                        },bean.ticket)
                    }, "确认退回保证金吗？")
                }
            }
            // Clears any text the layout gave the view, then appends the amount at size 20 and the
            // unit at size 15.
            money22.clearText()
            money22.appendText("${bean.ensurePrice.formatTrimmed()}", R.color.textcolor,20)
            money22.appendText("元",R.color.textcolor,15)
            // State 0 builds the title from deadline; states 1 to 3 use validDuration. Only state
            // 1, the one clickable state, gets the right-hand next drawable. Any other state keeps
            // the layout's default text.
            when (bean.state.toInt()) {
                //0 已交纳
                0 -> {
                    title.text = "${bean.deadline}天后可退保证金"
                    state2.text = "已交纳"
                    state2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
                //1 可退款
                1 -> {
                    title.text = "${bean.validDuration}天畅行卡保证金"
                    state2.text = "可退款"
                    state2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.next, 0)
                }
                //2 已冻结
                2 -> {
                    title.text = "${bean.validDuration}天畅行卡保证金"
                    state2.text = "冻结中"
                    state2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
                //3 退款中
                3 -> {
                    state2.text = "退款中"
                    state2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    title.text = "${bean.validDuration}天畅行卡保证金"
                }

            }
            return view
        }
    }
}
