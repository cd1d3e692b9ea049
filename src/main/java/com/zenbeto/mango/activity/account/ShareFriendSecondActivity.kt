/*
 * Shows an invite-friends screen with a summary of invited users and coupon amounts, a list of
 * invited friends with their award steps, and a share button. On start it reads the jump type and
 * fills the views from the share info the service already holds. It then configures the share SDK,
 * wires the button and fetches share info with type 1. The fetch callback posts a message whose
 * what is that type, so onMessage redraws the views (1), toasts an error (2) or opens the share
 * dialog (3). One lazily created service and one adapter are shared by all of these paths.
 */
package com.zenbeto.mango.activity.account

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareConfig
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.zenbeto.mango.R
import com.pelmebex.app.formatYuan
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.wegdit.adapter.BaseRecyclerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.ShareApi
import com.zenbeto.mango.service.network.bean.ShareInfoBean
import com.zenbeto.mango.service.network.impl.InviteRepository
import com.zenbeto.mango.util.ShareDialog
import com.zenbeto.mango.util.StatsReporter
import kotlinx.android.synthetic.main.activity_share_friend_second.*

class ShareFriendSecondActivity : WqUmengTouchActivity() {

    // Set lazily by getShareService, and every read goes through that method, so one repository
    // instance holds the fetched share info.
    private var shareApi: ShareApi? = null
    private var friendAdapter: FriendListAdapter? = null
    // Filled from the intent in handleJumpType; it stays -1 when the extra is absent, and only
    // positive values are reported.
    private var jumpType = -1//判断哪里跳转的

    // Shared by every share dialog this screen opens; only failure and cancel give feedback, and a
    // successful share shows nothing.
    private val shareListener = object : UMShareListener {
        override fun onStart(share_media: SHARE_MEDIA) {}

        override fun onError(share_media: SHARE_MEDIA, throwable: Throwable) {
            Toast.makeText(this@ShareFriendSecondActivity, "分享失败", Toast.LENGTH_SHORT).show()
        }

        override fun onCancel(share_media: SHARE_MEDIA) {
            Toast.makeText(this@ShareFriendSecondActivity, "取消分享", Toast.LENGTH_SHORT).show()
        }

        override fun onResult(share_media: SHARE_MEDIA) {

        }
    }

    override fun createTitleView(): Any? {
        return TitleBackBtnCenterTvView(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_share_friend_second
    }

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    // Receives messages posted by loadFriendList, where what is the requested type on success or 2
    // on error; the waiting indicator is hidden first in every case.
    override fun onMessage(msg: Message) {
        hideWaiting()
        when (msg.what) {
            1 -> setupViews()
            2 -> {
                // The error reason travels in the message data under the key "msg" and passes
                // through extractCode before it is shown.
                Toast.makeText(this, extractCode(msg.data.getString("msg")), Toast.LENGTH_SHORT).show()
            }
            3 -> {
                // Type 3 is requested only when the cached share title was non-empty, so this
                // dialog opens after the share info has been fetched again.
                val shareDialog = ShareDialog(this,
                        getShareService().getShareInfo(), shareListener)
                shareDialog.showShareDialog()
            }
        }
    }

    // Views are filled once from the current share info here, then again when loadFriendList(1)
    // finishes and posts message 1.
    override fun initData(savedInstanceState: Bundle?) {
        handleJumpType()
        setupViews()
        initUmengConfig()
        setupInvestButton()
        loadFriendList(1)
    }

    private fun handleJumpType() {
        jumpType = intent.getIntExtra("jumpType", -1)
        if (jumpType > 0) {
            StatsReporter.reportInviteStatistics(jumpType)
        }
    }

    // Builds the share SDK config with no auth on user-info requests, the share edit page enabled,
    // and auth type 1 for Sina and Facebook, then applies it.
    private fun initUmengConfig() {
        UMShareAPI.get(this)
        val config = UMShareConfig()
        config.isNeedAuthOnGetUserInfo(false)
        config.isOpenShareEditActivity(true)
        config.setSinaAuthType(1)
        config.setFacebookAuthType(1)
        UMShareAPI.get(this).setShareConfig(config)
    }

    // Runs from initData and again on message 1; each call reassigns the layout manager and the
    // same lazily created adapter.
    private fun setupViews() {
        (contentView as TitleBackBtnCenterTvView).setCenterText("好友列表")

        tv_shareUsers.setText("${getShareService().getShareInfo().shareUsers}人")
        tv_couponAmount.setText("${getShareService().getShareInfo().couponAmount.toString().formatYuan()}元")
        tv_couponPredictAmount.setText("${getShareService().getShareInfo().couponPredictAmount.toString().formatYuan()}元")
        friend_list.setLayoutManager(LinearLayoutManager(this))
        friend_list.setAdapter(getFriendAdapter())
    }

    // With a non-empty title, the share info is fetched first and the dialog opens from message 3;
    // with an empty title, the dialog opens at once with the current info.
    private fun setupInvestButton() {
        invest_btn2.setOnClickListener {
                    if (getShareService().getShareInfo().title.isNotEmpty()) {
                        loadFriendList(3)
                    } else {
                        val shareDialog = ShareDialog(this,
                                getShareService().getShareInfo(), shareListener)
                        shareDialog.showShareDialog()
                    }
                }
    }

    // Built on the first call over the list from getFriendList2; later calls return the same
    // adapter, so setupViews never creates a new one.
    private fun getFriendAdapter(): FriendListAdapter {
        if (friendAdapter == null) {
            friendAdapter = FriendListAdapter(getShareService().getFriendList2(),
                    R.layout.item_friend_list)
        }
        return friendAdapter!!
    }

    // The type comes back as the message what when the fetch finishes. showWaiting here is paired
    // with hideWaiting in onMessage, which runs for both success and error.
    private fun loadFriendList(type: Int) {
        showWaiting()
        getShareService().fetchShareInfo(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(type)
            }

            override fun handleError(reason: String, errorCode: Int) {
                sendMessage(2, reason)
            }
        })
    }

    // Creates one InviteRepository on first use and returns it on every later call.
    private fun getShareService(): ShareApi {
        if (shareApi == null) {
            shareApi = InviteRepository()
        }
        return shareApi!!
    }

    // Binds one friend row with the avatar, the nickname, one inflated line per award entry, and a
    // reminder button that is hidden once every award is granted.
    private inner class FriendListAdapter(ds: List<ShareInfoBean.FriendList>, layout: Int)
        : BaseRecyclerAdapter<ShareInfoBean.FriendList>(ds, layout) {

        @SuppressLint("ResourceAsColor")
        override fun convert(holder: RecyclerViewHolder, item: ShareInfoBean.FriendList?, position: Int) {
            // a missing item is shown with a default instance
            val bean = item ?: ShareInfoBean.FriendList::class.java.newInstance()
            // The avatar loads from bean.avator, and avatar_default is shown until it arrives.
            val img = holder.findViewById<ImageView>(R.id.img_item_list_friend)
            Glide.with(this@ShareFriendSecondActivity)
                    .load(bean.avator)
                    .placeholder(R.drawable.avatar_default)
                    .into(img)
            holder.setText(R.id.item_friend_name, bean.nickname)

            val rl_share = holder.findViewById<LinearLayout>(R.id.rl_share)
            // Rows are recycled, so award lines left from a previously bound friend are removed
            // before new ones are added.
            rl_share.removeAllViews()
            // Counts the granted awards; the total decides whether the reminder button is shown.
            var count = 0
            for (i in 0 until bean.userAward.orEmptyList().size) {
                val inflater = layoutInflater
                val view: View = inflater.inflate(R.layout.item_friend_list_two, rl_share, false)
                val tv_shiming = view.findViewById<View>(R.id.tv_shiming) as TextView
                val tv_shiming_ok = view.findViewById<View>(R.id.tv_shiming_ok) as TextView

                // Granted awards get color_ffab0e and "已完成", and the others get color_999999 and
                // "未完成". discountType 2 uses the ride text and 3 the real-name text. Any other
                // type keeps the layout's default text but still adds a line and, if granted,
                // still counts.
                if (bean.userAward.orEmptyList().get(i).granted) {
                    //已经奖励
                    count++
                    tv_shiming.setTextColor(view.resources.getColor(R.color.color_ffab0e))
                    tv_shiming_ok.setTextColor(view.resources.getColor(R.color.color_ffab0e))
                    if (bean.userAward.orEmptyList().get(i).discountType == 2) {
                        tv_shiming.setText("好友完成一次骑行，奖励${bean.userAward.orEmptyList().get(i).couponAmount.toString().formatYuan()}元骑行券")
                        tv_shiming_ok.setText("已完成")
                    } else if (bean.userAward.orEmptyList().get(i).discountType == 3) {
                        tv_shiming.setText("好友完成实名认证，奖励${bean.userAward.orEmptyList().get(i).couponAmount.toString().formatYuan()}元骑行券")
                        tv_shiming_ok.setText("已完成")
                    }
                } else {
                    //未奖励
                    tv_shiming.setTextColor(view.resources.getColor(R.color.color_999999))
                    tv_shiming_ok.setTextColor(view.resources.getColor(R.color.color_999999))

                    if (bean.userAward.orEmptyList().get(i).discountType == 2) {
                        tv_shiming.setText("好友完成一次骑行，奖励${bean.userAward.orEmptyList().get(i).couponAmount.toString().formatYuan()}元骑行券")
                        tv_shiming_ok.setText("未完成")
                    } else if (bean.userAward.orEmptyList().get(i).discountType == 3) {
                        tv_shiming.setText("好友完成实名认证，奖励${bean.userAward.orEmptyList().get(i).couponAmount.toString().formatYuan()}元骑行券")
                        tv_shiming_ok.setText("未完成")
                    }
                }
                rl_share.addView(view)
            }

            val tv_tixing = holder.findViewById<TextView>(R.id.tv_tixing)
            // Uses the same title check as the main button, so a reminder either refetches and
            // shows the dialog, or shows it at once.
            tv_tixing.setOnClickListener {
                if (getShareService().getShareInfo().title.isNotEmpty()) {
                    loadFriendList(3)
                } else {
                    val shareDialog = ShareDialog(this@ShareFriendSecondActivity,
                            getShareService().getShareInfo(), shareListener)
                    shareDialog.showShareDialog()
                }
            }
            // For example, 3 awards with 2 granted gives count 2, which is not equal to 3, so the
            // reminder stays visible. No awards gives 0 equal to 0, so it is hidden.
            if (count == bean.userAward.orEmptyList().size) {
                //已经奖励
                tv_tixing.setViewVisible(false)
            } else {
                //未奖励
                tv_tixing.setViewVisible(true)
            }
        }
    }

    // Only calls super; nothing set up on this screen is released here.
    override fun onDestroy() {
        super.onDestroy()
    }
}
