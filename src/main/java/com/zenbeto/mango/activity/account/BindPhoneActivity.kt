/*
 * Lets a user attach a phone number to a pending login: they request an SMS or voice code, then
 * submit the BodyCreateToken passed in the intent with that phone and code filled in. Network
 * callbacks never touch views directly. Instead they post numbered messages that onMessage
 * handles: 0 and 1 mean a code was sent, 2 and 4 report failures, 5 follows a successful token
 * request, and 3 routes the user onward. The resend cooldown is measured from the send time kept
 * in UserSession.instance.syncTime, so pausing and resuming continues the same countdown rather
 * than restarting it.
 */
package com.zenbeto.mango.activity.account

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.zenbeto.mango.R
import com.zenbeto.mango.activity.rent.MainActivity
import com.pelmebex.app.AppConstants
import com.pelmebex.app.currentLoginActivity
import com.pelmebex.app.openWebPage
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
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.util.DeviceUtils
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.api.UserSessionApi
import com.zenbeto.mango.service.network.body.BodyCreateCode
import com.zenbeto.mango.service.network.body.BodyCreateToken
import com.zenbeto.mango.service.network.body.BodyJpushId
import com.zenbeto.mango.service.network.impl.AccountSession
import com.zenbeto.mango.util.ActivityNavigator
import org.jetbrains.anko.startActivity
import java.util.Timer
import java.util.TimerTask

class BindPhoneActivity : WqUmengTouchActivity() {
    /**
     * Read from the "data" intent extra in initData; validateAndSubmit writes the trimmed phone
     * and code into it before it is passed to createToken.
     */
    private lateinit var loginRequestBody: BodyCreateToken
    /**
     * Non-null only while a countdown is scheduled; cancelCountdown clears it so the next
     * startCountdown can create a new Timer.
     */
    private var countdownTimer: Timer? = null
    private var phone: String = ""
    private var code: String = ""
    private var apiService: UserSessionApi? = null

    /**
     * Shared by both input fields; it paints the bind button yellow when both fields are non-empty
     * and grey otherwise.
     */
    private val inputWatcher = object : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
        }

        override fun afterTextChanged(s: Editable?) {
            val btnBind: ShapeView = findViewById(R.id.bind)
            val config = btnBind.config
            // Only non-emptiness is checked here, so a single character of code already gives the
            // active colours.
            if (findViewById<EditText>(R.id.et_msg).text.isNotEmpty() && findViewById<EditText>(R.id.et_phone).text.isNotEmpty()) {
                config.setFillColor(Color.parseColor("#ffffeb0d"))
                config.setStrokeColor(Color.parseColor("#ffffd301"))
                btnBind.isEnabled = true
            } else {
                config.setFillColor(Color.parseColor("#f2f2f2"))
                config.setStrokeColor(Color.parseColor("#f2f2f2"))
                btnBind.isEnabled = false
            }
            // This watcher is registered on each field before the ones added later in
            // initListeners, so it runs first on every edit. The later updateBindButtonState call
            // therefore sets the final isEnabled value, which requires exactly four code
            // characters.
            btnBind.setConfig(config)
        }
    }

    /**
     * initData casts contentView to this type to set the title, so the two must change together.
     */
    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    /**
     * Handles messages posted by the network callbacks and the countdown timer; for 2, 4 and 1096
     * the text arrives in the "msg" data entry.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                toast(this, "短信验证码已发送至您手机")
                // The send time must be stored before startCountdown runs, because startCountdown
                // reads syncTime only once when it schedules the timer.
                UserSession.instance.syncTime = System.currentTimeMillis()
                startCountdown()
            }

            1 -> {
                toast(this, "语音验证码已发送至您手机")
                UserSession.instance.syncTime = System.currentTimeMillis()
                startCountdown()
            }

            // The server error text is inserted into the format string, or an empty string if none
            // was given.
            2 -> {
                toast(this, String.format(getString(R.string.login_get_code_fail), msg.data.getString("msg").nullToEmpty()))
            }

            // Reached after clearSession ends, whether it succeeded or failed; the branches below
            // are tested in order and the first match wins.
            3 -> {
                DingRegistry.putMsg(AppConfig.instance.needRefreshUserInfoKey)
                // An unpaid deposit outside a free-deposit region goes straight to the deposit
                // page, whatever the verification state.
                if (UserSession.instance.depositState == 0 && !UserSession.instance.isRegionFreeDeposit) {
                    toast(this, getString(R.string.login_pay_deposit))
                    openPage(this, "DepositActivity")
                } else if (!UserSession.instance.isVerified) {
                    if (UserSession.instance.depositState == 0) {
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
                // Every branch closes both the login activity, if one is set, and this screen.
                currentLoginActivity?.finish()
                finish()
            }

            4 -> toast(this, String.format(getString(R.string.login_fail), msg.data.getString("msg").nullToEmpty()))
            // The token request succeeded: the push registration id is uploaded without waiting
            // for a reply, then clearSession runs, and its result posts message 3.
            5 -> {
                uploadJPushId()
                checkLoginStatus()
            }

            // Timer tick within the cooldown: both send controls are disabled and show the seconds
            // left.
            1096 -> {
                val btnSend: ShapeView = findViewById(R.id.send_msg)
                btnSend.setColor(Color.parseColor("#f2f2f2"))
                btnSend.isEnabled = false

                val tvSpeak = findViewById<TextView>(R.id.login_tv_speak)
                tvSpeak.isEnabled = false

                val duration = AppConfig.instance.oneMinuteMillis
                // The payload is the time elapsed since sending, in milliseconds, as written by
                // the timer task.
                val elapsed = msg.data.getString("msg").toLong()
                val remainSeconds = Math.round(((duration - elapsed) / 1000).toDouble())
                val remainText = "$remainSeconds s"

                findViewById<ShapeView>(R.id.send_msg).setText(remainText)
                findViewById<TextView>(R.id.login_tv_speak).text =
                    String.format(getString(R.string.login_retry_get_code_remain), remainText)
            }

            // Cooldown over: both send controls get their default labels and are re-enabled, and
            // the timer is cancelled so no further ticks arrive.
            1097 -> {
                findViewById<ShapeView>(R.id.send_msg).isEnabled = true
                findViewById<ShapeView>(R.id.send_msg).setColor(Color.parseColor("#ffd301"))
                findViewById<TextView>(R.id.login_tv_speak).isEnabled = true

                findViewById<ShapeView>(R.id.send_msg).setText(getString(R.string.login_get_code))
                findViewById<TextView>(R.id.login_tv_speak).text =
                    getString(R.string.login_code_speak)
                cancelCountdown()
            }
        }
    }

    override fun initData(bundle: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("绑定手机号")
        // The intent lookup and cast run inside tryQuietly.
        tryQuietly { loginRequestBody = intent.getSerializableExtra("data") as BodyCreateToken }
        initListeners()
    }

    /**
     * The bind button starts grey and disabled; only the text watchers below change that state.
     */
    private fun initListeners() {
        val btnBind: ShapeView = findViewById(R.id.bind)
        val cfg = btnBind.config
        cfg.setFillColor(Color.parseColor("#f2f2f2"))
        cfg.setStrokeColor(Color.parseColor("#f2f2f2"))
        btnBind.isEnabled = false
        btnBind.setConfig(cfg)

        // inputWatcher is added first, so the watchers registered further down run after it on
        // every edit.
        findViewById<EditText>(R.id.et_msg).addTextChangedListener(inputWatcher)
        findViewById<EditText>(R.id.et_phone).addTextChangedListener(inputWatcher)

        findViewById<TextView>(R.id.login_tv_cap_protocol).setOnClickListener {
            openWebPage(
                "用户协议",
                AppConstants.instance.userAgreementUrl
            )
        }
        // Requests an SMS code (type 0); the phone is checked locally for emptiness and format
        // before any network call. The voice link below does the same with type 1.
        findViewById<ShapeView>(R.id.send_msg).setOnClickListener {
            phone = findViewById<EditText>(R.id.et_phone).text.toString().trim()
            when {
                phone.isEmpty() -> toast(
                    this,
                    getString(R.string.login_input_tel)
                )

                !DeviceUtils.isPhoneNumber(phone) -> toast(
                    this,
                    getString(R.string.login_input_correct_tel)
                )

                else -> requestVerifyCode(phone, 0)
            }
        }

        findViewById<TextView>(R.id.login_tv_speak).setOnClickListener {
            phone = findViewById<EditText>(R.id.et_phone).text.toString().trim()
            when {
                phone.isEmpty() -> toast(
                    this,
                    getString(R.string.login_input_tel)
                )

                !DeviceUtils.isPhoneNumber(phone) -> toast(
                    this,
                    getString(R.string.login_input_correct_tel)
                )

                else -> requestVerifyCode(phone, 1)
            }
        }
        findViewById<ShapeView>(R.id.bind).setDebouncedClickListener {
            validateAndSubmit()
        }

        // Returning false leaves the action unconsumed, so the IME's default handling still runs
        // after the submit.
        findViewById<EditText>(R.id.et_msg).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                validateAndSubmit()
            }
            false
        }

        findViewById<EditText>(R.id.et_phone).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateBindButtonState()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        // Auto-submits once the trimmed code reaches exactly four characters, hiding the keyboard
        // first; pasting five characters does not trigger it.
        findViewById<EditText>(R.id.et_msg).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateBindButtonState()
                if (findViewById<EditText>(R.id.et_msg).text.toString().trim().length == 4) {
                    val imm =
                        this@BindPhoneActivity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.et_msg).windowToken, 0)
                    validateAndSubmit()
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })
    }

    /**
     * Enables the bind button only for a non-empty phone and a code of exactly four trimmed
     * characters; unlike inputWatcher, it leaves the colours unchanged.
     */
    private fun updateBindButtonState() {
        val phoneEdit = findViewById<EditText>(R.id.et_phone)
        val codeEdit = findViewById<EditText>(R.id.et_msg)
        val phoneText = phoneEdit.text.toString().trim()
        val codeText = codeEdit.text.toString().trim()
        val button: ShapeView = findViewById(R.id.bind)
        button.isEnabled = phoneText.isNotEmpty() && codeText.length == 4
    }

    /**
     * Re-reads both fields and checks, in order, that the phone is present, that its format is
     * valid and that the code is present. The first failure produces a toast; only when all checks
     * pass are tel and code copied into loginRequestBody and sent.
     */
    private fun validateAndSubmit() {
        phone = findViewById<EditText>(R.id.et_phone).text.toString().trim()
        code = findViewById<EditText>(R.id.et_msg).text.toString().trim()
        when {
            phone.isEmpty() -> toast(this, getString(R.string.login_input_tel))
            !DeviceUtils.isPhoneNumber(phone) -> toast(
                this,
                getString(R.string.login_input_correct_tel)
            )

            // The code is only tested for emptiness here; the four-character rule applies only to
            // the button state and to auto-submit.
            code.isEmpty() -> toast(this, getString(R.string.login_input_code))
            else -> {
                this.loginRequestBody.tel = this.phone
                this.loginRequestBody.code = this.code
                submitBindRequest()
            }
        }
    }

    /**
     * The type value also serves as the success message code, so 0 leads to the SMS toast and 1 to
     * the voice toast in onMessage.
     */
    private fun requestVerifyCode(phone: String, type: Int) {
        showWaiting()
        val callback = object : Callback {
            override fun onFinish() {
                sendEmptyMessage(type)
            }

            // Any error posts 2 with the server text, and no cooldown is started.
            override fun onError(err: String, code: Int) {
                sendMessage(2, err)
            }
        }
        val body = BodyCreateCode()
        body.tel = phone
        body.type = type
        getApiService().createCode(callback, body)
    }

    private fun submitBindRequest() {
        showWaiting()
        val callback = object : Callback {
            override fun onFinish() {
                sendEmptyWaitMessage(5)
            }

            override fun onError(err: String, code: Int) {
                sendMessage(4, err)
            }
        }
        getApiService().createToken(callback, loginRequestBody)
    }

    /**
     * Both outcomes post 3, so navigation happens even if this call fails.
     */
    private fun checkLoginStatus() {
        getApiService().clearSession(object : Callback {
            override fun onFinish() {
                sendEmptyMessage(3)
            }

            override fun onError(err: String, code: Int) {
                sendEmptyMessage(3)
            }
        })
    }

    /**
     * NoOpCallback discards the result, so the outcome of the upload does not affect the bind
     * flow.
     */
    private fun uploadJPushId() {
        val api = getApiService()
        val callback = NoOpCallback()
        val body = BodyJpushId()
        body.jPushRegistrationId = UserSession.instance.registrationId
        api.bindJpushId(callback, body)
    }

    class NoOpCallback : Callback {
        override fun onFinish() {}

        override fun onError(err: String, code: Int) {}
    }

    /**
     * Timer.cancel stops future runs; clearing the field lets startCountdown schedule a new Timer.
     */
    private fun cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer!!.cancel()
            countdownTimer = null
        }
    }

    /**
     * Any running timer is cancelled first, so this activity holds at most one Timer. For example,
     * if a code was sent 20 seconds before onResume, the first tick reports about 20000 ms elapsed
     * and the label continues from the remaining seconds.
     */
    private fun startCountdown() {
        cancelCountdown()

        // 捕获当前发送时间，用于计算后续状态
        val sendTimestamp = UserSession.instance.syncTime

        // 检查是否已过冷却期
        if (System.currentTimeMillis() - sendTimestamp > AppConfig.instance.oneMinuteMillis) {
            // 冷却时间已过，可以重新发送验证码
            sendEmptyWaitMessage(1097)
            return
        }

        // 在冷却期内启动倒计时定时器
        countdownTimer = Timer()
        // With zero delay the first tick runs immediately, then once per second on the Timer's own
        // thread. The task only posts messages and leaves all view updates to onMessage.
        countdownTimer!!.schedule(object : TimerTask() {
            override fun run() {
                if (System.currentTimeMillis() - sendTimestamp <= AppConfig.instance.oneMinuteMillis) {
                    // 倒计时进行中 - 发送已过去的时间
                    val remaining = System.currentTimeMillis() - sendTimestamp
                    // The variable named remaining holds elapsed time; onMessage subtracts it from
                    // the duration.
                    sendWaitMessage(1096, remaining.toString())
                } else {
                    // 冷却结束 - 通知UI重置状态
                    sendEmptyWaitMessage(1097)
                }
            }
        }, 0L, 1000L)
    }

    /**
     * Stops ticks while the screen is in the background; onResume restarts the countdown from the
     * stored send time.
     */
    override fun onPause() {
        super.onPause()
        cancelCountdown()
    }

    /**
     * Also runs on first display; if no code was sent within the cooldown, startCountdown only
     * posts 1097, which leaves the send controls in their default state.
     */
    override fun onResume() {
        super.onResume()

        // 启动倒计时定时器
        startCountdown()
    }

    /**
     * Cancels the timer so it posts nothing after destruction, then closes the API object;
     * getApiService creates one here if none existed yet.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelCountdown()
        NetworkUtils.closeFields(getApiService())
        apiService = null
    }

    /**
     * Creates an AccountSession lazily on first use; after onDestroy clears the field, a later
     * call would create a new one.
     */
    private fun getApiService(): UserSessionApi {
        if (apiService == null) {
            apiService = AccountSession()
        }
        return apiService!!
    }

    override fun getLayoutId(): Int = R.layout.activity_bind_phone
}
