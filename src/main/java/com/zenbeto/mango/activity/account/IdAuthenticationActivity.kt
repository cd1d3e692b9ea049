/*
 * Collects a real name and ID number, submits them through RealNameAuthService, then reloads the
 * session through AccountSession before closing. Network callbacks only post messages 8 to 11, and
 * onMessage moves the flow on. Message 8 marks UserSession verified and starts the reload. Message
 * 10 posts needRefreshUserInfoKey to DingRegistry and finishes. Messages 9 and 11 report failures,
 * and 11 also offers a retry. When UserSession.isVerified is already true, the confirm button
 * skips submission and only reloads the account. Both API objects are created on first use and
 * closed in onDestroy.
 */
package com.zenbeto.mango.activity.account

import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.pelmebex.app.openWebPage
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.page.WqDialog
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.RealNameAuthApi
import com.zenbeto.mango.service.network.api.UserSessionApi
import com.zenbeto.mango.service.network.body.BodyRealNameAuth
import com.zenbeto.mango.service.network.impl.AccountSession
import com.zenbeto.mango.service.network.impl.RealNameAuthService

class IdAuthenticationActivity : WqUmengTouchActivity() {
    /**
     * Backing field for accountApi, which holds the real-name submission service despite the field
     * name.
     */
    private var cachedAccountApi: RealNameAuthApi? = null
    /**
     * Backing field for realNameApi, which holds the session reload service.
     */
    private var cachedRealNameApi: UserSessionApi? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_id_authentication
    }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvView(this)
    }

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    override fun onMessage(msg: Message) {
        when (msg.what) {
            // real-name auth submitted, reload the account
            8 -> {
                toast(this, "正在更新账户信息")
                // The flag is set before the reload. So if the reload fails and the user presses
                // confirm again, the details are not resubmitted and only updateAccount runs.
                UserSession.isVerified = true
                updateAccount()
            }
            // real-name auth failed
            9 -> toast(this, "实名认证失败，" + msg.data.getString("msg").nullToEmpty())
            // account reloaded
            10 -> {
                val toast = Toast.makeText(this, "用户已实名", Toast.LENGTH_SHORT)
                toast.show()
                DingRegistry.putMsg(AppConfig.needRefreshUserInfoKey)
                finish()
            }
            // account reload failed, offer a retry
            11 -> WqDialog(this).setTitle("更新账户信息失败").setMessage(msg.data.getString("msg").nullToEmpty()).setNegativeButton("", null)
                    .setPositiveButton("重试", View.OnClickListener { updateAccount() }).show()
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        val titleView = contentView as TitleBackBtnCenterTvView
        titleView.setCenterText("实名认证")
        val confirmBtn = findViewById<ShapeView>(R.id.btn)
        // Both inputs are trimmed, so whitespace-only text counts as empty. The name is checked
        // before the ID, so only one toast appears per click.
        confirmBtn.setDebouncedClickListener {
            val realName = (findViewById(R.id.et_name) as EditText).text.toString().trim()
            val id = (findViewById(R.id.et_id) as EditText).text.toString().trim()
            if (realName.isEmpty()) {
                val toast = Toast.makeText(this, "请输入真实姓名", Toast.LENGTH_SHORT)
                toast.show()
            } else if (id.isEmpty()) {
                val toast = Toast.makeText(this, "请填写身份证号", Toast.LENGTH_SHORT)
                toast.show()
            } else {
                // An already verified session skips submission entirely; the typed name and ID are
                // then not sent.
                if (UserSession.isVerified) {
                    updateAccount()
                } else
                    submitRealNameAuth(id, 0, realName)
            }
        }

        val agreeText = findViewById<TextView>(R.id.verify_tv_agree)
        agreeText.setDebouncedClickListener {
            this@IdAuthenticationActivity.openWebPage("隐私政策", AppConstants.privacyPolicyUrl)
        }

        (findViewById(R.id.verify_tv_age) as TextView).setOnClickListener {
            this@IdAuthenticationActivity.openWebPage("电单车使用须知", AppConstants.bikeUsageAgreementUrl)
        }
        val changePhoneText = findViewById<TextView>(R.id.change_phone)
        val paint = changePhoneText.paint
        paint.flags = Paint.UNDERLINE_TEXT_FLAG //下划线
        changePhoneText.setOnClickListener {
            openPage(this@IdAuthenticationActivity, "ChangeTelActivity")
        }

    }


    /**
     * The only caller passes 0 as the certificate type. The three values are copied into a fresh
     * BodyRealNameAuth for the request.
     */
    private fun submitRealNameAuth(id: String, type: Int, name: String) {
        // 更新用户的认证信息
        showWaiting()
        accountApi.submitRealNameAuth(object : SessionErrorHandler() {
            override fun onFinish() {
                // The text is empty because message 8 never reads it.
                sendMessage(8,
                        "")
            }

            override fun handleError(errorMessage: String, errorCode: Int) {
                sendMessage(9, errorMessage)
            }
        }, BodyRealNameAuth().also{
            it.certNo =id
            it.certType=type
            it.name=name
        })
    }

    /**
     * Created on first access, including the access made by onDestroy.
     */
    private val accountApi: RealNameAuthApi
        get() {
            if (cachedAccountApi == null) {
                cachedAccountApi = RealNameAuthService()
            }
            return cachedAccountApi!!
        }


    /**
     * Reached from message 8, from the confirm button when already verified, and from the retry
     * button of the failure dialog. Each call shows the waiting view again.
     */
    private fun updateAccount() {
        showWaiting()
        realNameApi.refreshSession(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(10)
            }

            override fun handleError(errorMessage: String, errorCode: Int) {
                sendMessage(11, errorMessage)
            }
        })
    }

    /**
     * Created on first access, including the access made by onDestroy.
     */
    private val realNameApi: UserSessionApi
        get() {
            if (cachedRealNameApi == null) {
                cachedRealNameApi = AccountSession()
            }
            return cachedRealNameApi!!
        }

    override fun onDestroy() {
        super.onDestroy()
        // The getters are used here, so an API never used during the activity is created and then
        // closed. Each cache is cleared after its object is closed.
        NetworkUtils.closeFields(accountApi)
        cachedAccountApi = null
        NetworkUtils.closeFields(realNameApi)
        cachedRealNameApi = null
    }
}
