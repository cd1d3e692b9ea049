/*
 * Shows a non-cancelable dialog that pages through the announcement's images in a ViewPager with a
 * row of indicator dots. setArguments parses the announcement from JSON, and onActivityCreated
 * then sizes the pager, builds one dot and one image page per usable content entry, and wires page
 * listeners, click handling and a Timer. The Timer and the page listener share currentPosition and
 * autoForward, so the carousel runs to the last page and then back to the first. Closing the
 * dialog, clicking an image or destroying the view cancels the Timer.
 */
package com.zenbeto.mango.page

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.google.gson.Gson
import com.zenbeto.mango.R
import com.pelmebex.app.handleWebProtocol
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.fragment.WqDialogFragment
import com.zenbeto.mango.core.service.bean.NearRegions
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.util.MediaUtils
import com.zenbeto.mango.util.StatsReporter
import com.zenbeto.mango.util.analyze.AnalyzeMonitorUtil
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class ActivityAnnouncementDialogFragment2:WqDialogFragment() {

    private var announcement: NearRegions.Region.AcitivityAnnouncement? = null
    private var itemWidth = 0
    private var itemHeight = 0
    /**
     * Page index shared by onPageSelected and the Timer task; the task moves it one step per tick.
     */
    private var currentPosition = 0
    /**
     * Highest page passed to onPageSelected so far, so each page's view is reported only the first
     * time it is reached by moving forward.
     */
    private var lastVpPosition = 0
    private var previousPosition = 0
    /**
     * Highest position seen in onPageScrolled; the same once-per-new-page rule, for the scroll
     * stat.
     */
    private var lastScrollPosition = 0
    private var views: ArrayList<View> = ArrayList()
    private var contents: ArrayList<NearRegions.Region.AcitivityAnnouncement.Content> =
        ArrayList()
    /**
     * Cancelled by the close button, an image click and onDestroyView, so no tick runs after the
     * dialog goes.
     */
    private var timer = Timer()
    /**
     * Carousel direction: true steps forward. onPageSelected sets it to true on the first page and
     * to false on the last, so the carousel reverses at each end.
     */
    private var autoForward = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppCompatDialog_Transparent)
    }


    /**
     * The announcement comes in as a JSON string under the "active" key. It is assigned only after
     * fromJson returns inside tryOrNull, so it can stay null, and later code falls back to a
     * default instance.
     */
    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        args?.let {
            tryOrNull {
                val region = Gson().fromJson(it.getString("active"),
                    NearRegions.Region.AcitivityAnnouncement::class.java)
                announcement = region
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.dialog_active_img2, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Full-width, content-height window with no decor padding; with isCancelable false, back
        // presses and outside touches do not dismiss it.
        dialog.window.let { window ->
            window.attributes.windowAnimations = R.style.DialogFragmentAnim
            window.decorView.setPadding(0, 0, 0, 0)
            window.attributes = window.attributes.also {
                it.width = ViewGroup.LayoutParams.MATCH_PARENT
                it.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
        isCancelable = false
        val manager = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val width = manager.defaultDisplay.width
        val height = manager.defaultDisplay.height
        var params = view!!.findViewById<ViewPager>(R.id.vp).layoutParams as FrameLayout.LayoutParams
        // 设置控件来长度，宽度；
        itemWidth = (0.9 * width).toInt()
        itemHeight = (height * 0.5).toInt()
        params.height = itemHeight + 10
        params.width = itemWidth
        view!!.findViewById<ViewPager>(R.id.vp).layoutParams = params
        contents.addAll(
            (announcement ?: NearRegions.Region.AcitivityAnnouncement()).contents.orEmptyList().filter { it.enableSrc }  // 只获取可用的图片s
        )
        // 创建小圆点
        for (i in 0 until contents.size) {
            // 不断创建小圆点，然后添加到linearLayout()中
            val dot = View(context)
            dot.setBackgroundResource(R.drawable.dot)
            val layoutParams = LinearLayout.LayoutParams(20, 20)
            if (i != 0) { // 如果不是第一个，都设置左边距
                layoutParams.leftMargin = 10
            }
            dot.isEnabled = false
            view!!.findViewById<LinearLayout>(R.id.ll_dots_loop).addView(dot, layoutParams)
        }

        view!!.findViewById<LinearLayout>(R.id.ll_dots_loop).getChildAt(0)?.isEnabled = true
        previousPosition = 0
        // Every entry in contents has already passed the enableSrc filter, so this loop inflates
        // one page per entry and views[k] matches contents[k], which the listener and adapter rely
        // on when indexing contents by page position.
        for (k in contents.indices) {
            val content = contents[k]
            if (!content.enableSrc) {  // 如果当前广告图片不可用 跳过
                continue
            }
            // 创建 ViewPager中的图片资源 一般 按照需求类型 就是 自定义 广告位即可
            val v_img = LayoutInflater.from(activity)
                .inflate(R.layout.item_annoucement_vp2, null)
            // 动态设置每个条目的宽度
            val roundedImageView = v_img.findViewById<View>(R.id.img) as ImageView // 轮播图的图片视图
            val layoutParams = roundedImageView.layoutParams as RelativeLayout.LayoutParams
            layoutParams.width = (0.8 * width).toInt()
            layoutParams.height = itemHeight
            roundedImageView.layoutParams = layoutParams
            MediaUtils.loadRoundedImage(activity!!, contents[k].src, roundedImageView, 8)
            views.add(v_img) // 将创建好的图片资源 添加到 views集合中；
        }

        // Keeps every page attached at once, so the adapter, which has no destroyItem, is never
        // asked to remove a page.
        view!!.findViewById<ViewPager>(R.id.vp).offscreenPageLimit = views.size
        view!!.findViewById<ViewPager>(R.id.vp).adapter = adapter() // 适配器
        // onPageSelected does not fire for the initial page, so the first content's view is
        // reported here, once per opening.
        if (contents.isNotEmpty()) {
            StatsReporter.instance.reportAdClick(Constants.USER_MONITOR_TYPE_ENUMS.活动公告, contents[0].id, contents[0].src)
        }

        view!!.findViewById<ViewPager>(R.id.vp).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Reports only when the scroll position passes the highest seen; paging back and
                // forth over seen pages adds nothing.
                if (position > lastScrollPosition) {
                    lastScrollPosition = position
                    AnalyzeMonitorUtil.getCounter().reportAdStat(
                        UserSession.instance.longitude,
                        UserSession.instance.latitude,
                        "首页弹窗",
                        0, 1)
                }
            }
            override fun onPageSelected(position: Int) {
                // getCount equals views.size, so position is always below it and realPosition
                // equals position; the old dot is turned off before the new one is turned on.
                val realPosition = position % views.size
                view!!.findViewById<LinearLayout>(R.id.ll_dots_loop)
                    .getChildAt(previousPosition).isEnabled = false
                view!!.findViewById<LinearLayout>(R.id.ll_dots_loop)
                    .getChildAt(realPosition).isEnabled = true
                previousPosition = realPosition // 将新获得的位置 赋值给之前的位置;
                if (position > lastVpPosition) { // 必须是滑动vp 才重复计数
                    lastVpPosition = position
                    StatsReporter.instance.reportAdClick(
                        Constants.USER_MONITOR_TYPE_ENUMS.活动公告,
                        contents[position].id,
                        contents[position].src
                    )
                }
                currentPosition = position
                // Example with 3 pages: reaching page 2 sets autoForward false, so the Timer steps
                // 2 to 1 to 0, and page 0 turns it forward again.
                if (currentPosition == 0) {
                    autoForward = true
                } else if (currentPosition == contents.size -1) {
                    autoForward = false
                }
            }
            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        view!!.findViewById<ImageView>(R.id.close)
            .setOnClickListener {
                timer.cancel()
                dismissAllowingStateLoss()
            }
        // Runs only with content and a positive carouselTime, used in milliseconds as both the
        // first delay and the period.
        if (contents.size > 0 && getOrCreateAnnouncement().carouselTime.toLong() > 0) {
            timer.schedule(object: TimerTask(){
                override fun run() {
                    // The counter moves, is clamped and is applied on the UI thread.
                    activity?.runOnUiThread {
                        // The tick runs on the Timer thread, so the step and the pager change are
                        // posted to the UI thread. The clamp keeps the index in 0..size-1 even if
                        // the direction flag lags a page change.
                        if (autoForward) {
                            currentPosition++
                        } else {
                            currentPosition--
                        }
                        if (currentPosition < 0) {
                            currentPosition = 0
                        } else if (currentPosition > contents.size -1) {
                            currentPosition = contents.size -1
                        }
                        view?.findViewById<ViewPager>(R.id.vp)?.currentItem = currentPosition
                    }
                }
            }, getOrCreateAnnouncement().carouselTime.toLong(), getOrCreateAnnouncement().carouselTime.toLong())
        }
    }

    /**
     * Returns the parsed announcement, or stores and returns a default one when parsing left it
     * null, so later calls see the same instance.
     */
    private fun getOrCreateAnnouncement(): NearRegions.Region.AcitivityAnnouncement {
        if (announcement == null) {
            announcement = NearRegions.Region.AcitivityAnnouncement()
        }
        return announcement!!
    }

    override fun createHandler(): Handler? {
        return null
    }

    override fun handleMessage(msg: Message?) {

    }

    override fun onDestroyView() {
        timer.cancel()
        super.onDestroyView()
    }

    /**
     * Serves the prebuilt pages from views; it inflates nothing.
     */
    inner class adapter: PagerAdapter() {
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun getCount(): Int {
            return  views.size // 返回需要滚动视图的 条目的个数
        }

        /**
         * Each page's view is added at child index 0 and returned as its own key, which
         * isViewFromObject matches by equality.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = views[position]
            // 通用的防抖动的OnClickListener 在扩展 AppRouter
            val imgView = view.findViewById<ImageView>(R.id.img)
            // A click follows the content's link only when its enable flag is set, reporting the
            // click first. Either way the Timer is cancelled and the dialog is dismissed.
            setDebouncedClickListener(imgView) {
                if (contents[position].enable) {
                    AnalyzeMonitorUtil.getCounter().reportAdStat(
                        UserSession.instance.longitude,
                        UserSession.instance.latitude,
                        "首页弹窗",
                        2, 1)
                    handleWebProtocol(activity!!,  contents[position].link, Constants.AD_SHARE_JUMP_TYPE_ENUMS.活动公告,(announcement ?: NearRegions.Region.AcitivityAnnouncement()).name, contents[position].linkType)
                }
                timer.cancel()
                dismissAllowingStateLoss()
            }
            (container ?: ViewGroup::class.java.newInstance()).addView(view, 0)
            return view
        }
    }
}
