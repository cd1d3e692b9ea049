/*
 * Shows the user's balance and, when opened with the URI query parameter from=1, a three-page
 * pager of record lists that page through one shared BalanceRecords loader. Network callbacks do
 * not touch views directly; they post message codes, and onMessage dispatches them. STATUS_BIND
 * rebinds the balance text and the list for the current tab, the error codes show the reason, and
 * STATUS_SHOW_DEPOSIT opens the transfer dialog. A transfer runs in order: loadBalanceState, then
 * showRechargeDialog, then submitTransfer, and a success triggers refreshUserBalance. tabIndex
 * records which page's data is bound and keeps the same page from being reloaded.
 */
package com.zenbeto.mango.activity.account

import android.os.Bundle
import android.os.Message
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.pelmebex.log.DateUtils
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.pelmebex.app.formatYuan
import com.pelmebex.app.openWebPage
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.bean.getENUMStr
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.ui.list.AutoListenerAdapter
import com.zenbeto.mango.core.ui.list.AutoRecycleView
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.page.GbRechargeDialog
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.ChangeTicketApi
import com.zenbeto.mango.service.network.api.WalletApi
import com.zenbeto.mango.service.network.bean.BalanceDetailedBean
import com.zenbeto.mango.service.network.bean.GBCZBean
import com.zenbeto.mango.service.network.bean.YetxBean
import com.zenbeto.mango.service.network.body.BodyToChange
import com.zenbeto.mango.service.network.impl.BalanceRecords
import com.zenbeto.mango.service.network.impl.TicketChargeRepository2
import com.zenbeto.mango.service.network.impl.WalletLoader
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColorResource

class MyBalanceActivity : WqUmengActivity() {

    /**
     * Width of the tab underline, set to one third of the tab bar after layout. It stays 0 until
     * then, so an earlier onPageScrolled moves the line only by the pixel offset term.
     */
    private var lineWidth = 0

    /**
     * The three pages are lateinit and exist only after setupPages, which runs only when
     * fromSource is "1".
     */
    private lateinit var auto1: AutoRecycleView
    private lateinit var auto2: AutoRecycleView
    private lateinit var auto3: AutoRecycleView
    /**
     * The service fields start null and are created on first use by the get...Service helpers, so
     * each is one instance for the activity's life.
     */
    private var balanceNetwork: BalanceRecords? = null
    private var userNetwork: WalletApi? = null
    /**
     * Dialog input scaled by 100, for example "12.34" gives 1234.0, which submitTransfer rounds to
     * the Int 1234.
     */
    private var transferAmount = 0.0
    private var transferService: ChangeTicketApi? = null

    /**
     * Pager index (0..2) whose list is bound. -1 means none yet, so the first updateTabStyle call
     * always loads a page.
     */
    private var tabIndex = -1
    /**
     * Value of the "from" query parameter. "1" enables the record pager.
     */
    private var fromSource = ""

    override fun createTitleView(): Any? = TitleBackBtnCenterTvView(this)

    /**
     * Order of insertion fixes pager positions: auto1 is page 0, auto2 page 1, auto3 page 2.
     */
    private var views = ArrayList<AutoRecycleView>()

    /**
     * Page numbers of the three lists, 1-based. Load-more increments them and refresh resets them
     * to 1.
     */
    private var pageIndex1 = 1
    private var pageIndex2 = 1
    private var pageIndex3 = 1

    /**
     * Message codes that callbacks post and onMessage dispatches.
     */
    companion object {
        private const val STATUS_BIND = 0
        private const val STATUS_ERR = 1
        private const val STATUS_SHOW_DEPOSIT = 9
        private const val STATUS_DEPOSIT = 10
        private const val STATUS_DEPOSIT_ERR = 11
    }

    override fun createHandler(): ActivityHandler<MyBalanceActivity> = ActivityHandler(this)

    override fun getLayoutId() = R.layout.activity_my_balance

    override fun onMessage(msg: Message) {
        when (msg.what) {
            STATUS_BIND -> bindListData()
            // Reads the error text from the message bundle under the key "msg" and passes it
            // through extractCode before showing it.
            STATUS_ERR -> Toast.makeText(this, msg.data.getString("msg").extractCode().toString(), Toast.LENGTH_SHORT).show()
            STATUS_SHOW_DEPOSIT -> {
                showRechargeDialog()
            }
            STATUS_DEPOSIT -> {
                toast("")
                // After a successful transfer the wallet is fetched again, which ends in
                // STATUS_BIND and redraws the balance.
                refreshUserBalance()
            }
            STATUS_DEPOSIT_ERR -> {
                toast(msg.data.getString("msg").extractCode())
            }
        }
    }

    override fun initData(bundle: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("")
        // Wrapped in tryOrNull so a missing intent URI or parameter does not stop initialization.
        // fromSource then keeps its empty default.
        tryOrNull {
            fromSource = intent.data.getQueryParameter("from")
        }

        setupListeners()
    }

    private fun setupListeners() {
        // Only this source shows the record pager and hides the msg text. Otherwise no list is set
        // up, and tabIndex stays -1.
        if ("1" == fromSource) {
            val view = findViewById<TextView>(R.id.msg)
            view.setViewVisible(false)
            setupPages()
        }

        findViewById<TextView>(R.id.to_change).setDebouncedClickListener {
            loadBalanceState()
        }

        findViewById<TextView>(R.id.balance_re).setDebouncedClickListener {
            startActivity<MGBRechargeActivity>()
        }

        findViewById<TextView>(R.id.go_tx).setDebouncedClickListener {
            openWebPage("", AppConstants.paymentAgreementUrl)
        }
    }

    /**
     * Fetches the recharge settings first so the dialog can show the weekly limit. Both success
     * and error open the dialog, so on error it shows whatever gbRecharge already holds.
     */
    private fun loadBalanceState() {
        getUserService().fetchGbRecharge(object : SessionErrorHandler() {

            override fun onFinish() {
                sendEmptyMessage(STATUS_SHOW_DEPOSIT)
            }

            override fun handleError(reason: String, code: Int) {
                sendEmptyMessage(STATUS_SHOW_DEPOSIT)
            }
        })
    }

    private fun showRechargeDialog() {
        val dialog = GbRechargeDialog(this)
        // The dialog gets two message texts: the limit from gbRecharge and the cached session
        // balance formatted as yuan.
        dialog.setMessage("我的余额转成果币后不可退还，请您转换时确认，每7天只有${getUserService().gbRecharge.transformMangoBalanceLimit}")
                .setMessage("我的余额：${UserSession.instance.balance.toString().formatYuan()}元").setOnCommit {
                    s ->
                    if (s.toDoubleOrNull() != null) {
                        transferAmount = s.toDouble() * 100
                        dialog.dismiss()
                        submitTransfer()
                    }
                }.show()
    }

    private fun setupPages() {
        findViewById<RelativeLayout>(R.id.vp_lin).setViewVisible(true)
        findViewById<ViewPager>(R.id.vp).setViewVisible(true)
        // The tab bar's width is known only after layout, hence the post. The underline is then
        // sized to one tab, for example a 1080 px bar gives 360 px.
        findViewById<LinearLayout>(R.id.ll_tab).post {
            lineWidth = findViewById<LinearLayout>(R.id.ll_tab).width / 3
            findViewById<View>(R.id.line).layoutParams.width = lineWidth
            findViewById<View>(R.id.line).requestLayout()
        }

        // auto1 uses a different page layout from the other two.
        auto1 = layoutInflater.inflate(R.layout.czmx_vp_y, null) as AutoRecycleView
        auto2 = layoutInflater.inflate(R.layout.czmx_vp, null) as AutoRecycleView
        auto3 = layoutInflater.inflate(R.layout.czmx_vp, null) as AutoRecycleView

        views.add(auto1)
        views.add(auto2)
        views.add(auto3)

        auto1.setAutoListener(object : AutoListenerAdapter() {
            // Load-more asks for the next page, for example page 2 after the first load. The data
            // lands in BalanceRecords and is bound on STATUS_BIND.
            override fun onLoadMore() {
                super.onLoadMore()
                pageIndex1 += 1
                loadPageData(1, pageIndex1)
            }

            override fun onRefresh() {
                super.onRefresh()
                pageIndex1 = 1
                loadPageData(1, pageIndex1)
            }

            override fun onBind(holder: RecyclerViewHolder, item: Any, position: Int) {
                // The cast fails with ClassCastException if the list holds anything but
                // BalanceDetailedBean.
                val itemValue = item as BalanceDetailedBean
                holder.setText(R.id.item_bill_tv_title, itemValue.signal)
                        .setText(R.id.item_bill_tv_money, String.format(getString(R.string.how_much_cyn), itemValue.amount.toString().formatYuan()))
                        .setText(R.id.item_bill_tv_time, DateUtils.formatDate(itemValue.createdAt.extractCode()))
                        .setVisibility(R.id.item_bill_tv_channel, View.GONE)
                        .findViewById<ImageView>(R.id.item_bill_img).setImageResource(if (itemValue.signal == "") R.drawable.bg_red_qq_oval else R.drawable.bg_green_4radius)
                // Row clicks are turned off, so rows are display-only.
                holder.findViewById<RelativeLayout>(R.id.item_bill_list_root).isClickable = false
            }

            override fun onEmpty(empty: TextView, empty_img: ImageView) {
                super.onEmpty(empty, empty_img)
                empty.text = "抱歉，您还没有交易记录！"
                empty_img.backgroundResource = R.drawable.icon_data_empty
            }

        })

        auto2.setAutoListener(object : AutoListenerAdapter() {
            override fun onLoadMore() {
                super.onLoadMore()
                pageIndex2 += 1
                loadPageData(2, pageIndex2)
            }

            override fun onRefresh() {
                super.onRefresh()
                pageIndex2 = 1
                loadPageData(2, pageIndex2)
            }

            override fun onBind(holder: RecyclerViewHolder, item: Any, position: Int) {
                // The title text comes from getENUMStr, which maps the signal through
                // Constants.FN_BALANCE_BILL_SIGNAL.
                val itemValue = item as GBCZBean
                holder.setText(R.id.item_bill_tv_title, getENUMStr(Constants.FN_BALANCE_BILL_SIGNAL, itemValue.signal))
                        .setText(R.id.item_bill_tv_money, String.format(getString(R.string.how_much_cyn), itemValue.amount.toString().formatYuan()))
                        .setText(R.id.item_bill_tv_time, DateUtils.formatDate(itemValue.createdAt.extractCode()))
                        .setText(R.id.item_bill_tv_channel, if ((itemValue.ticket ?: GBCZBean.TI::class.java.newInstance()).channel == "") "" else "")
                        .setVisibility(R.id.item_bill_tv_channel, View.VISIBLE)
                holder.findViewById<RelativeLayout>(R.id.item_bill_list_root).isClickable = false
            }

            override fun onEmpty(empty: TextView, empty_img: ImageView) {
                super.onEmpty(empty, empty_img)
                empty.text = "抱歉，您还没有充值记录！"
                empty_img.backgroundResource = R.drawable.icon_data_empty
            }

        })

        auto3.setAutoListener(object : AutoListenerAdapter() {
            override fun onLoadMore() {
                super.onLoadMore()
                pageIndex3 += 1
                loadPageData(3, pageIndex3)
            }

            override fun onRefresh() {
                super.onRefresh()
                pageIndex3 = 1
                loadPageData(3, pageIndex3)
            }

            override fun onBind(holder: RecyclerViewHolder, item: Any, position: Int) {
                // Withdrawal rows show the record's state as the title and its channel in the
                // channel field.
                val itemValue = item as YetxBean
                holder.setText(R.id.item_bill_tv_title, itemValue.state)
                        .setText(R.id.item_bill_tv_money, String.format(getString(R.string.how_much_cyn), itemValue.amount.toString().formatYuan()))
                        .setText(R.id.item_bill_tv_time, DateUtils.formatDate(itemValue.createdAt.extractCode()))
                        .setText(R.id.item_bill_tv_channel, itemValue.channel)
                        .setVisibility(R.id.item_bill_tv_channel, View.VISIBLE)

                holder.findViewById<RelativeLayout>(R.id.item_bill_list_root).isClickable = false
            }

            override fun onEmpty(empty: TextView, empty_img: ImageView) {
                super.onEmpty(empty, empty_img)
                empty.text = "抱歉，您还没有提现记录！"
                empty_img.backgroundResource = R.drawable.icon_data_empty
            }

        })

        // The pager keeps all three pages in views. instantiateItem attaches the held view, and
        // destroyItem detaches it without discarding it, so list contents and scroll state survive
        // page changes.
        findViewById<ViewPager>(R.id.vp).adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, `object`: Any) = view === `object` as View

            override fun getCount() = views.size

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                container.addView(views[position])
                return views[position]
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(views[position])
            }
        }
        findViewById<ViewPager>(R.id.vp).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Moves the underline with the swipe, using integer arithmetic. With lineWidth
                // 360, position 1 and 540 offset pixels, translateX = 360 + 540 / 3 = 540.
                val translateX = position * lineWidth + positionOffsetPixels / views.size
                findViewById<View>(R.id.line).animate().setDuration(0).translationX(translateX.toFloat()).scaleX(0.6F).start()
            }

            // Swiping selects a page here. Tab clicks also call updateTabStyle directly, and the
            // tabIndex check keeps the same page from loading twice.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        updateTabStyle(findViewById(R.id.tab1))
                    }
                    1 -> {
                        updateTabStyle(findViewById(R.id.tab2))
                    }

                    2 -> {
                        updateTabStyle(findViewById(R.id.tab3))
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}

        })

        // Initial call: the current item 0 differs from tabIndex -1, so page 0 loads its first
        // page and tab1 is highlighted.
        updateTabStyle(findViewById(R.id.tab1))


        findViewById<TextView>(R.id.tab1).setDebouncedClickListener {
            findViewById<ViewPager>(R.id.vp).setCurrentItem(0)
            updateTabStyle(findViewById(R.id.tab1))
        }

        findViewById<TextView>(R.id.tab2).setDebouncedClickListener {
            findViewById<ViewPager>(R.id.vp).setCurrentItem(1)
            updateTabStyle(findViewById(R.id.tab2))
        }

        findViewById<TextView>(R.id.tab3).setDebouncedClickListener {
            findViewById<ViewPager>(R.id.vp).setCurrentItem(2)
            updateTabStyle(findViewById(R.id.tab3))
        }

    }

    /**
     * Reads whatever the shared BalanceRecords holds, so it must be the same instance the loads
     * wrote to. When tabIndex is -1, no branch matches and the lateinit pages are not touched.
     */
    private fun bindListData() {
        val detailedRecords = getBalanceService().balanceDetails
        val czRecords = getBalanceService().gbczRecords
        val txRecords = getBalanceService().yetxRecords

        findViewById<TextView>(R.id.mgb_balance).text = UserSession.instance.balance.toString().formatYuan()
        when (tabIndex) {
            0 -> auto1.setData(detailedRecords)
            1 -> auto2.setData(czRecords)
            2 -> auto3.setData(txRecords)
        }
    }

    /**
     * Pager items run 0..2, but loadPageData takes tab numbers 1..3. The tab view passed in picks
     * which one loads page 1, and then only when the pager has moved off tabIndex.
     */
    private fun updateTabStyle(view: TextView) {
        if (findViewById<ViewPager>(R.id.vp).currentItem != tabIndex) {
            tabIndex = findViewById<ViewPager>(R.id.vp).currentItem
            if (view == findViewById<TextView>(R.id.tab1)) {
                loadPageData(1, 1)
            } else if (view == findViewById<TextView>(R.id.tab2)) {
                loadPageData(2, 1)
            } else if (view == findViewById<TextView>(R.id.tab3)) {
                loadPageData(3, 1)
            }
        }
        // Every tab is reset to the grey colour and 0.8 scale at once, and then the given tab is
        // enlarged to full size over 200 ms in the highlight colour.
        findViewById<TextView>(R.id.tab1).textColorResource = R.color.gra33
        findViewById<TextView>(R.id.tab2).textColorResource = R.color.gra33
        findViewById<TextView>(R.id.tab3).textColorResource = R.color.gra33
        findViewById<TextView>(R.id.tab1).animate().scaleX(0.8F).scaleY(0.8F).setDuration(0).start()
        findViewById<TextView>(R.id.tab2).animate().scaleX(0.8F).scaleY(0.8F).setDuration(0).start()
        findViewById<TextView>(R.id.tab3).animate().scaleX(0.8F).scaleY(0.8F).setDuration(0).start()

        view.textColorResource = R.color.color_red_qq
        view.animate().scaleX(1.0F).scaleY(1.0F).setDuration(200).start()
    }

    override fun onResume() {
        super.onResume()
        // The balance refreshes each time the activity comes to the foreground. The resulting
        // STATUS_BIND also rebinds the current list.
        refreshUserBalance()
    }

    /**
     * tab 1 loads balance details, 2 loads recharge records and 3 loads withdrawal records. Any
     * other value does nothing. Every success posts STATUS_BIND, and every error posts STATUS_ERR
     * with the reason.
     */
    fun loadPageData(tab: Int, pageIndex: Int) {
        when (tab) {
            1 -> getBalanceService().loadBalanceDetails(object : Callback {
                override fun onFinish() {
                    sendEmptyMessage(STATUS_BIND)
                }

                override fun onError(reason: String, code: Int) {
                    sendMessage(STATUS_ERR, reason)
                }

            }, pageIndex)
            2 -> getBalanceService().loadGbczRecords(object : Callback {
                override fun onFinish() {
                    sendEmptyMessage(STATUS_BIND)
                }

                override fun onError(reason: String, code: Int) {
                    sendMessage(STATUS_ERR, reason)
                }

            }, pageIndex)
            3 -> getBalanceService().loadYetxRecords(object : Callback {
                override fun onFinish() {
                    sendEmptyMessage(STATUS_BIND)
                }

                override fun onError(reason: String, code: Int) {
                    sendMessage(STATUS_ERR, reason)
                }

            }, pageIndex)
        }
    }

    private fun submitTransfer() {
        // Sends the scaled amount rounded to the nearest Int. Success posts STATUS_DEPOSIT and
        // error posts STATUS_DEPOSIT_ERR.
        getTransferService().submitChange(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(STATUS_DEPOSIT)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(STATUS_DEPOSIT_ERR, reason)
            }
        }, BodyToChange().apply { amount = Math.round(transferAmount).toInt() })
    }

    private fun refreshUserBalance() {
        getUserService().fetchMyWallet(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(STATUS_BIND)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(STATUS_ERR, reason)
            }
        })
    }

    /**
     * Creates the service on first call and reuses it after that. The !! holds because the field
     * was just assigned.
     */
    private fun getTransferService(): ChangeTicketApi {
        if (transferService == null) {
            transferService = TicketChargeRepository2()
        }
        return transferService!!
    }

    private fun getUserService(): WalletApi {
        if (userNetwork == null) {
            userNetwork = WalletLoader()
        }
        return userNetwork!!
    }

    private fun getBalanceService(): BalanceRecords {
        if (balanceNetwork == null) {
            balanceNetwork = BalanceRecords()
        }
        return balanceNetwork!!
    }
}
