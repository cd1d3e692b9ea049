/*
 * Lists the user's withdraw records in a list widget that drives refresh, the empty view and row
 * binding through an AutoListenerAdapter. Records load on every onResume and on each refresh. The
 * wallet repository fetches the list, and its callback posts 0 or 1 to the activity handler.
 * onMessage either hands the repository's withdrawList to the widget or toasts the error reason.
 * The repository is created on first use and kept for the activity's lifetime.
 */
package com.zenbeto.mango.activity.buy

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.ImageView
import android.widget.TextView
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.bean.getENUMStr
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.time.formatTrimmed
import com.zenbeto.mango.core.ui.list.AutoListenerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.api.IncomeApi
import com.zenbeto.mango.service.network.impl.WalletRepository
import com.zenbeto.mango.service.network.bean.BWithDrawBean
import com.pelmebex.log.DateUtils
import kotlinx.android.synthetic.main.activity_b_withdraw.*
import org.jetbrains.anko.backgroundResource

class BWithDrawActivity : WqUmengTouchActivity() {

    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

    override fun createHandler(): Handler = ActivityHandler<BWithDrawActivity>(this)

    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                // The list is read from the repository only after the fetch reports onFinish.
                b_withdraw_list.setData(getWithdrawService().withdrawList)
            }

            1 -> {
                // The error reason comes from the bundle key "msg" via extractCode; the list keeps
                // whatever data it last received.
                toast(this, "" + msg.data.getString("msg").extractCode())
            }
        }
    }

    override fun initData(bundle: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("")
        setupList()
    }

    private fun setupList() {
        // Only the listener is set here; no load starts until onResume or a refresh.
        b_withdraw_list.setAutoListener(object : AutoListenerAdapter(){
            override fun onRefresh() {
                super.onRefresh()
                loadRecords()
            }

            override fun onEmpty(empty: TextView, emptyImg: ImageView) {
                super.onEmpty(empty, emptyImg)
                // The empty state gets its own text and the generic empty-data icon.
                empty.text = "抱歉，您还没有提现记录！"
                emptyImg.backgroundResource = R.drawable.icon_data_empty
            }

            override fun onBind(holder: RecyclerViewHolder, item: Any, position: Int) {
                // Every item is cast to BWithDrawBean, so setData must only receive that type; any
                // other item throws ClassCastException.
                val bean = item as BWithDrawBean
                // createdAt goes through extractCode before DateUtils.formatDate, the amount uses
                // formatTrimmed, and the state is turned into display text by the
                // AllianceWithdrawRecordState lookup.
                holder.setText(R.id.item_withdraw_record_created_at, DateUtils.formatDate(bean.createdAt.extractCode()))
                        .setText(R.id.item_withdraw_record_amount, "${bean.amount.formatTrimmed()}" + "")
                        .setText(R.id.item_withdraw_record_created_state, Constants.AllianceWithdrawRecordState.getENUMStr(bean.state))
                        .setText(R.id.item_withdraw_record_channel, if (bean.channel == "") "" else "")
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Because initData does not fetch, this call is the first load on start, and later resumes
        // reload the list.
        loadRecords()
    }

    private fun loadRecords() {
        // Finishing posts code 0 and an error posts code 1 with only the reason string.
        getWithdrawService().fetchWithdrawList(object : Callback {

            override fun onFinish() {
                this@BWithDrawActivity.sendEmptyMessage(0)
            }

            override fun onError(reason: String, code: Int) {
                this@BWithDrawActivity.sendMessage(1, reason)
            }
        })
    }

    private var withdrawService: WalletRepository? = null

    /**
     * The field holds a WalletRepository, but callers see it only through the IncomeApi type.
     */
    private fun getWithdrawService(): IncomeApi {
        if (withdrawService == null) withdrawService = WalletRepository()
        return withdrawService!!
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_b_withdraw
    }

}
