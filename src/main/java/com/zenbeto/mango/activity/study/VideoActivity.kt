/*
 * Plays one study video whose source, cover, title, size and watched state arrive as query
 * parameters of the launching intent's data, and reports the video as watched when playback
 * completes. initContent reads the parameters, fills the info views and wires the shared
 * VideoPlayerManager to video_view. The play button hides the cover and starts playback, and the
 * player's stop callback brings the cover back. On completion, reportWatched sends a report
 * through WatchVideoApi, and its callback answers with handler message 0 or 1. onMessage then
 * marks the page studied and posts needRequestVideoDataKey to DingRegistry, or toasts the failure.
 */
package com.zenbeto.mango.activity.study

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import com.pelmebex.video.VideoPlayerManager
import com.zenbeto.mango.R
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.api.WatchVideoApi
import com.zenbeto.mango.service.network.body.BodyWatchVideo
import com.zenbeto.mango.service.network.impl.WatchVideoReporter
import com.zenbeto.mango.util.ImageLoader
import kotlinx.android.synthetic.main.activity_video.*

/**
 * 学习视频：路由 VideoActivity?src&image&id&name&isWatched&size（学习中心列表传入），
 * 看完后上报学习记录，学习中心据此刷新“已学习”
 */
class VideoActivity : CompatHomeKeyActivity() {

    // Route values. Each stays empty when the intent has no data or the parameter is missing, so
    // the views then show blank text.
    private var src = ""
    private var image = ""
    private var videoId = ""
    private var name = ""
    private var size = ""
    // True only when the isWatched parameter is exactly the string true; any other value, or no
    // value, gives false. It is set to true after a successful report, so the report goes out
    // once.
    private var isWatched = false

    // Created on the first report by getWatchService and closed in onDestroy.
    private var watchService: WatchVideoApi? = null

    override fun getLayoutId(): Int = R.layout.activity_video

    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

    override fun createHandler(): Handler = ActivityHandler(this)

    // 0: 学习记录已提交, 1: 提交失败
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                isWatched = true
                showStudied()
                DingRegistry.putMsg(AppConfig.needRequestVideoDataKey)
                toast("已完成学习")
            }
            // The failure reason comes from the msg entry that sendMessage stored in the message
            // bundle.
            1 -> toast("学习记录提交失败，" + msg.data.getString("msg").extractCode())
        }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        intent.data?.let {
            src = it.getQueryParameter("src").nullToEmpty()
            image = it.getQueryParameter("image").nullToEmpty()
            videoId = it.getQueryParameter("id").nullToEmpty()
            name = it.getQueryParameter("name").nullToEmpty()
            size = it.getQueryParameter("size").nullToEmpty()
            isWatched = it.getQueryParameter("isWatched") == "true"
        }
        (getContentView() as TitleBackBtnCenterTvView).setCenterText("学习视频")
        video_tv_name.text = name
        video_tv_size.text = "视频大小：$size"
        // Runs after isWatched is read, so the label starts in the route's state.
        showStudied()

        ImageLoader.loadImage(this, image, video_img_cover, R.drawable.loading)

        VideoPlayerManager.getInstance().setCurrentPlayer(video_view, object : VideoPlayerManager.Listener {
            override fun onStopped() = showCover(true)

            override fun onFullScreenChanged(fullScreen: Boolean) = showFullScreen(fullScreen)
        })
        video_view.setOnCompletionListener {
            VideoPlayerManager.getInstance().stop()
            reportWatched()
        }
        // Returning true tells the player the error was handled here.
        video_view.setOnErrorListener { _, _, _ ->
            VideoPlayerManager.getInstance().stop()
            toast("视频播放失败，请稍后重试")
            true
        }
        video_btn_play.setOnClickListener {
            showCover(false)
            VideoPlayerManager.getInstance().play(src)
        }
        video_btn_full.setOnClickListener {
            VideoPlayerManager.getInstance().setFullScreen(!VideoPlayerManager.getInstance().isFullScreen)
        }
    }

    private fun showStudied() {
        // Only a signed-in user's study is recorded
        video_tv_studied.visibility = if (UserSession.isLoggedIn) View.VISIBLE else View.GONE
        video_tv_studied.text = if (isWatched) "已学习" else "未学习"
    }

    private fun showCover(show: Boolean) {
        video_img_cover.visibility = if (show) View.VISIBLE else View.GONE
        video_btn_play.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showFullScreen(fullScreen: Boolean) {
        // Entering full screen turns the screen to landscape, hides the title view and the info
        // block, and makes video_box fill its parent. Leaving full screen restores portrait and
        // the fixed video_height dimension.
        requestedOrientation = if (fullScreen) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        (getContentView() as View).visibility = if (fullScreen) View.GONE else View.VISIBLE
        video_info.visibility = if (fullScreen) View.GONE else View.VISIBLE
        video_box.layoutParams = video_box.layoutParams.apply {
            height = if (fullScreen) ViewGroup.LayoutParams.MATCH_PARENT else resources.getDimensionPixelSize(R.dimen.video_height)
        }
        video_btn_full.text = if (fullScreen) "退出全屏" else "全屏"
    }

    private fun reportWatched() {
        // A signed-out user or an already-watched video sends nothing, so a second viewing does
        // not report again.
        if (!UserSession.isLoggedIn || isWatched) return
        getWatchService().reportWatchVideo(object : Callback {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun onError(reason: String, status: Int) {
                sendMessage(1, reason)
            }
        }, BodyWatchVideo().apply { video = videoId })
    }

    private fun getWatchService(): WatchVideoApi {
        if (watchService == null) watchService = WatchVideoReporter()
        return watchService!!
    }

    override fun onDestroy() {
        // The player is released before the base teardown. The service is then closed and dropped,
        // so a later call would create a fresh one.
        VideoPlayerManager.getInstance().release(video_view)
        super.onDestroy()
        watchService?.let { NetworkUtils.closeFields(it) }
        watchService = null
    }
}
