/*
 * Lists activity-centre banners held by BorrowListHolder. fetchBanners runs on every onResume and
 * on pull-to-refresh. Its callback posts message 0 when loading finishes and message 1 with the
 * reason on error. onMessage then either replaces the list with getOrCreateBorrows and reports
 * display statistics, or shows a toast. Each row loads its image with Glide, and a tap opens the
 * banner's link through handleWebProtocol and records a click statistic.
 */
package com.zenbeto.mango.activity.account

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.zenbeto.mango.R
import com.pelmebex.app.handleWebProtocol
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.time.reformatDate
import com.zenbeto.mango.core.ui.list.AutoListenerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.bean.BorrowBean
import com.zenbeto.mango.service.network.impl.BorrowListHolder
import com.zenbeto.mango.util.analyze.AnalyzeMonitorUtil

import kotlinx.android.synthetic.main.activity_drawer_banner.*

/**
 * 活动中心广告列表
 */

class DrawerBannerActivity : WqUmengTouchActivity() {
    // Built on first use by getBannerRequest and shared by fetchBanners and onMessage.
    private var bannerRequest: BorrowListHolder? = null

    // Returns the ActivityHandler built by createWeakHandler, so messages posted by fetchBanners
    // reach onMessage on this activity.
    public override fun createHandler(): Handler {
        return createWeakHandler()
    }

    override fun createTitleView(): Any {

        return TitleBackBtnCenterTvView(this)
    }

    protected fun createWeakHandler(): ActivityHandler<DrawerBannerActivity> {
        return ActivityHandler(this)
    }

    // Code 0 reports two statistics only when at least one banner exists. The first has values 1
    // and 1, and the second has 0 and the banner count, so 5 banners report 5. The list is
    // replaced even when the holder is empty.
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                if (getBannerRequest().getOrCreateBorrows().isNotEmpty()) {
                    AnalyzeMonitorUtil.getCounter().reportAdStat(UserSession.instance.longitude, UserSession.instance.latitude, "活动中心广告展现UV", 1, 1)
                    AnalyzeMonitorUtil.getCounter().reportAdStat(UserSession.instance.longitude, UserSession.instance.latitude, "活动中心广告", 0, getBannerRequest().getOrCreateBorrows().size)
                }
                drawer_list.setData(getBannerRequest().getOrCreateBorrows())
            }
            1 -> {
                // Code 1 shows the error reason that fetchBanners stored with sendMessage.
                toast("" + msg.data.getString("msg").nullToEmpty())
            }
        }
    }

    // No loading starts here; the first fetch comes from onResume.
    override fun initData(savedInstanceState: Bundle?) {
        val view = contentView as TitleBackBtnCenterTvView
        view.setCenterText("")
        setupBannerList()
    }

    private fun setupBannerList() {

        // Only refresh is handled, so the list offers no load-more paging.
        drawer_list.setAutoListener(object : AutoListenerAdapter() {
            override fun onRefresh() {
                super.onRefresh()
                fetchBanners()
            }

            @SuppressLint("SetTextI18n")
            override fun onBind(holder: RecyclerViewHolder, value: Any, position: Int) {
                // Each item must be a BorrowBean or the cast throws.
                val bean = value as BorrowBean
                val image = holder.findViewById<ImageView>(R.id.drawer_banner_iv)
                val title = holder.findViewById<TextView>(R.id.title)
                val tvTime = holder.findViewById<TextView>(R.id.tv_time)
                Glide.with(this@DrawerBannerActivity).load(bean.image).into(image)
                image.setOnClickListener {
                    // The tap passes the banner's link, title and linkType as an Int to
                    // handleWebProtocol. It then reports a statistic with values 2 and 1.
                    this@DrawerBannerActivity.handleWebProtocol(bean.link, -1, bean.title, bean.linkType.toInt())
                    AnalyzeMonitorUtil.getCounter().reportAdStat(UserSession.instance.longitude, UserSession.instance.latitude, "活动中心广告", 2, 1)
                }
                title.text = bean.title.toString()
                // updatedAt is shown using the 年月日2 pattern from Constants.
                tvTime.text = bean.updatedAt.reformatDate(Constants.时间解析格式.年月日2).toString()

            }

            override fun onEmpty(emptyTv: TextView, emptyImgIv: ImageView) {
                super.onEmpty(emptyTv, emptyImgIv)
                emptyImgIv.setBackgroundResource(R.drawable.icon_data_empty)
                emptyTv.text = "暂时没有活动"
            }
        })
    }

    // Refetching on every resume keeps the list current after the user comes back from a page a
    // banner opened.
    override fun onResume() {
        super.onResume()
        fetchBanners()
    }

    // Both callbacks only post messages, leaving all view changes to onMessage.
    private fun fetchBanners() {
        getBannerRequest().loadBorrows(object : Callback {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun onError(reason: String, errorCode: Int) {
                sendMessage(1, reason)
            }
        })
    }

    // Public lazy accessor; it creates the holder once and returns the same instance afterwards.
    fun getBannerRequest(): BorrowListHolder {
        if (bannerRequest == null) {
            bannerRequest = BorrowListHolder()
        }
        return bannerRequest!!
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_drawer_banner
    }
}
