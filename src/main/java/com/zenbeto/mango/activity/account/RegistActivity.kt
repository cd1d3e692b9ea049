/*
 * A registration screen that collects a phone number, a password and a verification code, requests
 * SMS or voice codes, and submits the registration. Network calls go through a UserSessionApi
 * whose callbacks never touch views; they send messages that onMessage turns into UI changes. A
 * sent code stores its send time in UserSession.instance.syncTime and starts a one-second Timer,
 * which reports elapsed milliseconds until the limit from AppConfig passes and then re-enables
 * both code buttons. After registration succeeds, the user is routed by deposit, verification and
 * balance state, and this screen closes along with the activity held in currentLoginActivity.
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
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.qq.e.comm.util.Md5Util
import com.zenbeto.mango.R
import com.zenbeto.mango.activity.rent.MainActivity
import com.pelmebex.app.AppConstants
import com.pelmebex.app.currentLoginActivity
import com.pelmebex.app.openWebPage
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryQuietly
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.util.DeviceUtils
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.api.UserSessionApi
import com.zenbeto.mango.service.network.body.BodyCreateCode
import com.zenbeto.mango.service.network.body.BodyCreateToken
import com.zenbeto.mango.service.network.impl.AccountSession
import com.zenbeto.mango.util.ActivityNavigator
import org.jetbrains.anko.startActivity
import java.util.Timer
import java.util.TimerTask

/**
 * The base class is given the title view, the handler, the layout id and the initData setup
 * through the overrides below.
 */
class RegistActivity : WqUmengTouchActivity() {
    private var passwordVisible: Boolean = false
    private lateinit var authService: UserSessionApi
    private var countdownTimer: Timer? = null

    /**
     * These three are refreshed from the input fields inside the click handlers, so submitRegister
     * sends whatever the register click last read, not live field contents.
     */
    private var phone: String = ""
    private var password: String = ""
    private var code: String = ""

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvView(this)
    }

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    override fun onMessage(msg: Message) {
        when (msg.what) {
            MSG_SMS_CODE_SENT -> {
                Toast.makeText(this, "短信验证码已发送至您手机", Toast.LENGTH_SHORT).show()
                findViewById<ShapeView>(R.id.send_msg).setColor(Color.parseColor("#f2f2f2"))
                findViewById<ShapeView>(R.id.send_msg)!!.isEnabled = false
                // The send time goes into the shared session rather than a field; startCountdown
                // measures elapsed time against this value.
                UserSession.instance.syncTime = System.currentTimeMillis()
                startCountdown()
            }
            MSG_VOICE_CODE_SENT -> {
                Toast.makeText(this, "语音验证码已发送至您手机", Toast.LENGTH_SHORT).show()
                UserSession.instance.syncTime = System.currentTimeMillis()
                startCountdown()
            }
            // The error text comes from the "msg" key of the message data, as sendMessage is given
            // it by the callbacks, and goes through extractCode before being shown.
            MSG_REQUEST_ERROR -> Toast.makeText(this, msg.data.getString("msg").extractCode().toString(), Toast.LENGTH_SHORT).show()
            MSG_REGISTERED -> {
                DingRegistry.putMsg(AppConfig.instance.needRefreshUserInfoKey)
                // Routing order matters: a missing deposit (unless the region waives it) wins over
                // verification, which wins over a negative balance; only a user passing all three
                // goes to MainActivity.
                if (UserSession.instance.depositState == 0 && !UserSession.instance.isRegionFreeDeposit) {
                    toast(this, getString(R.string.login_pay_deposit))
                    openPage(this, "DepositActivity")
                } else if (!UserSession.instance.isVerified) {
                    if (UserSession.instance.depositState == 0 && !UserSession.instance.isRegionFreeDeposit) {
                        toast(this, getString(R.string.login_pay_deposit_and_verify))
                        startActivity<DepositActivity>()
                    } else {
                        toast(this, getString(R.string.login_please_verify))
                        startActivity<IdAuthenticationActivity>()
                    }
                } else if (UserSession.instance.balance < 0) {
                    toast(this, getString(R.string.login_own_balance))
                    ActivityNavigator.instance.openWallet(this)
                } else {
                    startActivity<MainActivity>()
                }
                // The timer is cancelled before finishing so no further tick messages arrive for a
                // closed screen.
                stopCountdown()
                // The activity held by currentLoginActivity, if there is one, is finished too, so
                // Back does not return to it after registering.
                val reqctivity = currentLoginActivity
                reqctivity?.finish()
                this.finish()
            }
            MSG_COUNTDOWN_TICK -> {
                findViewById<ShapeView>(R.id.send_msg)!!.isEnabled = false
                findViewById<TextView>(R.id.regist_tv_speak)!!.isEnabled = false
                // The shown number is the time remaining, not the time elapsed: the limit minus
                // the elapsed milliseconds, divided by 1000. For example, a limit of 60000 ms with
                // 15000 ms elapsed shows "45 s" on the button and in the voice hint.
                val countdownSeconds = Math.round(((AppConfig.instance.oneMinuteMillis - msg.data.getString("msg").toLong()) / 1000).toDouble()).toString() + " s"
                findViewById<ShapeView>(R.id.send_msg)!!.setText(countdownSeconds)
                findViewById<TextView>(R.id.regist_tv_speak)!!.text = String.format(getString(R.string.login_retry_get_code_remain), countdownSeconds)
            }
            // The color and both labels are restored here, and the timer is stopped, so a new code
            // can be requested.
            MSG_COUNTDOWN_FINISHED -> {
                findViewById<ShapeView>(R.id.send_msg)!!.isEnabled = true
                findViewById<TextView>(R.id.regist_tv_speak)!!.isEnabled = true
                findViewById<ShapeView>(R.id.send_msg)!!.setText(getString(R.string.login_get_code))
                findViewById<TextView>(R.id.regist_tv_speak)!!.text = getString(R.string.login_code_speak)
                findViewById<ShapeView>(R.id.send_msg)!!.setColor(Color.parseColor("#ffd301"))
                stopCountdown()
            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        // The cast assumes contentView is the TitleBackBtnCenterTvView from createTitleView; any
        // other view type would throw here.
        val appView = contentView as TitleBackBtnCenterTvView
        appView.setCenterText("注册")

        // Wrapped in tryQuietly because a missing "phone" extra makes the assignment to the
        // non-null phone throw; when present, the cursor is placed after the prefilled number.
        tryQuietly {
            phone = intent.getStringExtra("phone")
            findViewById<EditText>(R.id.et_phone).setText(phone)
            if (phone.isNotEmpty()) {
                findViewById<EditText>(R.id.et_phone).setSelection(phone.length)
            }
        }

        initRegistButton()
        bindListeners()
    }

    /**
     * The register button starts grey and disabled; from then on only textWatcher changes its
     * state.
     */
    private fun initRegistButton() {
        val registButton = findViewById<ShapeView>(R.id.regist)
        val config = registButton.config
        config.setFillColor(Color.parseColor("#f2f2f2"))
        config.setStrokeColor(Color.parseColor("#f2f2f2"))
        registButton.setEnabled(false)
        registButton.setConfig(config)
    }

    private fun bindListeners() {
        findViewById<ShapeView>(R.id.send_msg)!!.setDebouncedClickListener {
            // Check whether the phone number is empty
            phone = (findViewById<EditText>(R.id.et_phone).getText()).toString().trim()
            // The SMS path only checks for 11 characters, while the voice path below uses
            // DeviceUtils.isPhoneNumber, so the two buttons can accept different input.
            if (phone.isEmpty()) {
                Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show()
            } else if (phone.length != 11) {
                Toast.makeText(this, "手机格式不正确，请重新输入", Toast.LENGTH_SHORT).show()
            } else {
                requestVerifyCode(phone!!, 0)
            }
        }

        findViewById<EditText>(R.id.et_msg).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.et_password).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.et_phone).addTextChangedListener(textWatcher)

        findViewById<TextView>(R.id.regist_tv_speak).setOnClickListener {
            phone = (findViewById<EditText>(R.id.et_phone).getText()).toString().trim()
            if (phone.isEmpty()) {
                toast(this, getString(R.string.login_input_tel))
            } else if (!DeviceUtils.isPhoneNumber(phone)) {
                toast(this, getString(R.string.login_input_correct_tel))
            } else {
                requestVerifyCode(phone!!, 1)
            }
        }

        findViewById<TextView>(R.id.login_tv_cap_protocol).setOnClickListener {
            openWebPage("用户协议", AppConstants.userAgreementUrl)
        }

        // Each tap flips passwordVisible and swaps the icon and transformation together; the
        // cursor is moved back to the end after the swap so typing continues at the end.
        findViewById<ImageView>(R.id.password_state)!!.setDebouncedClickListener {
            if (passwordVisible) {
                passwordVisible = false
                findViewById<ImageView>(R.id.password_state).setImageResource(R.drawable.icon_password_dissmiss)
                findViewById<EditText>(R.id.et_password).transformationMethod = PasswordTransformationMethod.getInstance()
                findViewById<EditText>(R.id.et_password).setSelection(findViewById<EditText>(R.id.et_password).text.length)
            } else {
                passwordVisible = true
                findViewById<ImageView>(R.id.password_state).setImageResource(R.drawable.icon_password_show)
                findViewById<EditText>(R.id.et_password).transformationMethod = HideReturnsTransformationMethod.getInstance()
                findViewById<EditText>(R.id.et_password).setSelection(findViewById<EditText>(R.id.et_password).text.length)
            }
        }

        // Checks run in a fixed order and only the first failure is toasted: the empty fields
        // first, then an 11-character phone, a 4-character code and a password of at least 6
        // characters. Only input passing all of them reaches submitRegister.
        findViewById<ShapeView>(R.id.regist)!!.setDebouncedClickListener {
            phone = (findViewById<EditText>(R.id.et_phone).getText()).toString().trim()
            password = (findViewById<EditText>(R.id.et_password).getText()).toString().trim()
            code = (findViewById<EditText>(R.id.et_msg).getText()).toString().trim()
            if (phone.isEmpty()) {
                Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show()
            } else if (password.isEmpty()) {
                Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show()
            } else if (code.isEmpty()) {
                Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show()
            } else if (phone.length != 11) {
                Toast.makeText(this, "手机号格式不正确，请重新输入", Toast.LENGTH_SHORT).show()
            } else if (code.length != 4) {
                Toast.makeText(this, "验证码格式不正确，请查验后输入", Toast.LENGTH_SHORT).show()
            } else if (password.length < 6) {
                Toast.makeText(this, "密码必须为6至16位", Toast.LENGTH_SHORT).show()
            } else {
                submitRegister()
            }
        }
    }

    /**
     * type 0 asks for an SMS code and type 1 for a voice code, the same values the two click
     * handlers pass.
     */
    private fun requestVerifyCode(phone: String, type: Int) {
        showWaiting()
        getAuthService().createCode(object : Callback {
            override fun onFinish() {
                // The code type (0 = SMS, 1 = voice) doubles as the message id
                sendEmptyMessage(type)
            }

            override fun onError(msg: String, code: Int) {
                sendMessage(MSG_REQUEST_ERROR, msg)
            }
        }, BodyCreateCode().also {
            it.tel = phone
            it.type = type
        })
    }

    /**
     * showWaiting is called before the request; success sends MSG_REGISTERED and any failure sends
     * MSG_REQUEST_ERROR with the server text.
     */
    private fun submitRegister() {
        showWaiting()
        getAuthService().createToken(object : Callback {
            override fun onFinish() {
                sendEmptyWaitMessage(MSG_REGISTERED)
            }

            override fun onError(msg: String, code: Int) {
                sendMessage(MSG_REQUEST_ERROR, msg)
            }
        }, BodyCreateToken().also {
            it.tel = phone
            // The trimmed password is sent as its Md5Util hash, not as plain text; type is always
            // the string "1".
            it.password = Md5Util.encode(password!!)
            it.type = "1"
            it.code = code
        })
    }

    /**
     * The service is created on first use and reused for every later code and register request
     * from this screen.
     */
    private fun getAuthService(): UserSessionApi {
        if (!::authService.isInitialized) {
            authService = AccountSession()
        }
        return authService
    }

    private fun startCountdown() {
        // Any running timer is cancelled first, so repeated sends never leave two timers posting
        // ticks.
        stopCountdown()
        val syncTime = UserSession.instance.syncTime
        // If more than the limit has already passed since syncTime, no timer is started and the
        // buttons are reset at once.
        if (System.currentTimeMillis() - syncTime <= AppConfig.instance.oneMinuteMillis) {
            countdownTimer = Timer()
            // The task runs on the Timer's own thread, so it only sends messages and leaves every
            // view change to onMessage. It compares against the syncTime captured when
            // startCountdown was called, starting at once and then every 1000 ms.
            countdownTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    if (System.currentTimeMillis() - syncTime <= AppConfig.instance.oneMinuteMillis) {
                        sendWaitMessage(MSG_COUNTDOWN_TICK, (System.currentTimeMillis() - syncTime).toString())
                    } else {
                        sendEmptyWaitMessage(MSG_COUNTDOWN_FINISHED)
                    }
                }
            }, 0, 1000)
        } else {
            sendEmptyWaitMessage(MSG_COUNTDOWN_FINISHED)
        }
    }

    private fun stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer!!.cancel()
            countdownTimer = null
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_regist
    }

    /**
     * A single watcher is shared by all three fields, so any edit re-checks every field. The
     * button turns yellow and enabled only when all three are non-empty; format checks wait for
     * the click.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
        override fun afterTextChanged(editable: Editable?) {
            val registButton = findViewById<ShapeView>(R.id.regist)
            val config = registButton.config

            if (findViewById<EditText>(R.id.et_msg).text.isNotEmpty() && findViewById<EditText>(R.id.et_password).text.isNotEmpty() && findViewById<EditText>(R.id.et_phone).text.isNotEmpty()) {
                config.setFillColor(Color.parseColor("#ffffeb0d"))
                config.setStrokeColor(Color.parseColor("#ffffd301"))
                registButton.setEnabled(true)
            } else {
                config.setFillColor(Color.parseColor("#f2f2f2"))
                config.setStrokeColor(Color.parseColor("#f2f2f2"))
                registButton.setEnabled(false)
            }
            registButton.setConfig(config)
        }
    }

    companion object {
        /**
         * The first two values must stay equal to the code types 0 and 1, because
         * requestVerifyCode's onFinish sends the type itself as the message id. The countdown ids
         * sit apart from 0 to 3 so they cannot collide with them.
         */
        private const val MSG_SMS_CODE_SENT = 0
        private const val MSG_VOICE_CODE_SENT = 1
        private const val MSG_REQUEST_ERROR = 2
        private const val MSG_REGISTERED = 3
        private const val MSG_COUNTDOWN_TICK = 1096
        private const val MSG_COUNTDOWN_FINISHED = 1097
    }
}
