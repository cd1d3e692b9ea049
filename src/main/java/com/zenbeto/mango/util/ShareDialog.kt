/*
 * Shows a full-screen share sheet for one ShareInfoBean. It sends the bean's link as a web card to
 * a chosen social platform, or shows the bean's QR code image. The constructor builds the web card
 * once from the decoded link, title, description and thumbnail. showShareDialog creates the dialog
 * and wires every button to one click listener, which runs the chosen share, reports the channel
 * to StatsReporter and then dismisses the sheet. Dismissing clears both the dialog and the
 * activity reference, so each share method runs inside the click handler before dismissal.
 */
package com.zenbeto.mango.util

import android.app.Activity
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.service.network.bean.ShareInfoBean
import java.net.URLDecoder

/**
 * 分享对话框
 */
class ShareDialog(
    activity: Activity,
    private val shareInfo: ShareInfoBean,
    private val shareListener: UMShareListener) {

    /**
     * Nullable so that dismissal can drop the reference to the activity.
     */
    private var activity: Activity? = activity

    /**
     * 分享缩略图
     */
    private val thumbImage = UMImage(activity, shareInfo.image)

    /**
     * web媒体内容
     */
    private val webMedia = UMWeb(URLDecoder.decode(shareInfo.link))

    /**
     * call: 分享对话框
     */
    private var dialog: AlertDialog? = null

    /**
     * 取消的区域
     */
    private var cancelArea: RelativeLayout? = null

    init {
        webMedia.title = shareInfo.title//标题
        webMedia.setThumb(thumbImage)  //缩略图
        webMedia.description = shareInfo.content//描述
    }


    fun showShareDialog() {
        // Must be called before any dismissal, because dismissal clears activity and the !! here
        // would then throw.
        dialog = AlertDialog.Builder(activity!!, R.style.ShareDialogAnim).create()
        // Shown first so that the alert's own layout is installed before setContentView replaces
        // it with the share layout.
        dialog?.show()
        val window = dialog?.window
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setWindowAnimations(R.style.popwin_anim_style)
        window?.setContentView(R.layout.dialog_share_item)
        // Not cancelable, so back presses and outside touches do not close it; only the buttons
        // and the cancel area do.
        dialog?.setCancelable(false)
        val shareQC = window?.findViewById<TextView>(R.id.share_qc)
        val shareQQ = window?.findViewById<TextView>(R.id.share_qq)
        val shareWx = window?.findViewById<TextView>(R.id.share_wx)
        val sharePyq = window?.findViewById<TextView>(R.id.share_pyq)
        val shareQz = window?.findViewById<TextView>(R.id.share_qz)
        cancelArea = window?.findViewById<RelativeLayout>(R.id.cancel_area)

        shareQC?.setOnClickListener(clickListener)
        shareQQ?.setOnClickListener(clickListener)
        shareWx?.setOnClickListener(clickListener)
        sharePyq?.setOnClickListener(clickListener)
        shareQz?.setOnClickListener(clickListener)
        cancelArea?.setOnClickListener(clickListener)
    }

    /**
     * Acts only on a dialog that is showing, and then clears both fields so the activity is no
     * longer held.
     */
    private fun dismissShareDialog() {
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
            dialog = null
            activity = null
        }
    }

    /**
     * 关闭对话框
     */
    fun dismissIfShowing(fromCancelArea: Boolean) {
        // Any exception thrown while dismissing is printed and swallowed rather than passed to the
        // caller.
        try {
            if (null != dialog) {
                if (dialog!!.isShowing) {
                    dismissShareDialog()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * One listener serves all six views and tells them apart by view id.
     */
    private val clickListener = object : View.OnClickListener {
        /**
         * 是取消点击
         */
        var cancelClicked = false

        override fun onClick(v: View) {
            when (v.id) {
                R.id.share_wx                                      // 微信
                -> shareToWeChat()
                R.id.share_pyq                                      // 朋友圈
                -> shareToWeChatCircle()
                R.id.share_qq                                      // qq
                -> shareToQq()
                R.id.share_qz                                      // 空间
                -> shareToQzone()
                R.id.share_qc                                      // 二维码
                -> shareQrCode()
                R.id.cancel_area
                -> {
                    cancelClicked = true
                }
            }
            // Runs after every click, so a share starts while activity is still set, and the sheet
            // then closes whichever view was tapped.
            dismissIfShowing(cancelClicked)
        }
    }

    /**
     * call: 分享到微信好友
     */
    fun shareToWeChat() {
        // The shareListener passed to the constructor receives the platform's result callbacks.
        ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN)
            .setCallback(shareListener)
            .withMedia(webMedia)
            .share()
        StatsReporter.reportChannel(Constants.AD_SHARE_TYPE_ENUMS.微信)
    }


    /**
     * call: 分享到微信朋友圈
     */
    fun shareToWeChatCircle() {
        ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
            .setCallback(shareListener)
            .withMedia(webMedia)
            .share()
        StatsReporter.reportChannel(Constants.AD_SHARE_TYPE_ENUMS.朋友圈)
    }

    /**
     * call: 分享到QQ好友
     */
    private fun shareToQq() {
        ShareAction(activity).setPlatform(SHARE_MEDIA.QQ)
            .setCallback(shareListener)
            .withMedia(webMedia)
            .share()
        StatsReporter.reportChannel(Constants.AD_SHARE_TYPE_ENUMS.QQ)
    }


    /**
     * call: 分享到QQ空间
     */
    private fun shareToQzone() {
        ShareAction(activity).setPlatform(SHARE_MEDIA.QZONE)
            .setCallback(shareListener)
            .withMedia(webMedia)
            .share()
        StatsReporter.reportChannel(Constants.AD_SHARE_TYPE_ENUMS.QZone)
    }

    /**
     * call: 分享二维码
     */
    fun shareQrCode() {
        val shareImgUrl = shareInfo.shareQRCode
        // The QR image is shown in its own dialog through DialogUtils rather than sent through a
        // share platform.
        DialogUtils.showShareImageDialog(shareImgUrl, activity!!)
        StatsReporter.reportChannel(Constants.AD_SHARE_TYPE_ENUMS.QrCode)
    }
}
