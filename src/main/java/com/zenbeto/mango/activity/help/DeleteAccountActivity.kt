/*
 * Lets the signed-in user delete their account after confirming in a dialog. Network callbacks
 * never touch views: they only post a message code, plus the failure reason, and onMessage does
 * the UI work for each code. All requests share one NetworkApi, created lazily and released in
 * onDestroy. When no phone number is cached, the account is loaded first and only then is the
 * account text filled in.
 */
package com.zenbeto.mango.activity.help

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.TextView
import com.sobot.chat.SobotApi
import com.zenbeto.mango.R
import com.zenbeto.mango.activity.account.LoginCheckActivity
import com.zenbeto.mango.component.service.MangoOrderService
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.BaseApp
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.ifBlank
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.page.WqDialog
import com.zenbeto.mango.service.network.api.NetworkCallbackHolder
import com.zenbeto.mango.service.network.impl.NetworkApi
import com.zenbeto.mango.service.network.NetworkCallback
import com.zenbeto.mango.component.DingRegistry
import org.jetbrains.anko.startActivity

class DeleteAccountActivity : WqUmengActivity() {

    /**
     * Codes that route each callback result to its branch in onMessage; they only need to differ
     * from each other.
     */
    companion object {
        private const val MSG_CHECK_DELETABLE = 0
        private const val MSG_SHOW_FAILURE = 1
        private const val MSG_DELETE_SUCCESS = 2
        private const val MSG_DELETE_FAILURE = 3
    }

    private var netApi: NetworkCallbackHolder? = null

    override fun getLayoutId(): Int = R.layout.activity_delete_account

    protected fun createActivityHelper() = ActivityHandler<DeleteAccountActivity>(this)

    override fun createTitleView(): Any {
        val titleView = TitleBackBtnCenterTvRightTvView(this)
        return titleView
    }

    override fun initData(savedInstanceState: Bundle?) {
        val titleView = contentView as TitleBackBtnCenterTvRightTvView
        titleView.setCenterText("注销当前账户").setRightText("").setRightClickListener(DeleteNoopClickListener)

        // A blank number cannot be masked, because replace(3, 7, ...) throws when the start is
        // past the length, so the account is loaded first and the text is set later from
        // MSG_CHECK_DELETABLE.
        if (UserSession.tel.isBlank()) {
            checkDeletable()
        } else {
            // Masking keeps three digits and stars the next four, so 13812345678 becomes
            // 138****5678; a short number like 12345 becomes 123**** because StringBuffer.replace
            // clamps the end.
            findViewById<TextView>(R.id.txt_account_name).text = "将 ${tryOrNull(MaskedAccountName).ifBlank(UserSession.tel)} 所绑定的账号注销"
        }

        findViewById<ShapeView>(R.id.delete_btn2).setOnClickListener { v ->
            WqDialog(this)
                    .setMessage("确定注销账号？")
                    .setPositiveButton("确定", View.OnClickListener {
                        requestDelete()
                    })
                    .setNegativeButton("取消", null)
                    .show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Calling getNetApi here creates a holder if none was made yet, and nulling the field
        // afterwards leaves nothing cached.
        NetworkUtils.release(getNetApi())
        netApi = null
    }

    override fun createHandler(): Handler = createActivityHelper()

    /**
     * Failure branches read the reason from the message data under the key msg and pass it through
     * extractCode before showing it.
     */
    override fun onMessage(msg: Message) {
        when(msg.what) {
            MSG_DELETE_SUCCESS -> {
                toast(this, "账号注销成功")
                // Local session state, the Sobot chat, the JWT and the order service are all
                // cleared before the login check screen opens and the refresh key is registered in
                // DingRegistry.
                UserSession.clearAccount()
                SobotApi.exitSobotChat(this)
                UserSession.clearJwt()
                stopService(Intent(BaseApp.context, MangoOrderService::class.java))
                startActivity<LoginCheckActivity>()
                DingRegistry.putMsg(AppConfig.needRefreshUserInfoKey)
                finish()
            }
            MSG_DELETE_FAILURE -> {
                toast(this, "注销失败：${extractCode(msg.data.getString("msg"))}")
            }
            MSG_CHECK_DELETABLE -> {
                // Same masking as in initData, built from UserSession.tel as it stands once the
                // account load has succeeded.
                findViewById<TextView>(R.id.txt_account_name).text = "将 ${tryOrNull(MaskedAccountProvider).ifBlank(UserSession.tel)} 所绑定的账号注销"
            }
            MSG_SHOW_FAILURE -> {
                toast(this, extractCode(msg.data.getString("msg")))
            }
        }
    }

    /**
     * The failure code is ignored; only the reason string reaches the screen.
     */
    private fun checkDeletable() {
        showWaiting()
        getNetApi().loadAccount(object : NetworkCallback() {
            override fun onSuccess() {
                sendEmptyMessage(MSG_CHECK_DELETABLE)
            }

            override fun onFailure(reason: String, code: Int) {
                sendMessage(MSG_SHOW_FAILURE, reason)
            }
        })
    }

    private fun requestDelete() {
        showWaiting()
        getNetApi().deleteAccount(object : NetworkCallback() {
            override fun onSuccess() {
                sendEmptyMessage(MSG_DELETE_SUCCESS)
            }

            override fun onFailure(reason: String, code: Int) {
                sendMessage(MSG_DELETE_FAILURE, reason)
            }
        })
    }

    /**
     * Returns the cached holder if there is one; otherwise it creates and caches one, so both
     * requests share it until onDestroy.
     */
    private fun getNetApi(): NetworkCallbackHolder {
        netApi.let { api ->
            if (api != null) return api
        }

        val api = NetworkApi()
        netApi = api
        return api
    }
}
