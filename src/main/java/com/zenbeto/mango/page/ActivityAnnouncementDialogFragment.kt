/*
 * Shows a non-cancelable dialog with a carousel of announcement images parsed from the "active"
 * argument, and times the carousel. setArguments stores the parsed announcement. onActivityCreated
 * then keeps the contents whose images are enabled, builds one page view for each and hands them
 * to the inner adapter. A page listener reports each newly reached page and turns the swipe
 * direction around at either end. A Timer tick moves currentIndex that way, and the UI thread
 * clamps it and applies it. Closing, tapping an image or destroying the view cancels the timer.
 */
package com.zenbeto.mango.page

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.DialogFragment
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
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
import com.zenbeto.mango.core.util.DisplayUtil
import com.zenbeto.mango.core.wegdit.banner.transfomer.ScaleInTransformer
import com.zenbeto.mango.util.MediaUtils
import com.zenbeto.mango.util.StatsReporter
import kotlinx.android.synthetic.main.dialog_active_img.*
import java.util.Timer
import java.util.TimerTask

class ActivityAnnouncementDialogFragment : WqDialogFragment() {

    /**
     * Serves the page views built ahead of time in views; a page's position also indexes contents,
     * so both lists must stay the same length and order.
     */
    inner class adapter : PagerAdapter()
    {
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the page view itself as the key, so identity equality is
            // enough here.
            return view == obj
        }

        override fun getCount(): Int {
            return  views.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int):Any {

            val view = views.get(position)

            val img = view.findViewById<ImageView>(R.id.img)
            val img_close = view.findViewById<ImageView>(R.id.img_close)

            img_close.setDebouncedClickListener {
                timer.cancel()
                dismissAllowingStateLoss()
            }

            img.setDebouncedClickListener {
                if(contents[position].enable)
                {
                    // Only enabled entries open their link, but every tap still stops the carousel
                    // and closes the dialog.
                    handleWebProtocol(activity!!,contents[position].link, Constants.AD_SHARE_JUMP_TYPE_ENUMS.活动公告,(announcement?:NearRegions.Region.AcitivityAnnouncement()).name,contents[position].linkType)
                }
                timer.cancel()
                dismissAllowingStateLoss()
            }

            (container ?: ViewGroup::class.java.newInstance()).addView(view, 0)

            return  view
        }
    }

    /**
     * Page views, kept parallel to contents; the adapter reads and attaches them and never
     * re-inflates them.
     */
    private val views = ArrayList<View>()
    private var announcement: NearRegions.Region.AcitivityAnnouncement? = null

    private var timer = Timer()
    /**
     * Carousel direction: true moves right, false moves left; onPageSelected flips it at the ends.
     */
    private var autoForward = true
    private var imageWidth = 0
    private var imageHeight = 0

    private val contents = ArrayList<NearRegions.Region.AcitivityAnnouncement.Content>()
    /**
     * Written from the Timer thread as well as the UI thread; clamping happens only on the UI
     * thread before use.
     */
    private var currentIndex = 0
    /**
     * Highest page already reported; it starts at 0 because the first page is reported when the
     * dialog opens.
     */
    private var reportedPosition = 0

    /**
     * Reading this stores a default announcement, so carouselTime can be read even if parsing
     * produced nothing.
     */
    private val currentAnnouncement: NearRegions.Region.AcitivityAnnouncement
        get() {
            if(announcement== null) announcement = NearRegions.Region.AcitivityAnnouncement()
            return announcement!!
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //设置Dialog的主题
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppCompatDialog_Transparent)
    }

    override fun setArguments(args: Bundle?) {
        super.setArguments(args)

        // Runs when arguments are attached, before onActivityCreated reads announcement.
        args?.let {
            tryOrNull {
                announcement =  Gson().fromJson(it.getString("active"),NearRegions.Region.AcitivityAnnouncement::class.java)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.dialog_active_img, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val window = dialog.window!!
        window.attributes.windowAnimations = R.style.DialogFragmentAnim
        window.decorView.setPadding(0, 0, 0, 0)
        val lp = window.attributes
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = lp
        isCancelable = false

        val width = (context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager).getDefaultDisplay().getWidth()
        val params = vp.getLayoutParams() as FrameLayout.LayoutParams
        // For a 1080 px wide screen: image 864 x 1036, pager height 1041, side margins 86 each.
        imageWidth = (width * 0.80).toInt()
        imageHeight= (width * 0.96).toInt()
        params.height = imageHeight + 5
        val magions = (width * 0.08).toInt()
        params.setMargins(magions, 0, magions, 0)
        vp.setLayoutParams(params)

        //只保留开启了图片的内容
        (announcement ?: NearRegions.Region.AcitivityAnnouncement()).contents.orEmptyList().filter { it.enableSrc }.run { contents.addAll(this) }
        // contents already holds only enableSrc entries, so each one yields a view and views[i]
        // stays paired with contents[i].
        for (idx in  0 until contents.size) {
            val current = contents[idx]

            //跳过非开启的活动
            if(!current.enableSrc) continue

            var view = LayoutInflater.from(activity).inflate(R.layout.item_annoucement_vp,null)
            val img = view.findViewById(R.id.img) as ImageView

            val params = img.layoutParams as RelativeLayout.LayoutParams
            params.width = imageWidth
            params.height = imageHeight
            img.layoutParams = params

            // The last argument is passed as the image corner radius.
            MediaUtils.loadRoundedImage(activity!!, contents[idx].src,img,8)

            views.add(view)
        }

        // Keeps every page alive, so each view is attached once and never re-requested.
        vp.setOffscreenPageLimit(views.size)
        vp.adapter = adapter()
        vp.pageMargin = DisplayUtil.dpToPx(activity!!, 10f)
        vp.setPageTransformer(true,ScaleInTransformer())

        //上报
        if(contents.isNotEmpty()) StatsReporter.instance.reportAdClick(Constants.USER_MONITOR_TYPE_ENUMS.活动公告,contents[0].id,contents[0].src)
        vp.addOnPageChangeListener(object :ViewPager.OnPageChangeListener{
            override fun onPageSelected(position: Int) {
                //处理上报
                if(position>reportedPosition)
                {
                    reportedPosition = position
                    StatsReporter.instance.reportAdClick(Constants.USER_MONITOR_TYPE_ENUMS.活动公告,contents[position].id,contents[position].src)
                }

                currentIndex = position
                // Sets up a back-and-forth cycle: with three pages the timer visits 0, 1, 2, 1, 0,
                // 1 and so on.
                if(position==0)
                {
                    autoForward = true
                }
                else if(position == contents.size-1)
                {
                    autoForward = false
                }
            }

            override fun onPageScrollStateChanged(state: Int) { }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

        })

        // The timer starts only with content and a positive period, used as milliseconds for both
        // first delay and repeat; a null carouselTime throws here.
        if(contents.size >0 && currentAnnouncement.carouselTime!!.toLong() >0)
        {
            var time = currentAnnouncement.carouselTime!!.toLong()

            timer.schedule(object : TimerTask() {
                override fun run() {

                    // This step is unclamped, so currentIndex can briefly go past either end until
                    // the UI thread corrects it.
                    if(autoForward)
                    {
                        currentIndex++
                    }
                    else
                        currentIndex--


                    activity?.runOnUiThread {
                        if(currentIndex<0)
                        {
                            currentIndex=0
                        }
                        else if(currentIndex > contents.size-1)
                        {
                            currentIndex=contents.size-1
                        }

                        // Triggers onPageSelected, which updates autoForward for the next tick.
                        vp.setCurrentItem(currentIndex)
                    }
                }
            }, time,time)
        }
    }

    /**
     * Hands the base class no handler, and handleMessage ignores any message.
     */
    override fun createHandler(): Handler? {
        return null
    }

    override fun handleMessage(msg: Message?) {

    }

    override fun onDestroyView() {
        // Stops ticks before the pager goes away, since a later tick would call setCurrentItem on
        // a view that no longer exists.
        timer.cancel()
        super.onDestroyView()
    }
}
