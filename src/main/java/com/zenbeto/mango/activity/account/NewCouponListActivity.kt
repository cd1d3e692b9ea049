/*
 * Shows the user's cards and coupon count, fetched through WalletRepository2 on every resume.
 * Network callbacks never touch views; they post numbered messages that onMessage dispatches on
 * the activity handler. Message 0 shows an error toast, 1 binds the list, 2 reloads, and 3 shows a
 * success toast and reloads. Binding reads the repository's card list and copies it into the
 * shared cards list, which the adapter indexes by position. It then attaches the adapter on the
 * first bind and notifies it afterwards. Buttons open the redemption dialog and related screens.
 */
package com.zenbeto.mango.activity.account

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.zenbeto.mango.R
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.time.reformatDate
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.adapter.BaseRecyclerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.bean.CardListBean
import com.zenbeto.mango.service.network.impl.WalletRepository2
import com.zenbeto.mango.util.DialogUtils
import com.zenbeto.mango.util.PayStateListener
import org.jetbrains.anko.startActivity

class NewCouponListActivity : WqUmengActivity() {

    /**
     * Created once by refreshCouponAdapter and reused; its non-null state decides whether
     * bindCardList attaches or notifies.
     */
    private var adapter: CouponAdapter? = null
    /**
     * Every call site goes through getWalletRepository, so fetchCardList, redeemCode and
     * getCardList all act on this one instance.
     */
    private var presenter: WalletRepository2? = null
    /**
     * Cleared and refilled in place, never reassigned, because the adapter was built with this
     * list and convert indexes it directly by position.
     */
    private var cards: ArrayList<CardListBean.CardsBean> = ArrayList()

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvRightTvView(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_new_coupon_list
    }

    override fun initData(savedInstanceState: Bundle?) {
        val titleView: TitleBackBtnCenterTvRightTvView = contentView as TitleBackBtnCenterTvRightTvView
        titleView.setCenterText("我的卡券").setRightText("卡券记录").setRightClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The "from" extra selects which record the detail screen shows; the ll_coupon row
                // opens the same activity with "coupon".
                startActivity<CouponDetialActivity>("from" to "card")
            }
        })
        initListeners()
    }

    /**
     * 初始化界面
     */
    private fun initListeners() {
        findViewById<ShapeView>(R.id.change_coupon).setDebouncedClickListener {
            DialogUtils.showChangeCoupon(this@NewCouponListActivity, object : PayStateListener() {
                override fun onExchangeCode(code: String) {
                    super.onExchangeCode(code)
                    showWaiting()
                    // The string the dialog passes is sent as the code to redeem.
                    // Success posts message 3, so the card list is reloaded afterwards.
                    getWalletRepository().redeemCode(object : SessionErrorHandler() {
                        override fun onFinish() {
                            sendEmptyMessage(3)
                        }

                        override fun handleError(reason: String, code: Int) {
                            // A failed redemption posts message 0 with the reason, so the user
                            // gets a toast and the list is not reloaded.
                            sendMessage(0, reason)
                        }

                    }, code)
                }
            })
        }
        findViewById<ShapeView>(R.id.margin_manager).setDebouncedClickListener {
            startActivity<MarginManagerActivity>()
        }
        findViewById<LinearLayout>(R.id.ll_coupon).setDebouncedClickListener {
            startActivity<CouponDetialActivity>("from" to "coupon")
        }
        findViewById<ShapeView>(R.id.margin_dispatch).setDebouncedClickListener {
            startActivity<DispatchListActivity>()
        }
    }

    override fun onResume() {
        super.onResume()
        // Cards load on every resume, including the first one after initData, so returning from
        // any launched screen refetches the list.
        loadCards()
    }

    private fun loadCards() {
        // Success posts message 1 and failure posts message 0 with the reason; binding therefore
        // runs on the activity handler, not inside the callback.
        getWalletRepository().fetchCardList(object : SessionErrorHandler() {
            override fun handleError(reason: String, code: Int) {
                sendMessage(0, reason)
            }

            override fun onFinish() {
                sendEmptyMessage(1)

            }
        })
    }


    private fun getWalletRepository(): WalletRepository2 {
        // Created on first use and then kept, so later calls return the same repository.
        if (presenter == null) {
            presenter = WalletRepository2()
        }
        return presenter!!
    }


    private fun bindCardList() {
        val cardListBean = getWalletRepository().getCardList()
        // The count comes straight from couponNum; for example, 3 is shown as "3张".
        findViewById<TextView>(R.id.coupon_count).text = "${cardListBean.couponNum}张"
        // With vertical scrolling and nested scrolling turned off, the list lays out all its rows
        // and leaves scrolling to the enclosing layout. A new layout manager is set on every bind.
        findViewById<RecyclerView>(R.id.list).layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean {
                return false //返回false，垂直滚动不可用
            }
        }
        findViewById<RecyclerView>(R.id.list).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.list).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.list).isFocusable = false
        // The adapter is attached only on the first refresh. Later refreshes notify it, and
        // refreshCouponAdapter has refilled the data by then in both cases.
        if (adapter != null) {
            refreshCouponAdapter().notifyDataSetChanged()
        } else {
            findViewById<RecyclerView>(R.id.list).adapter = refreshCouponAdapter()
        }

    }


    private fun refreshCouponAdapter(): CouponAdapter {
        cards.clear()
        // The repository's cards pass through orEmptyList before copying. With 0 cards, both my_bt
        // and the list are hidden; with 2, both are shown.
        cards.addAll(orEmptyList(getWalletRepository().getCardList().cards))
        if (adapter == null) {
            adapter = CouponAdapter(cards, R.layout.item_card_list)
        }

        val list = findViewById<RecyclerView>(R.id.list)
        val bt = findViewById<TextView>(R.id.my_bt)
        bt.setViewVisible(cards.isNotEmpty())
        list.setViewVisible(cards.isNotEmpty())
        // Always the same adapter instance after the first call, holding the freshly copied cards.
        return adapter!!
    }


    private inner class CouponAdapter(list: List<CardListBean.CardsBean>, layoutId: Int) : BaseRecyclerAdapter<CardListBean.CardsBean>(list, layoutId) {
        override fun convert(holder: RecyclerViewHolder, item: CardListBean.CardsBean, position: Int) {
            // Reads the activity's cards by position instead of the item argument, so it depends
            // on cards matching what the adapter holds.
            val b = cards[position]
            holder.setText(R.id.card_name, b.name)
            val desc = holder.findViewById<TextView>(R.id.desc)
            val dep = holder.findViewById<TextView>(R.id.region_tv)
            // Only 通勤卡 shows a region, wrapped in full-width brackets; a regionName of X is shown
            // as "（X）".
            if (b.name == "通勤卡") {
                dep.visibility = View.VISIBLE
                dep.text = "（${b.regionName}）"
            } else {
                dep.visibility = View.GONE
            }
            val bt = holder.findViewById<ShapeView>(R.id.bt)
            val config: ShapeView.ShapeConfig = bt.config
            // Unpaid pass or commute cards show 购买, and the renewal state shows 续卡; both get a
            // white fill and a stroke and become clickable. Any other state shows 生效中 with no
            // stroke and no click.
            if (b.state == Constants.PassCardPurchaseState.未支付 || b.state == Constants.CommuteCardPurchaseState.未支付 || b.state == Constants.DepositFreeCardPurchaseState.续卡) {
                bt.text = if (b.state == Constants.PassCardPurchaseState.未支付) {
                    "购买"
                } else if (b.state == Constants.CommuteCardPurchaseState.未支付) {
                    "购买"
                } else {
                    "续卡"
                }
                config.setFillColor(Color.parseColor("#ffffff"))
                config.setStrokeVisible(true)
                bt.config = config
                bt.isClickable = true
                bt.setDebouncedClickListener {
                    // The click is routed by card name. A name matching none of the three
                    // branches, or a state of 1, does nothing.
                    if (b.name == "畅行卡" && b.state != 1) {
                        startActivity<CardActivity>()
                    } else if (b.name == "通勤卡" && b.state != 1) {
                        startActivity<CardCommutesActivity>()
                    } else if (b.name == "免押金卡" && b.state != 1) {
                        startActivity<DepositActivity>()
                    }
                }
            } else {
                // An alpha of 00 makes this fill fully transparent, so the active label has no
                // button background.
                config.setFillColor(Color.parseColor("#00ffffff"))
                config.setStrokeVisible(false)
                bt.config = config
                bt.text = "生效中"
                bt.isClickable = false
            }
            if (b.name == "畅行卡") {
                // For example, a paid 畅行卡 with validDuration 30 reads "30天免费畅行".
                desc.text = if (b.state == Constants.PassCardPurchaseState.未支付) {
                    "有效期内免费骑行"
                } else {
                    "${b.validDuration}天免费畅行"
                }
            } else if (b.name == "通勤卡") {
                desc.text = if (b.state == Constants.CommuteCardPurchaseState.未支付) {
                    "仅限购卡城市使用，不支持退还"
                } else {
                    "有效期至：" + b.expiredAt.reformatDate(Constants.时间解析格式.年月日时分秒)
                }

            } else {
                // Any name other than 畅行卡 or 通勤卡 falls into this deposit-free branch.
                desc.text = if (b.state == Constants.DepositFreeCardPurchaseState.立即免押) {
                    "有效期内免押骑行"
                } else {
                    "有效期至：" + b.expiredAt.reformatDate(Constants.时间解析格式.年月日时分秒)
                }

            }

        }
    }


    override fun createHandler(): ActivityHandler<NewCouponListActivity> {
        // Messages posted from the network callbacks arrive at onMessage through this handler.
        return ActivityHandler(this)
    }

    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                // The toast shows the result of extractCode on the "msg" string in the message
                // data.
                Toast.makeText(this, extractCode(msg.data.getString("msg")).toString(), Toast.LENGTH_SHORT).show()
            }
            1 -> {
                bindCardList()
            }
            2 -> {
                // Message 2 reloads without a toast; message 3 adds the redemption success toast
                // first.
                loadCards()
            }
            3 -> {
                Toast.makeText(this@NewCouponListActivity, "优惠券兑换成功", Toast.LENGTH_SHORT).show()
                loadCards()
            }
        }
    }


}
