/*
 * Runs a login screen that signs in with either a phone number and password or a QQ or WeChat
 * authorization. Both paths fill one shared BodyCreateToken before doLogin asks the session
 * service to create a token. Results come back as handler messages. Message 0 shows an error text,
 * message 1 chooses between binding a phone and continuing, and message 3 routes the user by
 * deposit, verification and balance, then finishes. The service and the token body are created
 * lazily and reused while the activity lives, and currentLoginActivity points at this screen from
 * initData until onDestroy.
 */
package com.zenbeto.mango.activity.account

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Toast
import com.qq.e.comm.util.Md5Util
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.zenbeto.mango.R
import com.zenbeto.mango.activity.rent.MainActivity
import com.pelmebex.app.AppConstants
import com.pelmebex.app.openWebPage
import com.pelmebex.app.currentLoginActivity
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryQuietly
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.service.network.api.UserSessionApi
import com.zenbeto.mango.service.network.body.BodyCreateToken
import com.zenbeto.mango.service.network.body.BodyJpushId
import com.zenbeto.mango.service.network.impl.AccountSession
import com.zenbeto.mango.util.ActivityNavigator
import kotlinx.android.synthetic.main.activity_pass_word_login.*
import org.jetbrains.anko.startActivity

class PassWordLoginActivity : WqUmengTouchActivity() {
    /**
     * Flipped by the eye icon; it starts false, so the first click applies
     * PasswordTransformationMethod.
     */
    private var passwordVisible = false
    private var loginService: UserSessionApi? = null
    private var tokenBody: BodyCreateToken? = null
    /**
     * Updated only by the prefill and by a login click, not while typing; the register link passes
     * whatever value it holds at that moment.
     */
    private var phone = ""
    private var password = ""

    override fun createHandler(): Handler = ActivityHandler<PassWordLoginActivity>(this)

    override fun createTitleView(): Any = TitleBackBtnCenterTvRightTvView(this)
    override fun getLayoutId(): Int = R.layout.activity_pass_word_login

    /**
     * Enables the login button in yellow only when both fields are non-empty, and otherwise greys
     * and disables it; assigning config back applies the new colours.
     */
    private val loginWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            val login = findViewById<ShapeView>(R.id.login)
            val loginConfig = login.config
            if (et_password.text.isNotEmpty() && et_phone.text.isNotEmpty()) {
                loginConfig.setFillColor(Color.parseColor("#ffffeb0d"))
                loginConfig.setStrokeColor(Color.parseColor("#ffffd301"))
                login.isEnabled = true
            } else {
                loginConfig.setFillColor(Color.parseColor("#f2f2f2"))
                loginConfig.setStrokeColor(Color.parseColor("#f2f2f2"))
                login.isEnabled = false
            }
            login.config = loginConfig
        }

        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                // Error path: shows the string stored under the "msg" key of the message data.
                Toast.makeText(this, msg.data.getString("msg").nullToEmpty().toString(), Toast.LENGTH_SHORT).show()
            }
            1 -> {
                // A user who is logged in but has an invalid session is asked to bind a phone, and
                // the same token body is handed to BindPhoneActivity; every other case uploads the
                // push ID and continues towards message 3.
                if (getLoginService().isLoggedIn()) {
                    if (getLoginService().isSessionValid()) {
                        uploadJPushId()
                        loadUserInfo()
                    } else {
                        Toast.makeText(this, "请先绑定手机号", Toast.LENGTH_SHORT).show()
                        fadeOutWaiting()
                        startActivity<BindPhoneActivity>("data" to getTokenBody())
                    }
                } else {
                    uploadJPushId()
                    loadUserInfo()
                }
            }
            3 -> {
                // Checks run in order: deposit, then verification, then balance. A user missing
                // several things is sent to the first one only, and finish() closes this screen on
                // every branch.
                DingRegistry.instance.putMsg(AppConfig.instance.needRefreshUserInfoKey)
                if (UserSession.instance.depositState == 0 && !UserSession.instance.isRegionFreeDeposit) {
                    //未缴纳保证金
                    val message = getString(R.string.login_pay_deposit)
                    toast(this, message)
                    openPage(this, "DepositActivity")
                } else if (!UserSession.instance.isVerified) {
                    if (UserSession.instance.depositState == 0 && !UserSession.instance.isRegionFreeDeposit) {
                        val message = getString(R.string.login_pay_deposit_and_verify)
                        toast(this, message)
                        //未缴纳保证金
                        startActivity<DepositActivity>()
                    } else {
                        //未做活体检测
                        val message = getString(R.string.login_please_verify)
                        // Here the deposit is paid or waived and only verification is missing.
                        toast(this, message)
                        startActivity<IdAuthenticationActivity>()
                    }
                } else if (UserSession.instance.balance < 0) {
                    val message = getString(R.string.login_own_balance)
                    toast(this, message)
                    //有未偿还的欠费权益
                    ActivityNavigator.instance.openWallet(this)
                } else {
                    startActivity<MainActivity>()
                }
                finish()
            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        // Published globally and cleared again in onDestroy.
        currentLoginActivity = this@PassWordLoginActivity
        (contentView as TitleBackBtnCenterTvRightTvView).setCenterText("登录").setRightText("注册")
                .setRightClickListener(View.OnClickListener { startActivity<RegistActivity>("phone" to phone) })
        // getStringExtra gives null when no phone was passed, and assigning null to the non-null
        // phone throws, so the prefill stays inside tryQuietly; a non-empty number gets its cursor
        // placed at the end.
        tryQuietly {
            phone = intent.getStringExtra("phone")
            et_phone.setText(phone)
            if (phone.isNotEmpty())
                et_phone.setSelection(phone.length)
        }
        // Views are bound after the prefill, so setText never reaches the watcher; the button
        // starts disabled, which matches the still empty password.
        bindViews()
    }

    private fun bindViews() {
        //不可点击状态
        val login = findViewById<ShapeView>(R.id.login)
        // Sets the greyed, disabled starting state, the same look the watcher applies when a field
        // is empty.
        val loginConfig = login.config
        loginConfig.setFillColor(Color.parseColor("#f2f2f2"))
        loginConfig.setStrokeColor(Color.parseColor("#f2f2f2"))
        login.isEnabled = false
        login.config = loginConfig
        et_password.addTextChangedListener(loginWatcher)
        et_phone.addTextChangedListener(loginWatcher)

        //忘记密码
        forget.setDebouncedClickListener {
            startActivity<ForgetPassWordActivity>("forget" to true)
        }
        //用户协议
        login_tv_cap_protocol.setOnClickListener {
            openWebPage("用户协议", AppConstants.userAgreementUrl)
        }
        //登录
        login.setDebouncedClickListener {
            // Both inputs are trimmed before the checks, so an 11-digit number typed with a
            // trailing space passes the length check. The first failing check shows its toast and
            // stops the login.
            phone = et_phone.text.trim().toString()
            password = et_password.text.trim().toString()
            if (phone.isEmpty()) {
                Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show()
            } else if (password.isEmpty()) {
                Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show()
            } else if (phone.length != 11) {
                Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show()
            } else if (password.length < 6) {
                Toast.makeText(this, "密码必须是6-16位", Toast.LENGTH_SHORT).show()
            } else {
                val tokenBody = getTokenBody()
                tokenBody.tel = phone
                // Only the MD5 of the password is sent, and type is set to "1" on this path only;
                // tel is written again here because the third-party path sets it to null.
                tokenBody.password = Md5Util.encode(password)
                tokenBody.type = "1"
                doLogin()
            }
        }

        //密码显示
        password_state.setDebouncedClickListener {
            // Each click swaps the transformation and the icon, then moves the cursor back to the
            // end of the text.
            if (passwordVisible) {
                passwordVisible = false
                password_state.setImageResource(R.drawable.icon_password_show)
                et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                et_password.setSelection(et_password.text.length)
            } else {
                password_state.setImageResource(R.drawable.icon_password_dissmiss)
                et_password.transformationMethod = PasswordTransformationMethod.getInstance()
                et_password.setSelection(et_password.text.length)
                passwordVisible = true
            }
        }
        login_tv_by_qq.setDebouncedClickListener {
            authorize(SHARE_MEDIA.QQ)
        }
        login_tv_by_wx.setDebouncedClickListener {
            authorize(SHARE_MEDIA.WEIXIN)
        }
        phone_login.setDebouncedClickListener {
            startActivity<LoginActivity>("phone" to phone)
        }
    }

    /**
     * Shows the waiting view, then posts message 1 on success or message 0 with the reason on
     * failure; both login paths send the shared token body.
     */
    private fun doLogin() {
        showWaiting()
        getLoginService().createToken(object : Callback {
            override fun onFinish() {
                sendEmptyWaitMessage(1)
            }

            override fun onError(reason: String, type: Int) {
                sendMessage(0, reason)
            }
        }, getTokenBody())
    }

    /**
     * Created on first use and reused, so every call goes to the same AccountSession.
     */
    private fun getLoginService(): UserSessionApi {
        if (loginService == null)
            loginService = AccountSession()
        return loginService!!
    }

    //提交极光ID
    private fun uploadJPushId() {
        // JPushCallback ignores the outcome, so a failed upload does not hold up the login flow.
        val api = getLoginService()
        api.bindJpushId(JPushCallback(), BodyJpushId().apply {
            jPushRegistrationId = UserSession.instance.registrationId
        })
    }

    /**
     * Whatever clearSession reports, message 3 follows, so routing happens even when the call
     * fails.
     */
    private fun loadUserInfo() {
        getLoginService().clearSession(object : Callback {
            override fun onFinish() {
                sendEmptyMessage(3)
            }

            override fun onError(reason: String, type: Int) {
                sendEmptyMessage(3)
            }
        })
    }

    /**
     * One body per activity, shared by the password path, the third-party path and
     * BindPhoneActivity.
     */
    private fun getTokenBody(): BodyCreateToken {
        if (tokenBody == null)
            tokenBody = BodyCreateToken()
        return tokenBody!!
    }

    /**
     * 三方授权登录
     * @param type 授权登录类型
     *
     */
    private fun authorize(type: SHARE_MEDIA) {
        UMShareAPI.get(this@PassWordLoginActivity).getPlatformInfo(this@PassWordLoginActivity, type, object : UMAuthListener {
            override fun onStart(plat: SHARE_MEDIA) {}

            // Switches to the UI thread before building the body and calling doLogin. QQ fills
            // qqOpenId, any other platform fills wxOpenId, and the other ID is set to null; a
            // missing uid becomes an empty string.
            override fun onComplete(plat: SHARE_MEDIA, action: Int, map: Map<String, String>) {
                runOnUiThread {
                    val tokenBody = getTokenBody()
                    val profile = BodyCreateToken.Profile()
                    when (plat) {
                        SHARE_MEDIA.QQ-> {
                            tokenBody.qqOpenId = map["uid"] ?: ""
                            tokenBody.wxOpenId = null
                        }
                        else -> {
                            tokenBody.qqOpenId = null
                            tokenBody.wxOpenId = map["uid"] ?: ""
                        }
                    }
                    profile.avator = map["iconurl"] ?: ""
                    // A gender of "0" becomes 男 and "1" becomes 女; any other value is kept as is,
                    // so "男" stays "男".
                    profile.gender = when (map["gender"] ?: "") {
                        "0" -> "男"
                        "1" -> "女"
                        else -> map["gender"] ?: ""
                    }
                    tokenBody.profile = profile
                    // tel and code are cleared, while the other body fields keep whatever values
                    // they already held.
                    tokenBody.tel = null
                    tokenBody.code = null
                    doLogin()
                }
            }

            override fun onCancel(plat: SHARE_MEDIA, action: Int) {
                toast(this@PassWordLoginActivity, "授权取消")
                fadeOutWaiting()
            }

            override fun onError(plat: SHARE_MEDIA, action: Int, t: Throwable) {
                // Shows the text after the last full-width colon, so "失败：原因" shows "原因". A message
                // without that colon is shown whole, and an empty message shows nothing.
                if (!TextUtils.isEmpty(t.message)) {
                    val message = t.message!!
                    val array = message.split("：")
                    if (array.isNotEmpty()) {
                        toast(this@PassWordLoginActivity, array[array.size - 1])
                    } else {
                        Toast.makeText(this@PassWordLoginActivity, "授权失败", Toast.LENGTH_SHORT).show()
                    }
                }
                fadeOutWaiting()
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards activity results to the Umeng SDK so it can complete the QQ or WeChat
        // authorization started in authorize.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the global reference set in initData.
        currentLoginActivity = null
    }
}
