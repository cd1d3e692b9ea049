/*
 * Shows a red packet balance above three paged record lists: rebates, withdrawals and transfers.
 * Every load goes through refreshCurrentList, which asks the lazily created InviteRepository for
 * the current page's records and posts message 1 on finish or message 0 with the reason on error.
 * onMessage then reads getRedpacketRecord() to fill the balance and the visible list only. A
 * transfer runs through a dialog and submitCashback, and its success posts message 2, which
 * reloads. Tab taps, swipes and onResume all route through updateTabSelection or
 * refreshCurrentList, and lastPageIndex keeps a repeated selection of the same page from fetching
 * again.
 */
package com.zenbeto.mango.activity.account

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.pelmebex.log.DateUtils
import com.zenbeto.mango.R
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.time.formatTrimmed
import com.zenbeto.mango.core.ui.list.AutoListenerAdapter
import com.zenbeto.mango.core.ui.list.AutoRecycleView
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.bean.RedpacketRecordBean
import com.zenbeto.mango.service.network.impl.InviteRepository
import com.zenbeto.mango.util.DialogUtils
import com.zenbeto.mango.util.PayStateListener
import kotlinx.android.synthetic.main.activity_my_red_packet.*
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.startActivity

class MyRedPacketActivity : WqUmengTouchActivity() {

    /**
     * Set in initTabs, so nothing that touches these lists, such as onMessage or
     * refreshCurrentList, may run before initTabs.
     */
    private lateinit var withdrawList: AutoRecycleView
    private lateinit var rebateList: AutoRecycleView
    private lateinit var transformList: AutoRecycleView

    /**
     * Order matters: index 0 is rebates, 1 withdrawals and 2 transfers, matching
     * viewpager.currentItem everywhere else; the adapter and the underline maths both use its
     * size.
     */
    private var pageViews = ArrayList<View>()
    /**
     * Always read through getRedPacketPresenter, which creates it on first use.
     */
    private var redPacketPresenter: InviteRepository? = null
    /**
     * Stays 0 until the post in initTabs runs after layout, so underline moves before then use no
     * tab offset.
     */
    private var tabWidth: Int = 0
    /**
     * Starts at 0, the default page, so the initial updateTabSelection(tab1) does not fetch; the
     * first load comes from onResume.
     */
    private var lastPageIndex: Int = 0 // 防止重复请求

    override fun getLayoutId(): Int {
        return R.layout.activity_my_red_packet
    }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvRightTvView(this)
    }

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    /**
     * Codes: 0 is an error carrying a "msg" string in its data, 1 means records arrived, 2 means a
     * transfer succeeded. Code 0 stops the spinner on all three lists because the error does not
     * say which page it came from.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {// error for Toast
                val toast = Toast.makeText(this, extractCode(msg.data.getString("msg")), Toast.LENGTH_SHORT)
                toast.show()

                rebateList.setRefreshing(false)
                withdrawList.setRefreshing(false)
                transformList.setRefreshing(false)
            }
            1 -> {// records loaded
                // A null withInfoAmount is shown as 0.
                red_balance.text = (getRedPacketPresenter().getRedpacketRecord().withInfoAmount ?: 0).formatTrimmed()
                // Only the page shown now gets data; the other lists keep their old rows until
                // they are refreshed themselves.
                when(viewpager.currentItem){
                    0->rebateList.setData(orEmptyList(getRedPacketPresenter().getRedpacketRecord().rebateRecords))
                    1->withdrawList.setData(orEmptyList(getRedPacketPresenter().getRedpacketRecord().withdrawRecords))
                    2->transformList.setData(orEmptyList(getRedPacketPresenter().getRedpacketRecord().transformRecords))
                }
            }
            2 -> {// transfer ok
                val toast = Toast.makeText(this, "转账成功", Toast.LENGTH_SHORT)
                toast.show()
                // Reloads so the balance and the current list reflect the transfer.
                refreshCurrentList()
            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        // The cast relies on createTitleView having returned this view type.
        val titleBackBtnCenterTvRightTvView = contentView as TitleBackBtnCenterTvRightTvView
        titleBackBtnCenterTvRightTvView.setCenterText("我的红包")
        initTabs()
        initButtons()
    }

    private fun initTabs() {
        // The labels follow the UserSession flag once, at creation; they do not change later if
        // the flag does.
        btn_transfer.text = if (UserSession.isEnableMangoBalance()) "转成果币" else "转车费余额"
        tab3.text = if (UserSession.isEnableMangoBalance()) "转果币记录" else "转车费记录"

        // Width is known only after layout, hence the post; e.g. a 1080 px strip gives 360 px per
        // tab and a 360 px underline.
        ll_tab.post {
            tabWidth = ll_tab.width / 3
            line.layoutParams.width = tabWidth
            line.requestLayout()
        }

        // Each page inflates the same item_redpacket layout without a parent; its AutoRecycleView
        // with id auto becomes that page's list.
        var v1 = LayoutInflater.from(this).inflate(R.layout.item_redpacket, null)
        rebateList = v1.findViewById<AutoRecycleView>(R.id.auto)
        var v2 = LayoutInflater.from(this).inflate(R.layout.item_redpacket, null)
        withdrawList = v2.findViewById<AutoRecycleView>(R.id.auto)
        var v3 = LayoutInflater.from(this).inflate(R.layout.item_redpacket, null)
        transformList = v3.findViewById<AutoRecycleView>(R.id.auto)

        pageViews.add(v1)
        pageViews.add(v2)
        pageViews.add(v3)

        // The pull-to-refresh handler fetches for viewpager.currentItem rather than for this list,
        // which matches because only the visible list can be pulled.
        rebateList.setAutoListener(object : AutoListenerAdapter() {
            override fun onRefresh() {
                super.onRefresh()
                refreshCurrentList()
            }

            override fun onEmpty(empty: TextView, empty_img: ImageView) {
                super.onEmpty(empty, empty_img)
                empty.text = "抱歉，您还没有红包记录！"
                empty_img.backgroundResource = R.drawable.icon_data_empty
            }

            override fun onBind(holder: RecyclerViewHolder, item: Any, position: Int) {
                // The cast holds because onMessage gives page 0 only rebateRecords; rebate rows
                // put the time on the right.
                val records = item as RedpacketRecordBean.RebateRecords
                holder.setText(R.id.right_time, DateUtils.formatDate(extractCode(records.createdAt)))
                        .setText(R.id.textView, records.rebateAmount.formatTrimmed() + "元")
            }
        })

        withdrawList.setAutoListener(object : AutoListenerAdapter() {

            override fun onRefresh() {
                super.onRefresh()
                refreshCurrentList()
            }

            override fun onEmpty(empty: TextView, empty_img: ImageView) {
                super.onEmpty(empty, empty_img)
                empty.text = "抱歉，您还没有提现记录！"
                empty_img.backgroundResource = R.drawable.icon_data_empty
            }

            override fun onBind(holder: RecyclerViewHolder, item: Any, position: Int) {
                // State 1 shows success and 2 failure, and any other value counts as in progress;
                // channel "alipay" or "wx" picks the label, and anything else gets a generic one.
                val records = item as RedpacketRecordBean.WithdrawRecords
                holder.setText(R.id.left_time, DateUtils.formatDate(extractCode(records.createdAt)))
                        .setText(R.id.textView, records.amount.formatTrimmed() + "元")
                        .setVisibility(R.id.left_time, View.VISIBLE)
                        .setText(R.id.right_time, when (records.state.toInt()) {
                            1 -> "提现成功"
                            2 -> "提现失败"
                            else -> "提现中"
                        }).setText(R.id.tv_send, when (records.channel) {
                            "alipay" -> "支付宝提现"
                            "wx" -> "微信提现"
                            else -> "提现"
                        })
            }
        })

        transformList.setAutoListener(object : AutoListenerAdapter() {

            override fun onRefresh() {
                super.onRefresh()
                refreshCurrentList()
            }

            override fun onEmpty(empty: TextView, empty_img: ImageView) {
                super.onEmpty(empty, empty_img)
                empty.text = "抱歉，您还没有转车费记录！"
                empty_img.backgroundResource = R.drawable.icon_data_empty
            }

            override fun onBind(holder: RecyclerViewHolder, item: Any, position: Int) {
                // Transfer rows hide right_time and show tv_send only while the mango balance flag
                // is on.
                val records = item as RedpacketRecordBean.TransformRecords
                holder.setText(R.id.left_time, DateUtils.formatDate(extractCode(records.createdAt)))
                        .setText(R.id.textView, records.amount.formatTrimmed() + "元")
                        .setVisibility(R.id.left_time, View.VISIBLE)
                        .setVisibility(R.id.right_time, View.GONE)
                        .setVisibility(R.id.tv_send, if (UserSession.isEnableMangoBalance()) View.VISIBLE else View.GONE)
                        .setText(R.id.tv_send, "红包转果币")
            }
        })

        // Serves the fixed, pre-inflated page views. instantiateItem adds the view and returns the
        // view itself as the key, isViewFromObject compares by identity, and destroyItem detaches
        // the view so it can be added again later.
        viewpager.adapter = object : PagerAdapter() {

            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view === `object` as View
            }

            override fun getCount(): Int {
                return pageViews.size
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                container.addView(pageViews[position], 0)
                return pageViews[position]
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(pageViews[position])
            }
        }

        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Integer maths: with tabWidth 360, position 1 and a 540 px offset, 360 + 540/3 =
                // 540. Dividing by the page count scales page pixels to tab pixels only when the
                // tab strip is as wide as the page; scaleX 0.6 narrows the underline about its
                // centre.
                val translation = position * (tabWidth) + positionOffsetPixels / pageViews.size
                // 动画时长为0，使移动与页面滑动同步
                line.animate().setDuration(0).translationX(translation.toFloat()).scaleX(0.6f).start()
            }

            // A swipe lands here; updateTabSelection then fetches, because currentItem now differs
            // from lastPageIndex.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> updateTabSelection(tab1)
                    1 -> updateTabSelection(tab2)
                    2 -> updateTabSelection(tab3)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // 默认选中第一页
        updateTabSelection(tab1)
    }

    private fun initButtons() {
        // The dialog shows the current balance, and the chosen value goes to submitCashback; an
        // error posts 0 with its reason and success posts 2.
        btn_transfer.setDebouncedClickListener {
            DialogUtils.showTransferMoney(this, (getRedPacketPresenter().getRedpacketRecord().withInfoAmount ?: 0).formatTrimmed(), object : PayStateListener() {
                override fun onValueSelected(value: Int) {
                    super.onValueSelected(value)
                    this@MyRedPacketActivity.showWaiting()
                    getRedPacketPresenter().submitCashback(object : SessionErrorHandler() {
                        override fun handleError(reason: String, request: Int) {
                            this@MyRedPacketActivity.sendMessage(0,reason)
                        }

                        override fun onFinish() {
                            this@MyRedPacketActivity.sendEmptyMessage(2)
                        }
                    }, value)
                }
            })
        }

        btn_withdraw.setDebouncedClickListener {
            // "from" tells WithDrawActivity which screen opened it.
            startActivity<WithDrawActivity>("from" to Constants.JumpPageType.我的红包)
        }

        tab1.setDebouncedClickListener {
            // Changing currentItem also triggers onPageSelected, so updateTabSelection can run
            // twice; the second call sees lastPageIndex already updated and does not fetch again.
            viewpager.currentItem = 0
            updateTabSelection(tab1)
        }

        tab2.setDebouncedClickListener {
            viewpager.currentItem = 1
            updateTabSelection(tab2)
        }

        tab3.setDebouncedClickListener {
            viewpager.currentItem = 2
            updateTabSelection(tab3)
        }
    }

    private fun updateTabSelection(selectedTab: TextView) {
        // Fetches only on a real page change; e.g. tapping tab1 while on page 0 just restyles the
        // tabs.
        if (viewpager.currentItem != lastPageIndex) {
            refreshCurrentList()
            lastPageIndex = viewpager.currentItem
        }
        // All three tabs are reset instantly to the unselected colour and 0.8 scale, then only the
        // selected one is coloured and grown back to full size over 200 ms.
        tab1.textColorResource = R.color.gra33
        tab2.textColorResource = R.color.gra33
        tab3.textColorResource = R.color.gra33

        tab1.animate().scaleX(0.8f).scaleY(0.8f).setDuration(0).start()
        tab2.animate().scaleX(0.8f).scaleY(0.8f).setDuration(0).start()
        tab3.animate().scaleX(0.8f).scaleY(0.8f).setDuration(0).start()

        // Matches by equality, so selectedTab must be one of the three tabs; any other view leaves
        // every tab unselected.
        when (selectedTab) {
            tab1 -> {
                tab1.textColorResource = R.color.color_red_qq
                tab1.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start()
            }
            tab2 -> {
                tab2.textColorResource = R.color.color_red_qq
                tab2.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start()
            }
            tab3 -> {
                tab3.textColorResource = R.color.color_red_qq
                tab3.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, e.g. when returning from WithDrawActivity, and this also
        // provides the first load.
        refreshCurrentList()
    }

    private fun refreshCurrentList() {
        // Only the visible list shows the spinner; onMessage clears it on error, or the list's
        // setData handles it on success.
        when(viewpager.currentItem){
            0-> rebateList.setRefreshing(true)
            1-> withdrawList.setRefreshing(true)
            2-> transformList.setRefreshing(true)
        }
        // Passes the page index plus one, so page 0 asks with 1 and page 2 with 3; both callbacks
        // post to the handler and do not touch views directly.
        getRedPacketPresenter().fetchRedpacketRecord(object : SessionErrorHandler() {
            override fun handleError(reason: String, request: Int) {
                this@MyRedPacketActivity.sendMessage(0,reason)
            }

            override fun onFinish() {
                this@MyRedPacketActivity.sendEmptyMessage(1)
            }
        }, viewpager.currentItem + 1)
    }

    /**
     * Creates the repository once and reuses it, so onMessage reads back records from the same
     * instance that fetched them.
     */
    private fun getRedPacketPresenter(): InviteRepository {
        if (null == redPacketPresenter) {
            redPacketPresenter = InviteRepository()
        }
        return redPacketPresenter!!
    }
}
