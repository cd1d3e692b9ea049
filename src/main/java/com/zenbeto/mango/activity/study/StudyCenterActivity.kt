/*
 * Shows a study screen with a pull-to-refresh list of videos and a strip of study stations for the
 * user's city. Each refresh starts two independent loads, one per lazily created service. Each
 * loader callback posts a numbered message, and onMessage uses it to update the refresh indicator,
 * loading view, adapter or station strip. The adapter gets the video service's list once, at
 * creation, and is only told to redraw after each load. On resume an unread registry notice
 * triggers another refresh, and on destroy the registry entry and both services are released.
 */
package com.zenbeto.mango.activity.study

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.pelmebex.app.openWebPage
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.component.glide.GlideRoundTransform
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.wegdit.adapter.BaseRecyclerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.smartrefresh.api.RefreshLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnRefreshListener
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.service.network.api.StudyCenterApi
import com.zenbeto.mango.service.network.api.VideoApi
import com.zenbeto.mango.service.network.bean.StudyCenterList
import com.zenbeto.mango.service.network.bean.VideoList
import com.zenbeto.mango.service.network.impl.StudyCenterLoader
import com.zenbeto.mango.service.network.impl.VideoListLoader

import kotlinx.android.synthetic.main.activity_study_center.*

class StudyCenterActivity : WqUmengTouchActivity() {

    // Created on first use by getVideoAdapter.
    private var videoAdapter : VideoListAdapter? = null
    private var stationService: StudyCenterApi? = null
    private var videoService : VideoApi? = null
    // Read once in initData from the session; when empty, the header shows no city suffix.
    private var cityName : String = ""


    // Binds each video row: title, a watched label shown only to logged-in users, a click that
    // opens the video page, and the cover image.
    private inner class VideoListAdapter(ds: List<VideoList>, lt : Int) : BaseRecyclerAdapter<VideoList>(ds, lt) {
        override fun convert(holder: RecyclerViewHolder?, item: VideoList?, position: Int) {
            holder!!.setText(R.id.item_video_tv_title, item!!.name)
                    .setVisibility(R.id.item_video_tv_has_studied, if (UserSession.isLoggedIn) View.VISIBLE else View.GONE)
                    .setText(R.id.item_video_tv_has_studied, if (item.isWatched) "已学习" else "")
                    .setOnClickListener(R.id.item_video_root, object : android.view.View.OnClickListener {
                        override fun onClick(view: View?) {
                            // Text fields are URI-encoded so spaces or & in a name or link cannot
                            // split the query, while the boolean and size are appended as they
                            // are.
                            val url = "VideoActivity?src=" + Uri.encode(item.src) +
                                    "&image=" + Uri.encode(item.image) +
                                    "&id=" + Uri.encode(item._id) +
                                    "&name=" + Uri.encode(item.name) +
                                    "&isWatched=" + item.isWatched +
                                    "&size=" + item.size

                            openPage(this@StudyCenterActivity, url)
                        }
                    })
            // skipMemoryCache keeps covers out of Glide's memory cache, and dontAnimate avoids a
            // fade each time a recycled row is rebound.
            Glide.with(this@StudyCenterActivity)
                    .load(item.image)
                    .placeholder(R.drawable.loading)
                    .skipMemoryCache(true)
                    .centerCrop()
                    .dontAnimate()
                    .into(holder.findViewById<ImageView>(R.id.item_video_tv_cover))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_study_center
    }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvRightTvView(this)
    }

    override fun initData(savedInstanceState: Bundle?) {

        (getContentView() as TitleBackBtnCenterTvRightTvView)
                .setCenterText("学习中心")
                .setRightText("说明")
                .setRightClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        this@StudyCenterActivity.openWebPage("学习中心说明", AppConstants.learningCenterUrl)
                    }
                })

        // Registers this screen under the video-data key so onResume can check for an unread
        // notice.
        DingRegistry.addWhos(localClassName, AppConfig.getNeedRequestVideoDataKey())


        study_list.setLayoutManager(android.support.v7.widget.LinearLayoutManager(this))
        study_list.setAdapter(getVideoAdapter())
        // Starts in the empty state until the first video result arrives.
        study_loading.setEmptyText("暂无学习资料").showEmpty()
        // Load-more is off, so refresh is the only trigger, and it fires both requests at once;
        // their results return separately as messages 0 to 3.
        study_refresh.setEnableLoadMore(false).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout?) {
                requestVideoList()
                requestStationList()
            }
        }).autoRefresh(0)

        cityName = UserSession.getCityName()

        // With an empty city name the header shows only the fixed label, with no dash.
        study_center_tv_city.setText("实地学习" + (if (cityName.isNotEmpty()) " - " + cityName else ""))


    }

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    // Codes: 0 means videos loaded, 1 video load failed, 2 stations loaded, 3 station load failed;
    // failures carry the reason under the "msg" key.
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                // Only video results end the refresh spinner; station messages leave it running or
                // stopped as it is.
                study_refresh.finishRefresh(0)

                if (getVideoService().getVideoCount() > 0) study_loading.showContent() else study_loading.showEmpty()

                getVideoAdapter().notifyDataSetChanged()
            }

            2 -> {
                populateStations()
            }

            1  -> {
                study_refresh.finishRefresh(0, false)
                // If earlier videos are still listed, a failure only shows a toast and keeps them;
                // with nothing to show, the loading view switches to its error state.
                if (getVideoService().getVideoCount() > 0) {
                    toast(this@StudyCenterActivity, "获取失败，" + msg.data.getString("msg").extractCode())
                } else {
                    study_loading.showError().setErrorText("加载失败，${msg.data.getString("msg").extractCode()}，刷新重试")
                }
            }

            3 -> {
                toast(this@StudyCenterActivity, "获取学习中心信息失败，" + (msg.data.getString("msg")).extractCode() + "，刷新重试")
            }
        }
    }

    // Rebuilds the station strip from scratch on every successful station load.
    private fun populateStations() {
        // The no-station text reads the city from the session again, while the other text uses the
        // cityName field read in initData.
        study_center_tv_city_cap.setText(if (getStationService().getStudyCenterCount() <= 0) UserSession.getCityName() + "目前未设置学习中心，请完成在线学习" else cityName + " 有学习中心，完成实地学习，获得更多信用积分和优惠劵！")

        // Clearing first keeps repeated refreshes from stacking duplicate station views.
        study_center_lin_station.removeAllViews()
        getStationService().getStudyCenterList().forEach {
            val root =
                    layoutInflater.inflate(R.layout.item_video_station, study_center_lin_station, false)

            // Every item gets its own listener, but each one opens the page with the whole station
            // list.
            root.setOnClickListener(StudyStationClickListener(it, this))

            Glide.with(this@StudyCenterActivity)
                    .load(it.image)
                    .placeholder(R.drawable.loading)
                    .skipMemoryCache(true)
                    .fitCenter()
                    .dontAnimate()
                    .transform(GlideRoundTransform(root.context, 4))
                    .into(root.findViewById<View>(R.id.study_center_img_1) as ImageView)

            (root.findViewById<View>(R.id.study_tv_place_1) as TextView).setText(it.name)

            val layoutParams: ViewGroup.LayoutParams
            // With more than three stations each item is widthPixels / 3.5 wide, so on a 1080 px
            // screen items are 308 px and three and a half fit across. With three or fewer the
            // width is split evenly, so two stations get 540 px each and fill the height.
            if (getStationService().getStudyCenterCount() > 3) {
                layoutParams = LinearLayout.LayoutParams(
                        (root.resources.displayMetrics.widthPixels / 3.5).toInt(),
                        ViewGroup.LayoutParams.WRAP_CONTENT)
            } else {
                layoutParams = LinearLayout.LayoutParams(
                        root.resources.displayMetrics.widthPixels / getStationService().getStudyCenterCount(),
                        ViewGroup.LayoutParams.MATCH_PARENT)
            }

            root.setLayoutParams(layoutParams)

            (study_center_lin_station as LinearLayout).addView(root)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reload when a pending video-data notice has not been read yet
        if (DingRegistry.getMsg(localClassName, AppConfig.getNeedRequestVideoDataKey()).notReadYet) study_refresh.autoRefresh(0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the registry entry added in initData; the services are then closed and nulled,
        // so a later getter call would build new ones.
        DingRegistry.removeHub(localClassName)
        NetworkUtils.closeFields(getStationService())
        stationService = null
        NetworkUtils.closeFields(getVideoService())
        videoService = null
    }

    private fun requestVideoList() {
        // Success posts code 0 and failure posts code 1 with the reason.
        getVideoService().fetchVideoList(object : Callback{
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun onError(reason: String, status: Int) {
                sendMessage(1, reason)
            }
        })
    }

    private fun requestStationList() {
        // Success posts code 2 and failure posts code 3 with the reason.
        getStationService().fetchStudyCenter(object : Callback{
            override fun onFinish() {
                sendEmptyMessage(2)
            }

            override fun onError(reason: String, status: Int) {
                sendMessage(3, reason)
            }
        })
    }

    // The adapter keeps the list it is given here; refreshes never replace it and only call
    // notifyDataSetChanged.
    private fun getVideoAdapter() : VideoListAdapter {
        if (videoAdapter == null) {
            videoAdapter = VideoListAdapter(getVideoService().getVideoList(), R.layout.item_video)
        }

        return videoAdapter!!
    }

    // Internal rather than private so StudyStationClickListener can read the loaded station list.
    internal fun getStationService() : StudyCenterApi {
        if (stationService == null) stationService = StudyCenterLoader()
        return stationService!!
    }

    private fun getVideoService() : VideoApi {
        if (videoService == null) videoService = VideoListLoader()
        return videoService!!
    }
}
