/*
 * Invite-friends share screen. On start it reads and reports an optional "jumpType", binds the
 * views from the current share info, and prepares the UMeng share API and a share config. It then
 * wires the click listeners and fetches the share info, which rebinds the views when it arrives. A
 * lazily created InviteRepository holds the share info that bindView, the rule link and every
 * ShareDialog read. Each fetch delivers its result as a handler message whose what is the type
 * passed to loadShareInfo: 1 rebinds and 3 opens the WeChat share, while 2 carries an error.
 */
package com.zenbeto.mango.activity.account

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.bumptech.glide.Glide
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareConfig
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.zenbeto.mango.R
import com.pelmebex.app.formatYuan
import com.pelmebex.app.openWebPage
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.shapeview.ShapeRelativeLayout
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.api.ShareApi
import com.zenbeto.mango.service.network.impl.InviteRepository
import com.zenbeto.mango.util.ShareDialog
import com.zenbeto.mango.util.StatsReporter
import org.jetbrains.anko.startActivity

/**
 * 分享
 */
class ShareFriendActivity : WqUmengTouchActivity() {
    /**
     * -1 means no channel was passed, and only positive values are reported.
     */
    private var jumpType = -1

    override fun getLayoutId(): Int = R.layout.activity_share_friend

    override fun createTitleView(): Any? = TitleBackBtnCenterTvRightTvView(this)

    override fun createHandler(): Handler = ActivityHandler(this)

    private var shareService : ShareApi? = null

    /**
     * Same lazy pattern as the other services. onDestroy nulls the field after closing it.
     */
    private fun getShareService() : ShareApi {
        if(shareService == null) shareService = InviteRepository()
        return shareService!!
    }

    /**
     * Runs for every message, so the waiting indicator shown by loadShareInfo is closed on success
     * and on error alike.
     */
    override fun onMessage(msg: Message) {
        hideWaiting()
        when(msg.what){
            // A second binding, because initData already bound the views with whatever the
            // repository held before the fetch.
            1 -> bindView()
            2 -> { Toast.makeText(this, msg.data.getString("msg").extractCode(), Toast.LENGTH_SHORT).show() }
            3 -> {
                // Reached only through the share button when it first refetches with type 3, so
                // the dialog uses the freshly loaded info.
                ShareDialog(this, getShareService().getShareInfo(), shareListener).shareToWeChat()
            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        readJumpType()
        // Runs before the fetch, so the views first show the repository's initial share info.
        bindView()
        initUmeng()
        bindListeners()
        loadShareInfo(1)
    }

    /**
     * 跳转参数
     */
    private fun readJumpType(){
        jumpType = intent.getIntExtra("jumpType", -1)
        if(jumpType > 0){
           StatsReporter.reportChannel(jumpType)
        }
    }

    /**
     * 视图相关
     */
    private fun bindView(){
        (getContentView() as TitleBackBtnCenterTvRightTvView).setRightText("")
                .setLeftText("").setRightClickListener(View.OnClickListener {
                    openWebPage("", getShareService().getShareInfo().activityRule)
                })

        // A view's height is 0 until the first layout pass, so this sizing has a visible effect
        // only on later calls, such as the rebind after the fetch.
        val h = findViewById<View>(R.id.ll_parent).height
        val content_image = findViewById(R.id.img_content) as ImageView
        val params = content_image.layoutParams as LinearLayout.LayoutParams

        // The image takes 70% of the parent height as its width and 90% as its height; for
        // example, h = 1000 gives 700 x 900.
        params.width = (h * 0.7).toInt()
        params.height = (h * 0.9).toInt()
        content_image.layoutParams = params

        Glide.with(this).load(getShareService().getShareInfo().src).into(findViewById(R.id.img_content) as ImageView)
        Glide.with(this).load(getShareService().getShareInfo().bgSrc).placeholder(R.drawable.bg_share).centerCrop().into(findViewById(R.id.bg_share) as ImageView)
        (findViewById(R.id.tv_invite1) as ShapeView).clearText()
        (findViewById(R.id.tv_invite1) as ShapeView).apply {
                appendText("",R.color.font_gray_66,12)
                // The appended pieces alternate gray size-12 labels with highlighted size-14
                // values. formatYuan receives each amount as a string.
                appendText(getShareService().getShareInfo().shareUsers.toString()+"",R.color.color_fd4d00,14)
                appendText("",R.color.font_gray_66,12)
                appendText(formatYuan(getShareService().getShareInfo().couponAmount.toString())+"",R.color.color_fd4d00,14)
                appendText("",R.color.font_gray_66,12)
        }

        (findViewById(R.id.tv_invite2) as ShapeView).clearText()
        (findViewById(R.id.tv_invite2) as ShapeView).apply {
                appendText("", R.color.font_gray_66, 12)
                // The predicted coupon amount goes through the same string-to-formatYuan path as
                // couponAmount above.
                appendText(formatYuan(getShareService().getShareInfo().couponPredictAmount.toString())+"", R.color.color_fd4d00, 14)
                appendText("骑行券正在路上", R.color.font_gray_66, 12)
        }
    }

    /**
     * 友盟初始化
     */
    private fun initUmeng(){
        UMShareAPI.get(this)
        val config = UMShareConfig()
        config.isNeedAuthOnGetUserInfo(false)
        config.isOpenShareEditActivity(true)
        config.setSinaAuthType(UMShareConfig.AUTH_TYPE_SSO)
        config.setFacebookAuthType(UMShareConfig.AUTH_TYPE_SSO)
    }

    /**
     * 获取分享信息
     */
    private fun loadShareInfo(type: Int){
        // The type argument becomes the success message's what, which picks the action in
        // onMessage.
        showWaiting()
        getShareService().fetchShareInfo(object : Callback{
            override fun onError(reason: String, statusCode: Int) {
                sendMessage(2, reason)
            }

            override fun onFinish() {
                sendEmptyMessage(type)
            }
        })
    }
    /**
     * Passed to every ShareDialog. Only error and cancel react, each with a toast, while start and
     * result do nothing.
     */
    private val shareListener = object : UMShareListener {
        /**
         * @descrption 分享开始的回调
         * @param share_media 平台类型
         */
        override fun onStart(share_media: SHARE_MEDIA) {

        }

        /**
         * @descrption 分享成功的回调
         * @param platform 平台类型
         */
        override fun onResult(platform: SHARE_MEDIA) {
        }

        /**
         * @descrption 分享失败的回调
         * @param platform 平台类型
         * @param t 错误原因
         */
        override fun onError(platform: SHARE_MEDIA, t: Throwable) {
            Toast.makeText(this@ShareFriendActivity, "", Toast.LENGTH_SHORT).show()
        }

        /**
         * @descrption 分享取消的回调
         * @param platform 平台类型
         */
        override fun onCancel(platform: SHARE_MEDIA) {
            Toast.makeText(this@ShareFriendActivity, "", Toast.LENGTH_SHORT).show()
        }
    }

    private fun bindListeners() {
        (findViewById(R.id.invest_btn) as ShapeView).setOnClickListener { _ ->
            if(getShareService().getShareInfo().title.isNotEmpty()) {
                loadShareInfo(3)
            }else{
                ShareDialog(this, getShareService().getShareInfo(), shareListener).shareToWeChat()
            }
        }

        (findViewById(R.id.rl) as ShapeRelativeLayout).setOnClickListener {
            // Opens the second share screen without any extras.
            startActivity<ShareFriendSecondActivity>()
        }
    }

    override fun onDestroy() {
        // If no repository exists yet, getShareService creates one here just to close it. The
        // reference is then dropped before super.onDestroy.
        NetworkUtils.closeFields(getShareService())
        shareService = null
        super.onDestroy()
    }
}
