/*
 * Shows the invite-friend rebate screen: the user's rank, rebate total and invite count, a marquee
 * of recent records, a countdown and a ranking list, plus entries to red packets, invited friends
 * and a share dialog. InviteRepository, created lazily, makes the network calls. Its callbacks
 * post numbered messages to the activity handler, and onMessage turns them into state changes or
 * UI updates. Each onResume refetches the invest data and rebinds the views through message 4.
 * Share info is fetched at start, and dataLoaded decides whether a share tap opens the dialog at
 * once or first fetches and then shows it through message 3.
 */
package com.zenbeto.mango.activity.account

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareConfig
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.pelmebex.app.openWebPage
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.time.formatTrimmed
import com.zenbeto.mango.core.wegdit.adapter.BaseRecyclerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.clockview.MyClockView
import com.zenbeto.mango.core.wegdit.marquee.MarqueeTextView
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.bean.InvestShareBean
import com.zenbeto.mango.service.network.impl.InviteRepository
import com.zenbeto.mango.util.ShareDialog
import com.zenbeto.mango.util.StatsReporter
import org.jetbrains.anko.startActivity

class InvestFriendActivity :WqUmengTouchActivity(){

    /**
     * Created on first use by getNetworkManager; every request and cached bean read goes through
     * this one instance.
     */
    private var networkManager:InviteRepository?=null
    /**
     * Set by messages 1 and 3 once share info has arrived; requestShareInfo checks it to choose
     * between opening the dialog and fetching first.
     */
    private var dataLoaded=false
    private var rankingAdapter:RankingAdapter?=null
    /**
     * Backing list handed to RankingAdapter; it is filled only when the adapter is first built, so
     * later rebinds keep the entries from that moment.
     */
    private var rankList =ArrayList<InvestShareBean.UserList>()
    private val marqueeList=ArrayList<String>()
    /**
     * One listener reused for every share dialog this screen opens.
     */
    private val shareListener=UmengShareListener()

    override fun getLayoutId(): Int =R.layout.activity_invest_friend

    override fun createTitleView(): Any=TitleBackBtnCenterTvRightTvView(this)

    override fun createHandler(): Handler= ActivityHandler(this)

    // 1: share info loaded, 2: error, 3: share info loaded before sharing, 4: invest info refreshed
    override fun onMessage(msg: Message) {
        when(msg.what){
            1->dataLoaded=true
            2-> Toast.makeText(this, msg.data.getString("msg").extractCode(), Toast.LENGTH_SHORT).show()
            3->{
                dataLoaded=true
                // dataLoaded is now true, so this call opens the share dialog instead of fetching
                // again.
                requestShareInfo(3)
            }
            4-> bindData()
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        (getContentView() as TitleBackBtnCenterTvRightTvView)
                .setCenterText("")
                .setRightText("")
                .setRightClickListener( View.OnClickListener {
                    // The title's right text opens the rebate rule page through openWebPage.
                    this@InvestFriendActivity.openWebPage("",
                            AppConstants.shareRebateRuleUrl)
                })

        initJumpType()
        initShareConfig()

        initData()
        initClickListeners()
    }


    private fun initJumpType(){
        // A missing extra yields -1; only positive values are reported, always with 1 as the
        // second argument.
        val jumpType=this.intent.getIntExtra("jumpType",-1)
        if(jumpType>0){
            StatsReporter.reportInviteStatistics(jumpType,1)
        }
    }

    private fun initShareConfig(){
        UMShareAPI.get(this)
        val config=UMShareConfig().apply {
            isNeedAuthOnGetUserInfo(false)
            isOpenShareEditActivity(true)
            setSinaAuthType(1)
            setFacebookAuthType(1)
        }
    }

    /**
     * Shows the waiting indicator and fetches share info with type 1, which only marks the data as
     * loaded and opens no dialog.
     */
    private fun initData(){
        showWaiting()
        requestShareInfo(1)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first, so the numbers, marquee and countdown are
        // refreshed whenever the user returns; success posts message 4, which calls bindData.
        getNetworkManager().fetchInvestShare(object : SessionErrorHandler(){
            override fun onFinish() {sendEmptyWaitMessage(4)}
            override fun handleError(reason: String, code: Int) {
                sendWaitMessage(2,reason)
            }

        })
    }

    /**
     * type is the message code posted after a successful fetch: 1 only records that data is
     * loaded, while 3 comes back here to show the dialog. Any error posts message 2 with the
     * reason, whatever the type.
     */
    private fun requestShareInfo(type: Int){
        if(dataLoaded){
            ShareDialog(this,getNetworkManager().getShareInfo(),shareListener).showShareDialog()
        }else{
            getNetworkManager().fetchShareInfo(object : SessionErrorHandler(){
                override fun onFinish() {sendEmptyMessage(type)}
                override fun handleError(reason: String, code: Int) {
                    sendMessage(2,reason)
                }

            })
        }
    }


    private fun initClickListeners(){
        findViewById<LinearLayout>(R.id.red_packet).setDebouncedClickListener {
            startActivity<MyRedPacketActivity>()
        }

        findViewById<LinearLayout>(R.id.invest_friend).setDebouncedClickListener {
            startActivity<MyInvestFriendActivity>()
        }

        // Before share info has arrived, a tap fetches it first and the dialog opens from message
        // 3.
        findViewById<LinearLayout>(R.id.ll_share).setDebouncedClickListener {
            requestShareInfo(3)
        }
    }

    private fun bindData(){
        val shareBean=getNetworkManager().getInvestShare()
        shareBean.run {
            // Cleared first because bindData runs on every resume and would otherwise append the
            // same records again.
            marqueeList.clear()
            latestRecords.orEmptyList().forEach {
                // Each entry is the phone text followed directly by the trimmed amount, with no
                // separator.
                marqueeList.add("${it.tel}${formatTrimmed(it.amount)}")
            }

            // The marquee is only ever made visible here; an empty list leaves it in whatever
            // state the layout or an earlier bind set.
            if(marqueeList.isNotEmpty()){
                findViewById<MarqueeTextView>(R.id.marqueeTv).run {
                    setViewVisible(this,true)
                    setTexts(marqueeList)
                }
            }

            // Inside run, this is the bean, so visibility follows the fetched rank list, not the
            // activity's rankList field.
            setViewVisible(findViewById<LinearLayout>(R.id.ll_ranking),this.rankList.orEmptyList().isNotEmpty())
            // -1 means the user has no rank. Otherwise the zero-based rank is shown one-based,
            // e.g. 0 is shown as "1".
            if(ranking.toInt()!=-1){
                findViewById<TextView>(R.id.mine_ranking).run {
                    text="${ranking.toInt()+1}"
                }
            }else{
                findViewById<TextView>(R.id.mine_ranking).run {
                    text=""
                }
            }
            findViewById<TextView>(R.id.mine_money).run {
                text="${formatTrimmed(invitedRebate)}"
            }
            findViewById<TextView>(R.id.mine_count).run {
                text="$invitedCount"
            }

            // The same count and rebate also fill this second pair of views.
            findViewById<TextView>(R.id.invest_count).run {
                text="$invitedCount"
            }

            findViewById<TextView>(R.id.invest_money).run {
                text="${formatTrimmed(invitedRebate)}"
            }

            findViewById<MyClockView>(R.id.clockView).run {
                // Restarted on every bind with the remaining time from the latest fetch.
                setDownCountTime(residueTime.toLong())
                startCountDown()
            }

            findViewById<RecyclerView>(R.id.list).run {
                // Vertical scrolling and nested scrolling are turned off so the list lays out all
                // its rows and leaves scrolling to its container.
                layoutManager=object : LinearLayoutManager(this@InvestFriendActivity){
                    override fun canScrollVertically(): Boolean = false
                }
                isNestedScrollingEnabled=false
                setHasFixedSize(true)
                isFocusable=false
                adapter=getRankingAdapter()
            }
        }
    }

    private fun getRankingAdapter():RankingAdapter{
        // The adapter and its list are built only once; later calls return the same instance
        // without reloading rankList.
        if(rankingAdapter==null){
            rankList.clear()
            rankList.addAll(getNetworkManager().getInvestShare().rankList.orEmptyList())
            rankingAdapter= RankingAdapter(rankList, R.layout.item_invest_ranking)
        }
        return rankingAdapter!!
    }

    private fun getNetworkManager():InviteRepository{
        if(networkManager==null){
            networkManager=InviteRepository()
        }
        return networkManager!!
    }

    private inner class RankingAdapter(ds: List<InvestShareBean.UserList>, layoutId: Int)
        : BaseRecyclerAdapter<InvestShareBean.UserList>(ds, layoutId) {
        override fun convert(holder: RecyclerViewHolder?, item: InvestShareBean.UserList?, index: Int) {
            // missing nested objects fall back to freshly created instances
            var nickname=(((item ?: InvestShareBean.UserList::class.java.newInstance()).user
                    ?: InvestShareBean.UserList.User::class.java.newInstance()).profile
                    ?: InvestShareBean.UserList.User.Profile::class.java.newInstance()).nickname
            // An empty nickname falls back to the auth phone number; a null nickname is not equal
            // to "" and is kept as it is.
            if(nickname==""){
                nickname=(((item ?: InvestShareBean.UserList::class.java.newInstance()).user
                        ?: InvestShareBean.UserList.User::class.java.newInstance()).auth
                        ?: InvestShareBean.UserList.User.Auth::class.java.newInstance()).tel
            }
            holder!!.run {
                setText(R.id.phone,nickname)
                // A null rebateAmount is shown as 0, and the yuan suffix is appended.
                setText(R.id.money,"${formatTrimmed((item ?: InvestShareBean.UserList::class.java.newInstance()).rebateAmount
                        ?: 0)}元")
                setText(R.id.count,"${(item ?: InvestShareBean.UserList::class.java.newInstance()).invitedCount}人")
                val img=findViewById<View>(R.id.img_rank)
                setViewVisible(img,true)
                // The first three rows show medal images. From the fourth row on, the image is
                // hidden and the one-based rank is written instead, e.g. index 3 shows "4".
                when(index){
                    0-> img.setBackgroundResource(R.drawable.icon_ranking_one)
                    1-> img.setBackgroundResource(R.drawable.icon_ranking_two)
                    2-> img.setBackgroundResource(R.drawable.icon_ranking_three)
                    else-> {
                        setViewVisible(img,false)
                        setText(R.id.tv_rank,"${index+1}")
                    }
                }
            }
        }

    }

    inner class UmengShareListener: UMShareListener{
        override fun onStart(share_media: SHARE_MEDIA) {
            // Drops the repository's cached share info as soon as a share begins.
            getNetworkManager().clearShareCache()
        }

        /**
         * Error and cancel each show only a short toast, and onResult below does nothing.
         */
        override fun onError(platform: SHARE_MEDIA, t: Throwable) {
            Toast.makeText(this@InvestFriendActivity,"", Toast.LENGTH_SHORT).show()
        }

        override fun onCancel(platform: SHARE_MEDIA) {
            Toast.makeText(this@InvestFriendActivity,"",Toast.LENGTH_SHORT).show()
        }

        override fun onResult(platform: SHARE_MEDIA) {

        }

    }
}
