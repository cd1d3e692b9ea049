/*
 * Lists the user's orders and lets a user open the two agreement pages for a row or apply for a
 * buy-back. Loads start from onResume and pull-to-refresh and go through loadOrdereds into the
 * lazily created repository. Their Callback results come back as handler messages, which either
 * fill the list from joinBikeList or show a toast. A buy-back starts at the row's apply button,
 * passes a confirmation dialog and calls requestReoccur. On success it reloads the list with the
 * waiting indicator. Each row's contract area starts collapsed at bind and is toggled by its own
 * header.
 */
package com.zenbeto.mango.activity.buy

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelmebex.log.DateUtils
import com.zenbeto.mango.R
import com.pelmebex.app.openWebPage
import com.pelmebex.app.AppConstants
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.bean.getENUMStr
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.time.formatTrimmed
import com.zenbeto.mango.core.ui.list.AutoListenerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.api.IncomeApi
import com.zenbeto.mango.service.network.bean.JoinBikeBean
import com.zenbeto.mango.service.network.impl.WalletRepository
import com.zenbeto.mango.util.DialogUtils
import kotlinx.android.synthetic.main.activity_ordered.*
import org.jetbrains.anko.backgroundResource

/**
  * @Description:我的订购
  */

class OrderedActivity : WqUmengTouchActivity() {

    /**
     * Created on first getModel() call and reused, so joinBikeList read in onMessage comes from
     * the repository that fetched it.
     */
    private var model: WalletRepository? = null

    /**
     * Held on the activity rather than per row, so every row's contract toggle flips this one
     * value. Each toggle reads its own row's contract area visibility.
     */
    private var expanded = true //true表示合同区域当前收起，点击后展开

    private fun getModel(): IncomeApi {
        if (model == null) {
            model = WalletRepository()
        }
        return model!!
    }

    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

    override fun createHandler(): Handler = ActivityHandler(this)

    /**
     * Codes 0 and 1 are the list fetch's success and failure, and 2 and 3 are the buy-back
     * request's. Both failure codes read the reason from the "msg" key.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                ordered_list.setData(getModel().joinBikeList)
            }
            1 -> {
                val msgStr = msg.data.getString("msg")
                toast(this, extractCode(msgStr))
            }
            2 -> {
                toast(this, "回购成功")
                // Reloads with state 0 so the waiting indicator shows while the updated rows are
                // fetched.
                loadOrdereds(0)
            }
            3 -> {
                val msgStr = msg.data.getString("msg")
                toast(this, extractCode(msgStr))
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_ordered

    override fun initData(savedInstanceState: Bundle?) {
        (getContentView() as TitleBackBtnCenterTvView).setCenterText("我的订购")
        initAutoList()
    }

    /**
     * Only state 0 shows the waiting indicator. The pull-to-refresh path passes 5, since the
     * list's own refresh UI is already showing.
     */
    private fun loadOrdereds(state: Int) {
        if (state == 0) {
            showWaiting()
        }
        getModel().fetchJoinBikeList(object : Callback {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun onError(reason: String, errorCode: Int) {
                sendMessage(1, reason)
            }

        })
    }

    /**
     * Sends the row's rcJoinBikeId as the buy-back request, and answers with message 2 on success
     * or 3 with the reason on failure.
     */
    private fun requestReoccur(id: String) {//回购申请
        getModel().requestIncome(object : Callback {
            override fun onFinish() {
                sendEmptyMessage(2)
            }

            override fun onError(reason: String, errorCode: Int) {
                sendMessage(3, reason)
            }

        }, id)
    }

    private fun initAutoList() {
        ordered_list.setAutoListener(object : AutoListenerAdapter() {
            override fun onRefresh() {
                super.onRefresh()
                loadOrdereds(5)
            }

            override fun onEmpty(empty: TextView, empty_img: ImageView) {
                super.onEmpty(empty, empty_img)
                empty.text = "抱歉，您还没有订购记录！"
                empty_img.backgroundResource = R.drawable.icon_data_empty
            }

            // The date text runs createdAt through extractCode before formatting, and the state
            // label comes from AllianceBikeRecordState for bean.state. The apply area shows only
            // when state is 1; for example, state 2 hides it.
            override fun onBind(holder: RecyclerViewHolder, item: Any, position: Int) {
                val bean = item as JoinBikeBean
                holder.setText(R.id.item_ordered_num, "${bean.stockNumber}辆")
                        .setText(R.id.item_ordered_amount, "${formatTrimmed(bean.amount)} 元")
                        .setText(R.id.item_ordered_created_at, DateUtils.formatDate(extractCode(bean.createdAt)))
                        .setText(R.id.item_ordered_state, Constants.AllianceBikeRecordState.getENUMStr(bean.state))
                        .setVisibility(R.id.ordered_apply_lin, if (bean.state == 1) View.VISIBLE else View.GONE)
                        .setText(R.id.item_ordered_ht, "我的合同")
                        .setVisibility(R.id.item_ordered_contract_xy, View.GONE)
                // The arrow and contract area are reset on every bind, so a holder bound again
                // starts collapsed whatever its earlier toggle did.
                holder.findViewById<ImageView>(R.id.iv_item_ordered_contract).setImageResource(R.drawable.next_black)
                holder.findViewById<View>(R.id.item_ordered_contract).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The branch follows this row's contract area: anything other than VISIBLE
                        // (GONE or INVISIBLE) expands it, otherwise it collapses.
                        if (holder.findViewById<View>(R.id.item_ordered_contract_xy).visibility != View.VISIBLE) {//收起状态，展开合同列表
                            val ivItemIncome = holder.findViewById<ImageView>(R.id.iv_item_ordered_contract)
                            ivItemIncome.setImageResource(R.drawable.next_black_down)
                            val linItemIncome = holder.findViewById<View>(R.id.item_ordered_contract_xy)
                            linItemIncome.setViewVisible(true)
                            // The agreement titles are written only when expanding, so the hidden
                            // area is not filled at bind time.
                            holder.setText(R.id.item_ordered_contract1, "《蓝鲸出行购车协议》")
                                    .setText(R.id.item_ordered_contract2, "《蓝鲸出行租车协议》")
                            expanded = false
                        } else {
                            val ivItemIncome = holder.findViewById<ImageView>(R.id.iv_item_ordered_contract)
                            ivItemIncome.setImageResource(R.drawable.next_black)
                            val linItemIncome = holder.findViewById<View>(R.id.item_ordered_contract_xy)
                            linItemIncome.setViewVisible(false)
                            expanded = true
                        }
                    }
                })
                holder.findViewById<TextView>(R.id.item_ordered_contract1).setOnClickListener {
                    // The query is built by concatenation: userId from UserSession.accountId, this
                    // row's rcJoinBikeId, and type=buy. The rental link below differs only in
                    // type=rent and its title.
                    openWebPage(this@OrderedActivity, "蓝鲸出行购车协议书", AppConstants.joinBikeAgreementUrl + "?userId=" + UserSession.accountId
                            + "&rcJoinBikeId=" + bean.rcJoinBikeId + "&type=buy", AppConstants.fromInvestFriendSource)
                }
                holder.findViewById<TextView>(R.id.item_ordered_contract2).setOnClickListener {
                    openWebPage(this@OrderedActivity, "蓝鲸出行租车协议书", AppConstants.joinBikeAgreementUrl + "?userId=" + UserSession.accountId
                            + "&rcJoinBikeId=" + bean.rcJoinBikeId + "&type=rent", AppConstants.fromInvestFriendSource)
                }
                holder.findViewById<TextView>(R.id.ordered_apply).setOnClickListener {
                    // The buy-back request runs only from the dialog's confirm callback, capturing
                    // this row's rcJoinBikeId.
                    DialogUtils.showApplyTerminate(this@OrderedActivity) {
                        requestReoccur(bean.rcJoinBikeId)
                    }
                }
            }
        })
    }

    /**
     * Loads with state 0 on every resume, so the first display and each return show the waiting
     * indicator during the fetch.
     */
    override fun onResume() {
        super.onResume()
        loadOrdereds(0)
    }
}
