package com.zenbeto.mango.activity.account

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.ContactsContract
import android.support.v4.content.ContextCompat
import android.widget.ImageView
import android.widget.TextView
import com.pelmebex.app.AppConstants
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.ifBlank
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.time.formatTrimmed
import com.zenbeto.mango.core.ui.list.AutoListenerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.bean.InvestFriendBean
import com.zenbeto.mango.service.network.bean.UnInvestTel
import com.zenbeto.mango.service.network.bean.UninvestFriendBean
import com.zenbeto.mango.service.network.impl.InviteRepository
import com.zenbeto.mango.util.PermissionUtil
import kotlinx.android.synthetic.main.activity_my_invest_friend.*

/**
 * 我的好友：已邀请的好友及返利；通讯录里还没邀请的好友可发短信邀请
 */
class MyInvestFriendActivity : WqUmengTouchActivity() {

    private var inviteService: InviteRepository? = null

    override fun getLayoutId(): Int = R.layout.activity_my_invest_friend

    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

    override fun createHandler(): Handler = ActivityHandler(this)

    // 0: 已邀请好友已加载, 1: 通讯录好友已加载, 2: 邀请短信已发送, 3: 出错
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> invested_list.setData(getInviteService().getInvestFriends())
            1 -> uninvested_list.setData(getInviteService().getUninvestFriends())
            2 -> {
                toast("邀请短信已发送")
                loadContacts()
            }
            3 -> toast(msg.data.getString("msg").extractCode())
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("我的好友")
        invested_list.setAutoListener(object : AutoListenerAdapter() {
            override fun onRefresh() {
                loadFriends()
            }

            override fun onBind(holder: RecyclerViewHolder, bean: Any, pos: Int) {
                val friend = bean as InvestFriendBean
                holder.setText(R.id.friend_name, friend.nickname.ifBlank(friend.tel))
                        .setText(R.id.friend_money, "${formatTrimmed(friend.rebateAmount)}元")
            }

            override fun onEmpty(empty: TextView, emptyImg: ImageView) {
                empty.text = "还没有邀请到好友"
                emptyImg.setBackgroundResource(R.drawable.icon_data_empty)
            }
        })
        uninvested_list.setAutoListener(object : AutoListenerAdapter() {
            override fun onRefresh() {
                loadContacts()
            }

            override fun onBind(holder: RecyclerViewHolder, bean: Any, pos: Int) {
                val friend = bean as UninvestFriendBean
                holder.setText(R.id.uninvest_name, friend.name.ifBlank(friend.tel))
                        .setText(R.id.uninvest_tel, friend.tel.extractCode())
                        .setOnClickListener(R.id.uninvest_invite) { sendInvite(friend.tel.extractCode()) }
            }

            override fun onEmpty(empty: TextView, emptyImg: ImageView) {
                empty.text = "通讯录里没有可邀请的好友"
                emptyImg.setBackgroundResource(R.drawable.icon_data_empty)
            }
        })
        tab_invested.setDebouncedClickListener { showContacts(false) }
        tab_contacts.setDebouncedClickListener {
            showContacts(true)
            PermissionUtil.requestPermissions(this, AppConstants.permissionRequestCode,
                    arrayOf(Manifest.permission.READ_CONTACTS), true,
                    object : PermissionUtil.PermissionGrantedListener {
                        override fun onGranted() {
                            loadContacts()
                        }
                    })
        }
        showContacts(false)
        loadFriends()
    }

    private fun showContacts(contacts: Boolean) {
        invested_list.setViewVisible(!contacts)
        uninvested_list.setViewVisible(contacts)
        tab_invested.isSelected = !contacts
        tab_contacts.isSelected = contacts
    }

    private fun loadFriends() {
        getInviteService().fetchInvestFriends(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(3, reason)
            }
        })
    }

    /**
     * 上传通讯录里的手机号，服务器返回其中还没邀请过的
     */
    private fun loadContacts() {
        getInviteService().fetchUninvestFriends(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(1)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(3, reason)
            }
        }, readContacts())
    }

    private fun readContacts(): ArrayList<UnInvestTel.User> {
        val users = ArrayList<UnInvestTel.User>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return users
        }
        val cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
                null, null, null) ?: return users
        cursor.use {
            while (it.moveToNext()) {
                val tel = (it.getString(1) ?: "").replace(Regex("[^0-9]"), "").removePrefix("86")
                if (tel.isNotEmpty() && users.none { user -> user.tel == tel }) {
                    users.add(UnInvestTel.User().apply {
                        name = it.getString(0) ?: ""
                        this.tel = tel
                    })
                }
            }
        }
        return users
    }

    private fun sendInvite(tel: String) {
        showWaiting()
        getInviteService().submitTels(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyWaitMessage(2)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(3, reason)
            }
        }, SMS_TYPE_INVITE, arrayListOf(tel))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        NetworkUtils.closeFields(getInviteService())
        inviteService = null
    }

    private fun getInviteService(): InviteRepository {
        if (inviteService == null) {
            inviteService = InviteRepository()
        }
        return inviteService!!
    }

    companion object {
        /**
         * sendSMS 的 type：邀请好友短信
         */
        private const val SMS_TYPE_INVITE = 1
    }
}
