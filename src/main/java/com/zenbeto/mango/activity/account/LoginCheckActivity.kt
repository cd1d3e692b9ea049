/*
 * Takes a phone number, asks the account session service for that account's state, and then sends
 * the user to set a password, log in with a password, or register. A debounced button tap and the
 * text watcher both call requestAccountState. The watcher fires once the trimmed input is 11
 * characters long. The request callbacks post messages through the activity handler, and onMessage
 * does the screen work. onMessage reads the state back from the same cached service instance that
 * made the request, then closes this screen.
 */
package com.zenbeto.mango.activity.account

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast
import com.zenbeto.mango.R
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.UserSessionApi
import com.zenbeto.mango.service.network.impl.AccountSession
import kotlinx.android.synthetic.main.activity_login_check.*
import org.jetbrains.anko.startActivity

class LoginCheckActivity : WqUmengTouchActivity() {
    /**
     * Written only by the button tap; the request and the routing read et_phone again instead of
     * this value.
     */
    private var phone: String = ""
    /**
     * Created on first use by getLoginService and reused, so onMessage reads the state from the
     * instance that sent the request.
     */
    private var loginService: UserSessionApi? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_login_check
    }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvView(this)
    }

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    override fun onMessage(msg: Message) {
        when (msg.what) {
            MSG_ERROR -> {
                // Reads the error reason stored under the "msg" key; if that key is absent,
                // toString yields the text "null".
                var msgTx: String = msg.data.getString("msg").toString()
                Toast.makeText(this, msgTx, Toast.LENGTH_SHORT).show()
            }
            MSG_ACCOUNT_STATE_SUCCESS -> {

                //判断设置密码还是输入密码登录
                val isPassword = getLoginService().getSessionState()
                if (isPassword == Constants.AC_USER_PASSWORD_STATE.已注册无密码) {
                    var msgTx: String = "您当前无密码，请设置密码"
                    Toast.makeText(this, msgTx, Toast.LENGTH_SHORT).show()
                    //设置密码
                    val phone = et_phone.text.toString()
                    startActivity<ForgetPassWordActivity>("forget" to false, "phone" to phone.trim())
                } else if (isPassword == Constants.AC_USER_PASSWORD_STATE.已注册有密码) {

                    val phone = et_phone.text.toString()
                    //输入密码登录
                    startActivity<PassWordLoginActivity>("phone" to phone.trim())

                } else if (isPassword == Constants.AC_USER_PASSWORD_STATE.未注册) {
                    var msgTx: String = "请先注册"
                    Toast.makeText(this, msgTx, Toast.LENGTH_SHORT).show()
                    val phone = et_phone.text.toString()
                    //去注册
                    startActivity<RegistActivity>("phone" to phone.trim())
                }
                // Runs for every success message, so this screen closes even when no branch
                // matched.
                finish()
            }
        }
    }

    override fun initData(bundle: Bundle?) {
        //初始化界面
        (getContentView() as TitleBackBtnCenterTvView).setCenterText("登录")
        setupListeners()
    }

    private fun setupListeners() {
        login_check.setDebouncedClickListener {
            phone = et_phone.text.toString().trim()

            if (phone.isEmpty()) {
                var msgTx: String = "手机号不能为空"
                Toast.makeText(this, msgTx, Toast.LENGTH_SHORT).show()
                return@setDebouncedClickListener
            } else if (phone.length != 11) {
                var msgTx: String = "手机号格式不正确,请重新输入"
                Toast.makeText(this, msgTx, Toast.LENGTH_SHORT).show()
                return@setDebouncedClickListener
            }
            requestAccountState()
        }

        et_phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // 输入满 11 位时自动查询账号状态
                if (et_phone.text.toString().trim().length == 11) {
                    requestAccountState()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    private fun requestAccountState() {
        val loginService = getLoginService();

        loginService.requestSession(object : SessionErrorHandler() {
            override fun handleError(reason: String, code: Int) {
                sendMessage(MSG_ERROR, reason)
            }

            override fun onFinish() {
                sendEmptyMessage(MSG_ACCOUNT_STATE_SUCCESS)
            }
        }, et_phone.text.toString().trim())
    }

    private fun getLoginService(): UserSessionApi {
        // Lazy creation keeps one AccountSession for both the request and the state read.
        if (loginService == null) {
            loginService = AccountSession()
        }
        return loginService!!
    }

    companion object {
        /**
         * Handler message codes; they only need to differ from each other.
         */
        private const val MSG_ACCOUNT_STATE_SUCCESS = 1
        private const val MSG_ERROR = 0
    }
}
