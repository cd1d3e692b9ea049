/*
 * Lets the user reset a password, or set one when launched with the "forget" extra false, by
 * proving ownership of a phone number with a verification code. A shared TextWatcher keeps the
 * submit button disabled until all four inputs are non-empty. Code requests and the final submit
 * go through UserSessionApi; their callbacks never touch views and only post message codes, which
 * onMessage turns into toasts, UI updates or navigation. A java.util.Timer drives the resend
 * countdown by posting a tick code every second and an end code once the window from
 * UserSession.syncTime has passed.
 */
package com.zenbeto.mango.activity.account

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.qq.e.comm.util.Md5Util
import com.zenbeto.mango.R
import com.zenbeto.mango.activity.rent.MainActivity
import com.pelmebex.app.currentLoginActivity
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryQuietly
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.util.DeviceUtils
import com.zenbeto.mango.service.network.api.UserSessionApi
import com.zenbeto.mango.service.network.body.BodyCreateCode
import com.zenbeto.mango.service.network.body.BodyCreateToken
import com.zenbeto.mango.util.ActivityNavigator
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.startActivity

class ForgetPassWordActivity : WqUmengTouchActivity() {

    /**
     * Flipped by the eye icon next to et_password; true means the field currently shows plain
     * text.
     */
    private var passwordVisible: Boolean = false
    /**
     * Same toggle as passwordVisible, but for the confirmation field et_password2.
     */
    private var password2Visible: Boolean = false
    /**
     * Created on first use by getAccountApi and reused for every later request.
     */
    private var accountApi: UserSessionApi? = null
    /**
     * At most one countdown runs; startCountdown replaces it and stopCountdown cancels it and
     * clears this field.
     */
    private var countdownTimer: Timer? = null
    /**
     * Filled from et_phone by the click handlers; submitRegister reads this field, so the submit
     * click sets it just before calling it.
     */
    private var phone: String = ""
    /**
     * The trimmed plain password as typed; it is hashed only when the request body is built.
     */
    private var password: String = ""
    private var verifyCode: String = ""
    /**
     * Defaults to true; only an explicit false "forget" extra switches the title, pre-fills the
     * phone and relabels the submit button.
     */
    private var forgetMode: Boolean = true

    /**
     * One watcher instance is attached to all four EditTexts, so any keystroke in any of them
     * re-evaluates the button.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        // Re-reads all four fields rather than the edited one: the button is enabled only when
        // every field is non-empty, so three filled fields and an empty et_msg still leave it
        // disabled with the disabled colors.
        override fun afterTextChanged(editable: Editable?) {
            var btEvaluation = findViewById<ShapeView>(R.id.change)
            val config = btEvaluation.getConfig()
            if (findViewById<EditText>(R.id.et_msg).text.length > 0 && findViewById<EditText>(R.id.et_password).text.length > 0 && findViewById<EditText>(R.id.et_phone).text.length > 0 && findViewById<EditText>(R.id.et_password2).text.length > 0) {
                config.setFillColor(Color.parseColor("#ffffeb0d"))
                config.setStrokeColor(Color.parseColor("#ffffd301"))
                btEvaluation.setEnabled(true)

            } else {
                config.setFillColor(Color.parseColor("#f2f2f2"))
                config.setStrokeColor(Color.parseColor("#f2f2f2"))
                btEvaluation.setEnabled(false)
            }

            btEvaluation.setConfig(config)

        }

    }

    override fun createTitleView(): Any {
        return com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView(this)
    }

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    /**
     * Message codes: 0 and 1 are the success codes posted by sendCode (they equal its voice
     * argument), 2 carries an error text under "msg", 3 means createToken succeeded, 1096 is a
     * countdown tick and 1097 ends the countdown.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                Toast.makeText(this, "短信验证码已发送至您手机", Toast.LENGTH_SHORT).show()
                // The send time is kept in the shared UserSession, and startCountdown measures the
                // resend window from it.
                UserSession.instance.syncTime = System.currentTimeMillis()
                startCountdown()
            }
            1 -> {
                Toast.makeText(this, "语音验证码已发送至您手机", Toast.LENGTH_SHORT).show()
                UserSession.instance.syncTime = System.currentTimeMillis()
                startCountdown()
            }
            // nullToEmpty turns a missing "msg" entry into empty text instead of a null toast
            // message.
            2 -> Toast.makeText(this, nullToEmpty(msg.data.getString("msg")).toString(), Toast.LENGTH_SHORT).show()
            3 -> {
                // Routing is checked in order: an unpaid deposit outside a free-deposit region
                // goes to the deposit page; otherwise an unverified user goes to the deposit page
                // if depositState is 0, else to ID authentication; otherwise a negative balance
                // opens the wallet; only then MainActivity. For example, depositState 0 in a
                // free-deposit region while unverified takes the second branch and opens
                // DepositActivity.
                DingRegistry.instance.putMsg(AppConfig.instance.needRefreshUserInfoKey)
                if (UserSession.instance.depositState == 0 && !UserSession.instance.isRegionFreeDeposit) {
                    toast(getString(R.string.login_pay_deposit))
                    openPage(this@ForgetPassWordActivity, "DepositActivity")
                } else if (!UserSession.instance.isVerified) {
                    if (UserSession.instance.depositState == 0) {
                        toast(getString(R.string.login_pay_deposit_and_verify))
                        startActivity<DepositActivity>()
                    } else {
                        toast(getString(R.string.login_please_verify))
                        startActivity<IdAuthenticationActivity>()
                    }
                }else if (UserSession.instance.balance < 0)
                {
                    toast(getString(R.string.login_own_balance))
                    ActivityNavigator.instance.openWallet(this)
                }
                else {
                    startActivity<MainActivity>()
                }
                DingRegistry.instance.putMsg(AppConfig.instance.needRequestUserInfoKey)
                // Closes the login screen as well as this one, so going back does not return to
                // the login flow.
                currentLoginActivity?.finish()
                finish()
            }
            1096 -> {
                val sendMsgBtn = findViewById<ShapeView>(R.id.send_msg)
                sendMsgBtn.setColor(Color.parseColor("#f2f2f2"))
                sendMsgBtn.setEnabled(false)
                val regTvSpeak = findViewById<TextView>(R.id.regist_tv_speak)
                regTvSpeak.setEnabled(false)
                // The tick carries elapsed milliseconds as a string. Long arithmetic truncates the
                // division before Math.round, so with a 60000 ms window and 12345 ms elapsed this
                // gives 47655 / 1000 = 47 and shows "47 s".
                val second = "" + Math.round(((AppConfig.instance.oneMinuteMillis - msg.data.getString("msg").toLong()) / 1000).toDouble()) + " s"
                sendMsgBtn.setText(second)
                regTvSpeak.setText(String.format(getString(R.string.login_retry_get_code_remain), second))
            }
            1097 -> {
                // Restores both code triggers to their enabled state and label, then cancels the
                // timer that posted this code.
                val sendMsgBtn = findViewById<ShapeView>(R.id.send_msg)
                sendMsgBtn.setEnabled(true)
                val regTvSpeak = findViewById<TextView>(R.id.regist_tv_speak)
                regTvSpeak.setEnabled(true)
                sendMsgBtn.setText(getString(R.string.login_get_code))
                regTvSpeak.setText(getString(R.string.login_code_speak))
                findViewById<ShapeView>(R.id.send_msg).setColor(Color.parseColor("#ffd301"))
                stopCountdown()
            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        // tryQuietly swallows any failure while reading the extra, which leaves forgetMode at its
        // default of true.
        tryQuietly<Unit> { forgetMode = this@ForgetPassWordActivity.intent.getBooleanExtra("forget", true) }
        if (forgetMode) {
            (contentView as com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView).setCenterText("重置密码")
        } else {
            (contentView as com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView).setCenterText("设置密码")
            // In set-password mode the phone comes from the "phone" intent extra.
            findViewById<EditText>(R.id.et_phone).setText(this@ForgetPassWordActivity.intent.getStringExtra("phone"))
            var btEvaluation = findViewById<ShapeView>(R.id.change)
            btEvaluation.setText("确定")
        }
        // Starts the submit button in its disabled look; the watcher enables it only after all
        // fields are filled.
        initChangeButton()
        // The login link is shown only when nobody is logged in.
        setViewVisible(findViewById<TextView>(R.id.phone_login), !UserSession.instance.isLoggedIn)
        findViewById<TextView>(R.id.phone_login).setDebouncedClickListener {
            startActivity<LoginActivity>()
        }
        findViewById<ShapeView>(R.id.send_msg).setDebouncedClickListener {
            // The SMS path checks only for exactly 11 characters, while the voice path below uses
            // DeviceUtils.isPhoneNumber.
            phone = findViewById<EditText>(R.id.et_phone).getText().toString().trim()
            if (phone.isEmpty()) {
                Toast.makeText(this@ForgetPassWordActivity, "手机号不能为空", Toast.LENGTH_SHORT).show()
            } else if (phone.length != 11) {
                Toast.makeText(this@ForgetPassWordActivity, "手机格式不正确，请重新输入", Toast.LENGTH_SHORT).show()
            } else {
                sendCode(phone, 0)
            }
        }
        // Swapping the transformation method re-renders the text, and setSelection then puts the
        // cursor back at the end of it.
        findViewById<android.widget.ImageView>(R.id.password_state).setDebouncedClickListener{
            if (passwordVisible) {//如果密码是可见情况
                passwordVisible = false
                findViewById<android.widget.ImageView>(R.id.password_state).setImageResource(R.drawable.icon_password_dissmiss)//更换图片
                findViewById<EditText>(R.id.et_password).transformationMethod = PasswordTransformationMethod.getInstance()//隐藏密码
                findViewById<EditText>(R.id.et_password).setSelection(findViewById<EditText>(R.id.et_password).text.length)
            } else {//如果密码是隐藏情况
                passwordVisible = true
                findViewById<android.widget.ImageView>(R.id.password_state).setImageResource(R.drawable.icon_password_show)//更换图片
                findViewById<EditText>(R.id.et_password).transformationMethod = HideReturnsTransformationMethod.getInstance()//显示密码
                findViewById<EditText>(R.id.et_password).setSelection(findViewById<EditText>(R.id.et_password).text.length)
            }
        }
        findViewById<android.widget.ImageView>(R.id.password_state2).setDebouncedClickListener{
            if (password2Visible) {//如果密码是可见情况
                password2Visible = false
                findViewById<android.widget.ImageView>(R.id.password_state2).setImageResource(R.drawable.icon_password_dissmiss)//更换图片
                findViewById<EditText>(R.id.et_password2).transformationMethod = PasswordTransformationMethod.getInstance()//隐藏密码
                findViewById<EditText>(R.id.et_password2).setSelection(findViewById<EditText>(R.id.et_password2).text.length)
            } else {//如果密码是隐藏情况
                password2Visible = true
                findViewById<android.widget.ImageView>(R.id.password_state2).setImageResource(R.drawable.icon_password_show)//更换图片
                findViewById<EditText>(R.id.et_password2).transformationMethod = HideReturnsTransformationMethod.getInstance()//显示密码
                findViewById<EditText>(R.id.et_password2).setSelection(findViewById<EditText>(R.id.et_password2).text.length)
            }
        }
        findViewById<TextView>(R.id.regist_tv_speak).setOnClickListener {
            phone = findViewById<EditText>(R.id.et_phone).getText().toString().trim()
            if (phone.isEmpty()) {
                toast(getString(R.string.login_input_tel))
            } else if (!DeviceUtils.isPhoneNumber(phone)) {
                toast(getString(R.string.login_input_correct_tel))
            } else {
                sendCode(phone, 1)
            }
        }
        // Checks run in order, and the first failure shows a toast and stops: empty fields, then
        // phone length 11, code length 4, password at least 6 characters, then a match with the
        // trimmed confirmation. A 10-digit phone with everything else filled stops at the
        // phone-format check.
        findViewById<ShapeView>(R.id.change).setDebouncedClickListener {
            phone = findViewById<EditText>(R.id.et_phone).getText().toString().trim()
            password = findViewById<EditText>(R.id.et_password).getText().toString().trim()
            verifyCode = findViewById<EditText>(R.id.et_msg).getText().toString().trim()
            if (phone.isEmpty()) {
                Toast.makeText(this@ForgetPassWordActivity, "手机号不能为空", Toast.LENGTH_SHORT).show()
            } else if (password.isEmpty()) {
                Toast.makeText(this@ForgetPassWordActivity, "密码不能为空", Toast.LENGTH_SHORT).show()
            } else if (verifyCode.isEmpty()) {
                Toast.makeText(this@ForgetPassWordActivity, "验证码不能为空", Toast.LENGTH_SHORT).show()
            } else if (phone.length != 11) {
                Toast.makeText(this@ForgetPassWordActivity, "手机号格式不正确，请重新输入", Toast.LENGTH_SHORT).show()
            } else if (verifyCode.length != 4) {
                Toast.makeText(this@ForgetPassWordActivity, "验证码格式不正确，请查验后输入", Toast.LENGTH_SHORT).show()
            }else if (password.length < 6) {
                Toast.makeText(this@ForgetPassWordActivity, "密码必须为6至16位", Toast.LENGTH_SHORT).show()
            }else if (password != findViewById<EditText>(R.id.et_password2).text.toString().trim()) {
                Toast.makeText(this@ForgetPassWordActivity, "两次输入密码不相同，请重新输入", Toast.LENGTH_SHORT).show()
            } else {
                // Relies on phone, password and verifyCode having just been assigned above.
                submitRegister()
            }
        }
        // All four inputs share textWatcher so that the button state always reflects the whole
        // form.
        findViewById<android.widget.EditText>(R.id.et_msg).addTextChangedListener(textWatcher)
        findViewById<android.widget.EditText>(R.id.et_password).addTextChangedListener(textWatcher)
        findViewById<android.widget.EditText>(R.id.et_phone).addTextChangedListener(textWatcher)
        findViewById<android.widget.EditText>(R.id.et_password2).addTextChangedListener(textWatcher)
    }

    /**
     * Puts the submit button in the same disabled look that textWatcher uses when a field is
     * empty.
     */
    private fun initChangeButton() {
        val btEvaluation = findViewById<ShapeView>(R.id.change)
        val config = btEvaluation.getConfig()
        config.setFillColor(Color.parseColor("#f2f2f2"))
        config.setStrokeColor(Color.parseColor("#f2f2f2"))
        btEvaluation.setEnabled(false)
        btEvaluation.setConfig(config)
    }

    /**
     * getAccountApi assigns accountApi before returning it, so callers can use !! on the result.
     */
    private fun getAccountApi(): UserSessionApi? {
        if (accountApi == null) {
            accountApi =  com.zenbeto.mango.service.network.impl.AccountSession()
        }
        return accountApi
    }

    /**
     * Any running timer is cancelled first, so repeated sends never leave two timers posting
     * ticks. timeBefor is read once; if the window from it has already passed, 1097 is posted at
     * once and no timer starts.
     */
    private fun startCountdown() {
        stopCountdown()
        val timeBefor = UserSession.instance.syncTime
        if (System.currentTimeMillis() - timeBefor <= AppConfig.instance.oneMinuteMillis) {
            countdownTimer = Timer()
            // TimerTask runs on the Timer's own thread, so it only posts messages: a tick every
            // 1000 ms starting immediately, then 1097 once the elapsed time exceeds the window.
            countdownTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    if (System.currentTimeMillis() - timeBefor <= AppConfig.instance.oneMinuteMillis) {
                        // The elapsed milliseconds are sent as text and parsed back with toLong in
                        // the 1096 branch.
                        val second = "${System.currentTimeMillis() - timeBefor}"
                        sendWaitMessage(1096, second)
                    } else {
                        sendEmptyWaitMessage(1097)
                    }
                }
            }, 0, 1000)
        } else {
            sendEmptyWaitMessage(1097)
        }
    }

    private fun stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer!!.cancel()
            countdownTimer = null
        }
    }

    /**
     * voice is both the request type (0 SMS, 1 voice) and the message code posted on success,
     * which is how onMessage chooses the matching toast.
     */
    private fun sendCode(phone: String, voice: Int) {
        showWaiting()
        val api = getAccountApi()
        val callback = object : com.zenbeto.mango.core.service.network.callback.Callback {
            override fun onFinish() {
                sendEmptyMessage(voice)
            }

            override fun onError(error: String, status: Int) {
                sendMessage(2, error)
            }
        }
        val bodyCreateCode = BodyCreateCode()
        bodyCreateCode.tel = phone
        bodyCreateCode.type = voice
        api!!.createCode(callback, bodyCreateCode)

    }

    /**
     * Sends the phone, the MD5 hash of the trimmed password, type "2" and the code to createToken;
     * success posts 3, which triggers the routing in onMessage.
     */
    private fun submitRegister() {
        showWaiting()
        val api = getAccountApi()
        val callback = object : com.zenbeto.mango.core.service.network.callback.Callback {
            override fun onFinish() {
                sendEmptyWaitMessage(3)
            }

            override fun onError(error: String, status: Int) {
                sendMessage(2, error)
            }
        }
        val bodyCreateToken = BodyCreateToken()
        bodyCreateToken.tel = phone
        bodyCreateToken.password = Md5Util.encode(password)
        bodyCreateToken.type = "2"
        bodyCreateToken.code = verifyCode
        api!!.createToken(callback, bodyCreateToken)
    }

    override fun onDestroy() {
        // The countdown is cancelled before teardown so that it stops posting to this activity's
        // handler.
        stopCountdown()
        super.onDestroy()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_forget_pass_word
    }

}
