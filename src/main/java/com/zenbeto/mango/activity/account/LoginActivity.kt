/*
 * Runs a login screen that signs a user in with a phone number and a verification code. A send tap
 * or a voice tap checks the number and calls createCode. Its callback posts a message, and
 * onMessage shows a toast and starts a resend countdown driven by a Timer. Login calls
 * createToken, then bindJpushId and clearSession, and the last message picks the next screen from
 * UserSession fields before the activity closes. Callbacks and timer ticks here only post message
 * codes, so all view changes happen in onMessage. The countdown restarts from UserSession.syncTime
 * on each resume and stops on pause and destroy.
 */
package com.zenbeto.mango.activity.account

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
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
import com.zenbeto.mango.core.app.bean.Constants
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
import com.zenbeto.mango.util.StatsReporter
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.startActivity

/**
 * 登录页。
 *
 * 接口调用路径：
 * 1. 输入手机号后，通过 [UserSessionApi.createCode] 获取短信验证码或语音验证码。
 * 2. 输入验证码后，通过 [UserSessionApi.createToken] 校验验证码并建立登录会话。
 * 3. 登录成功后调用 [UserSessionApi.bindJpushId] 上报推送注册 ID，并调用
 *    [UserSessionApi.clearSession]，完成后决定进入首页、押金页或认证页。
 */
class LoginActivity : WqUmengTouchActivity() {
	/**
	 * Phone number as last read from et_phone by a send-code tap or by submitLogin.
	 */
	private var tel = ""
	/**
	 * Verification code as last read by submitLogin.
	 */
	private var code = ""
	/**
	 * Phone number from the "phone" intent extra, shown pre-filled in et_phone.
	 */
	private var prefillPhone = ""
	/**
	 * Resend countdown timer; at most one runs, because startCountdown cancels the old one first.
	 */
	private var countdownTimer: Timer? = null
	/**
	 * Created on first use by getLoginApi, then closed and cleared in onDestroy.
	 */
	private var loginApi: UserSessionApi? = null
	/**
	 * One request body is reused for every login attempt; submitLogin overwrites tel and code each
	 * time.
	 */
	private var tokenBody: BodyCreateToken? = null

	/**
	 * The handler is bound to this activity, and the message codes posted by the callbacks below
	 * are handled in onMessage.
	 */
	override fun createHandler(): Handler = createPresenter()
	/**
	 * 创建标题栏视图，登录页标题居中并带返回按钮。
	 */
	override fun createTitleView(): Any {
		return TitleBackBtnCenterTvView(this)
	}

	/**
	 * 为当前 Activity 创建 Handler。
	 */
	protected fun createPresenter() = ActivityHandler<LoginActivity>(this)

	/**
	 * 处理登录流程中的短信/语音验证码回调、登录成功回调、登录失败回调，
	 * 以及“获取验证码”倒计时刷新。
	 */
	protected override fun onMessage(msg: Message) {
		// Codes: 0 and 1 are the send-code type echoed back on success, 2 is a send failure, 5 is
		// a created token, 3 is a finished account check, 4 is a login failure, 1096 is a
		// countdown tick and 1097 is the end of the countdown.
		when (msg.what) {
			0 -> {
				toast(this, "短信验证码已发送至您手机")
				// Storing the send time lets startCountdown, including the call from onResume,
				// measure the remaining wait from this moment.
				UserSession.instance.syncTime = System.currentTimeMillis()
				startCountdown()
			}
			1 -> {
				toast(this, "语音验证码已发送至您手机")
				UserSession.instance.syncTime = System.currentTimeMillis()
				startCountdown()
			}
			2 -> toast(this, getString(R.string.login_get_code_fail).format(msg.data.getString("msg").nullToEmpty()))
			5 -> {
				// The push ID upload ignores its result; only checkAccountStatus decides when
				// message 3 arrives.
				registerPushId()
				checkAccountStatus()
			}
			3 -> {
				DingRegistry.instance.putMsg(AppConfig.instance.NeedRefreshUserInfoKey)
				// Checks run in this order: an unpaid deposit outside free-deposit regions, then a
				// missing verification, then a negative balance; only a user who passes all three
				// reaches MainActivity.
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
				// Both the tracked login activity and this one are finished once a next screen has
				// been opened.
				currentLoginActivity?.finish()
				finish()
			}
			4 -> toast(this, getString(R.string.login_fail).format(msg.data.getString("msg").nullToEmpty()))
			// 倒计时刷新
			1096 -> {
				val btn = findViewById<ShapeView>(R.id.send_msg)
				btn.setColor(Color.parseColor("#f2f2f2"))
				// Both send controls stay disabled while the countdown runs, so another code
				// cannot be requested early.
				btn.isEnabled = false
				findViewById<TextView>(R.id.login_tv_speak).isEnabled = false
				// msg holds elapsed milliseconds; for example, if oneMinuteMillis were 60000 and
				// 12300 ms had passed, (60000 - 12300) / 1000 truncates to 47 and the text reads
				// "47 s".
				val dValue = (AppConfig.instance.oneMinuteMillis - msg.data.getString("msg").toLong()) / 1000
				val timeText = Math.round(dValue.toDouble()).toString() + " s"
				findViewById<ShapeView>(R.id.send_msg).setText(timeText)
				findViewById<TextView>(R.id.login_tv_speak).text = getString(R.string.login_retry_get_code_remain).format(timeText)
			}
			// 倒计时结束
			1097 -> {
				findViewById<ShapeView>(R.id.send_msg).isEnabled = true
				findViewById<ShapeView>(R.id.send_msg).setColor(Color.parseColor("#ffd301"))
				findViewById<TextView>(R.id.login_tv_speak).isEnabled = true
				findViewById<ShapeView>(R.id.send_msg).setText(getString(R.string.login_get_code))
				findViewById<TextView>(R.id.login_tv_speak).text = getString(R.string.login_code_speak)
				// Stops the timer so no further ticks arrive after the buttons are restored.
				cancelCountdown()
			}
		}
	}

	/**
	 * 初始化登录页控件和监听。
	 */
	protected override fun initData(savedInstanceState: Bundle?) {
		(contentView as TitleBackBtnCenterTvView).setCenterText(getString(R.string.login_title))
		tryQuietly {
			// A missing "phone" extra gives null, which the non-null String cannot hold, so the
			// throw happens inside tryQuietly and the field stays empty.
			prefillPhone = intent.getStringExtra("phone")
			findViewById<EditText>(R.id.et_phone).setText(prefillPhone)
			if (prefillPhone.isNotEmpty()) {
				// Puts the cursor after the pre-filled number.
				findViewById<EditText>(R.id.et_phone).setSelection(prefillPhone.length)
			}
		}
		StatsReporter.instance.reportTypeDetail(Constants.USER_MONITOR_TYPE_ENUMS.登录页面)
		initListeners()
	}

	/**
	 * 绑定登录页事件。获取验证码会调用 [UserSessionApi.createCode]，
	 * 提交登录会调用 [UserSessionApi.createToken]。
	 */
	private fun initListeners() {
		val loginBtn = findViewById<ShapeView>(R.id.login)
		val config = loginBtn.config
		config.setStartColor(Color.parseColor("#f2f2f2"))
		config.setEndColor(Color.parseColor("#f2f2f2"))
		// The login button starts grey and disabled until the text watchers see input.
		loginBtn.isEnabled = false
		loginBtn.setConfig(config)
		// Each field gets phoneWatcher first and the updateLoginButton watcher later. Watchers run
		// in the order they were added, so updateLoginButton sets isEnabled last. The button can
		// therefore look yellow yet stay disabled until the code has four characters.
		findViewById<EditText>(R.id.et_msg).addTextChangedListener(phoneWatcher)
		findViewById<EditText>(R.id.et_phone).addTextChangedListener(phoneWatcher)
		findViewById<TextView>(R.id.login_tv_cap_protocol).setOnClickListener {
			openWebPage(this, "用户协议", AppConstants.instance.userAgreementUrl)
		}
		findViewById<ShapeView>(R.id.send_msg).setOnClickListener {
			tel = findViewById<EditText>(R.id.et_phone).text.toString().trim()
			if (tel.isEmpty()) {
				toast(this, getString(R.string.login_input_tel))
			} else if (!DeviceUtils.isPhoneNumber(tel)) {
				toast(this, getString(R.string.login_input_correct_tel))
			} else {
				// The type argument 0 means a text message and 1 means voice, and the same number
				// becomes the success message code.
				requestSmsCode(tel, 0)
			}
		}
		findViewById<TextView>(R.id.login_tv_speak).setOnClickListener {
			tel = findViewById<EditText>(R.id.et_phone).text.toString().trim()
			if (tel.isEmpty()) {
				toast(this, getString(R.string.login_input_tel))
			} else if (!DeviceUtils.isPhoneNumber(tel)) {
				toast(this, getString(R.string.login_input_correct_tel))
			} else {
				requestSmsCode(tel, 1)
			}
		}
		loginBtn.setDebouncedClickListener { submitLogin() }
		findViewById<EditText>(R.id.et_msg).setOnEditorActionListener { v, actionId, event ->
			if (actionId == 2) {
				submitLogin()
			}
			false
		}
		findViewById<EditText>(R.id.et_phone).addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

			override fun afterTextChanged(s: Editable?) {
				updateLoginButton()
			}
		})
		findViewById<EditText>(R.id.et_msg).addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

			override fun afterTextChanged(s: Editable?) {
				updateLoginButton()
				val codeEdit = findViewById<EditText>(R.id.et_msg)
				val codeValue = codeEdit.text.toString().trim().length
				// Entering the fourth character hides the keyboard and submits at once, without a
				// tap on the login button.
				if (codeValue == 4) {
					val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
					imm.hideSoftInputFromWindow(codeEdit.windowToken, 0)
					submitLogin()
				}
			}
		})
	}

	/**
	 * 根据手机号和验证码输入情况控制登录按钮可用状态。
	 */
	private fun updateLoginButton() {
		val telValue = findViewById<EditText>(R.id.et_phone).text.toString().trim()
		val codeValue = findViewById<EditText>(R.id.et_msg).text.toString().trim()
		val btn = findViewById<ShapeView>(R.id.login)
		// The button needs exactly four code characters after trimming.
		btn.isEnabled = telValue.isNotEmpty() && codeValue.length == 4
	}

	private fun submitLogin() {
		tel = findViewById<EditText>(R.id.et_phone).text.toString().trim()
		code = findViewById<EditText>(R.id.et_msg).text.toString().trim()
		if (tel.isEmpty()) {
			toast(this, getString(R.string.login_input_tel))
		} else if (!DeviceUtils.isPhoneNumber(tel)) {
			toast(this, getString(R.string.login_input_correct_tel))
		} else if (code.isEmpty()) {
			toast(this, getString(R.string.login_input_code))
		} else {
			// These are the same checks as the send-code taps, plus a non-empty code; only then is
			// the shared body filled and sent.
			getTokenBody().tel = tel
			getTokenBody().code = code
			loginWithToken()
		}
	}

	/**
	 * 请求验证码接口，type=0 为短信验证码，type=1 为语音验证码。
	 */
	private fun requestSmsCode(tel: String, type: Int) {
		showWaiting()
		getLoginApi().createCode(object : Callback {
			override fun onFinish() {
				// Posting sendEmptyMessage(type) is how onMessage tells SMS success from voice
				// success.
				sendEmptyMessage(type)
			}

			override fun onError(reason: String, errCode: Int) {
				// Case 2 reads this reason back from the "msg" key and formats it into the toast.
				sendMessage(2, reason)
			}
		}, BodyCreateCode().also {
			it.tel = tel
			it.type = type
		})
	}

	/**
	 * 使用手机号和验证码换取会话 token。成功后继续上报推送并读取账号状态。
	 */
	private fun loginWithToken() {
		showWaiting()
		getLoginApi().createToken(object : Callback {
			override fun onFinish() {
				// Message 5 starts the push registration and the account check.
				sendEmptyWaitMessage(5)
			}

			override fun onError(reason: String, errCode: Int) {
				sendMessage(4, reason)
			}
		}, getTokenBody())
	}

	/**
	 * 将推送注册 ID 上报到后端。
	 */
	private fun registerPushId() {
		getLoginApi().bindJpushId(EmptyRequestCallback(), BodyJpushId().also {
			it.jPushRegistrationId = UserSession.instance.registrationId
		})
	}

	/**
	 * 请求账号状态，完成后无论成功与否都进入跳转判断。
	 */
	private fun checkAccountStatus() {
		// Finish and error both post 3, so navigation happens whether or not this call succeeds.
		getLoginApi().clearSession(object : Callback {
			override fun onFinish() {
				sendEmptyMessage(3)
			}

			override fun onError(reason: String, errCode: Int) {
				sendEmptyMessage(3)
			}
		})
	}

	/**
	 * 取消验证码重发倒计时定时器。
	 */
	private fun cancelCountdown() {
		countdownTimer?.cancel()
		// Setting the field to null lets startCountdown create a fresh timer.
		countdownTimer = null
	}

	/**
	 * 开启验证码重发倒计时。剩余时间通过消息回传给 UI。
	 */
	private fun startCountdown() {
		cancelCountdown()
		val syncTime = UserSession.instance.syncTime
		// If the wait has already passed, the buttons are restored at once and no timer starts.
		if (System.currentTimeMillis() - syncTime > AppConfig.instance.oneMinuteMillis) {
			sendEmptyWaitMessage(1097)
			return
		}
		countdownTimer = Timer().apply {
			// The task runs on the Timer's own thread, first at once and then every second, so it
			// only posts messages and leaves view changes to onMessage.
			schedule(object : TimerTask() {
				override fun run() {
					if (System.currentTimeMillis() - syncTime > AppConfig.instance.oneMinuteMillis) {
						sendEmptyWaitMessage(1097)
					} else {
						// Sends the elapsed milliseconds as a string; case 1096 turns them into
						// remaining seconds.
						sendWaitMessage(1096, (System.currentTimeMillis() - syncTime).toString())
					}
				}
			}, 0, 1000)
		}
	}

	override fun onPause() {
		super.onPause()
		// Stopping here prevents ticks while in the background; onResume recomputes the wait from
		// syncTime.
		cancelCountdown()
	}

	override fun onResume() {
		super.onResume()
		startCountdown()
	}

	override fun onDestroy() {
		super.onDestroy()
		cancelCountdown()
		// Closes the API instance and drops the reference.
		NetworkUtils.closeFields(getLoginApi())
		loginApi = null
	}

	/**
	 * 懒加载登录 API 实例。
	 */
	private fun getLoginApi(): UserSessionApi {
		// Creates AccountSession once and caches it in loginApi.
		return loginApi ?: AccountSession().also { loginApi = it }
	}

	/**
	 * 懒加载登录请求体。
	 */
	private fun getTokenBody(): BodyCreateToken {
		// Same lazy caching for the token body.
		return tokenBody ?: BodyCreateToken().also { tokenBody = it }
	}

	override fun getLayoutId(): Int = R.layout.activity_login

	/**
	 * 根据输入切换登录按钮颜色和可用状态。
	 */
	private val phoneWatcher = object : TextWatcher {
		override fun beforeTextChanged(arg0: CharSequence?, arg1: Int, arg2: Int, arg3: Int) {
		}

		override fun onTextChanged(arg0: CharSequence?, arg1: Int, arg2: Int, arg3: Int) {
		}

		override fun afterTextChanged(arg0: Editable?) {
			val btnLogin = findViewById<ShapeView>(R.id.login)
			val config = btnLogin.config
			// Turns the button yellow and enabled when both fields have text, and grey and
			// disabled otherwise; it checks only that the fields are not empty, not the code
			// length.
			if (findViewById<EditText>(R.id.et_msg).text.isNotEmpty()) {
				if (findViewById<EditText>(R.id.et_phone).text.isNotEmpty()) {
					config.setStartColor(Color.parseColor("#ffffeb0d"))
					config.setEndColor(Color.parseColor("#ffffd301"))
					btnLogin.isEnabled = true
				} else {
					config.setStartColor(Color.parseColor("#f2f2f2"))
					config.setEndColor(Color.parseColor("#f2f2f2"))
					btnLogin.isEnabled = false
				}
			} else {
				config.setStartColor(Color.parseColor("#f2f2f2"))
				config.setEndColor(Color.parseColor("#f2f2f2"))
				btnLogin.isEnabled = false
			}
			btnLogin.setConfig(config)
		}
	}

	/**
	 * Callback that ignores both outcomes, used for the push ID upload.
	 */
	private class EmptyRequestCallback : Callback {
		override fun onFinish() {}

		override fun onError(reason: String, errorCode: Int) {}
	}
}
