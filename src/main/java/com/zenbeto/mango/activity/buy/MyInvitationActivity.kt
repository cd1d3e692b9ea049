/*
 * Shows the signed-in user's invitation records in a pull-to-refresh list and reloads them each
 * time the screen resumes or the list is pulled. A load goes from refresh() into the repository
 * with a Callback, and the result comes back as handler messages. Message 0 puts the repository's
 * invitationList into the list, and message 1 shows the error reason as a toast. The repository is
 * created on first use and reused, so the list that is read after a fetch is the one that fetch
 * filled.
 */
package com.zenbeto.mango.activity.buy

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.ImageView
import android.widget.TextView
import com.zenbeto.mango.R
import com.pelmebex.app.formatYuan
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.ui.list.AutoListenerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.api.IncomeApi
import com.zenbeto.mango.service.network.bean.MyInvitationBean
import com.zenbeto.mango.service.network.impl.WalletRepository
import com.pelmebex.log.DateUtils
import kotlinx.android.synthetic.main.activity_my_invitation.*
import org.jetbrains.anko.backgroundResource

/**
  * @Description:我的邀请
  */

class MyInvitationActivity : WqUmengTouchActivity() {

    /**
     * Created lazily by getModel(), and kept so later reads of invitationList hit the same
     * repository that fetched it.
     */
    private var model: WalletRepository? = null

    /**
     * Creates the repository on the first call and returns the same instance afterwards, exposed
     * only through IncomeApi.
     */
    private fun getModel(): IncomeApi {
        if (model == null) {
            model = WalletRepository()
        }
        return model!!
    }

    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

    override fun createHandler(): Handler = ActivityHandler(this)

    /**
     * Message codes: 0 means the fetch finished, 1 means it failed and carries its reason under
     * the "msg" key.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                my_invitation_list.setData(getModel().invitationList)
            }
            1 -> {
                val msgStr = msg.data.getString("msg")
                toast(this, extractCode(msgStr))
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_my_invitation

    override fun initData(savedInstanceState: Bundle?) {
        (getContentView() as TitleBackBtnCenterTvView).setCenterText("我的邀请")
        initAutoList()
    }

    private fun initAutoList() {
        // Pulling the list calls refresh(), an empty result shows the no-records text and image,
        // and each row is filled by onBind.
        my_invitation_list.setAutoListener(object : AutoListenerAdapter() {
            override fun onRefresh() {
                super.onRefresh()
                refresh()
            }

            override fun onEmpty(empty: TextView, empty_img: ImageView) {
                super.onEmpty(empty, empty_img)
                empty.text = "抱歉，您还没有邀请记录！"
                empty_img.backgroundResource = R.drawable.icon_data_empty
            }

            override fun onBind(holder: RecyclerViewHolder, item: Any, position: Int) {
                val bean = item as MyInvitationBean
                // A missing user or auth object is replaced by a fresh instance from its
                // no-argument constructor, so the lines below need no null checks.
                val invitedUser = bean.invitedUser ?: MyInvitationBean.InvitedUser::class.java.newInstance()
                val auth = invitedUser.auth ?: MyInvitationBean.InvitedUser.Au::class.java.newInstance()
                // For an 11-character value such as 12345678901, indices 3 to 6 are replaced,
                // giving 123****8901; values shorter than 7 characters are shown unmasked.
                val tel = auth.tel
                // 隐藏手机号中间四位
                val hTel = if (tel.length >= 7) tel.replaceRange(3, 7, "****") else tel
                holder.setText(R.id.in_tel, hTel)
                        .setText(R.id.in_time, DateUtils.formatDate(bean.createdAt))
                        .setText(R.id.in_num, formatYuan(bean.income) + "元")
            }
        })
    }


    private fun refresh() {
        getModel().fetchInvitationList(object : Callback {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun onError(reason: String, errorCode: Int) {
                sendMessage(1, reason)
            }

        })
    }

    /**
     * Reloads on every resume, including the first display, so returning to the screen shows
     * current records.
     */
    override fun onResume() {
        super.onResume()
        refresh()
    }
}
