/*
 * Runs a two-step phone-number change. In step one, a verified user enters a new number and
 * requests a code by SMS. In step two, the user types the code on a second panel and submits it;
 * the account is then re-synced and the screen closes. Every network callback only posts a
 * numbered message, and onMessage does the UI work, so the codes 0 to 8 link the request methods
 * to the handler. currentStep and the two panels are kept in step by showStep, and
 * UserSession.syncTime, set after each successful send, drives a one-minute resend limit.
 */
package com.zenbeto.mango.activity.account

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zenbeto.mango.R
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.ifBlank
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.util.DeviceUtils
import com.zenbeto.mango.core.wegdit.edt.ClearEditText
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.page.WqDialog
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.PreferenceApi
import com.zenbeto.mango.service.network.api.UserSessionApi
import com.zenbeto.mango.service.network.impl.AccountSession
import com.zenbeto.mango.service.network.impl.ConfigRepository
import com.zenbeto.mango.service.network.impl.TelChangeRepository

class ChangeTelActivity : WqUmengTouchActivity() {
    /**
     * Set only when the next button passes validation. The voice-code button, the submit button
     * and the step-two label all reuse it, so it stays empty until step one succeeds.
     */
    private var newTel = ""
    /**
     * Changed only through showStep. onBackPressed reads it to decide whether back leaves the
     * screen or returns to step one.
     */
    private var currentStep: Int = Step.firstStep

    private object Step {
        val firstStep = 0
        var secondStep = 1
            private set
    }

    /**
     * Built lazily by obtainSendCodeService and shared by the code request and the final submit,
     * then released in onDestroy.
     */
    private var sendCodeService: PreferenceApi? = null
    private var changeTelService: UserSessionApi? = null

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvView(this)
    }

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    /**
     * Code meanings: 0/1 are the hotline lookup result; 2/3 mean an SMS or voice code was sent
     * (request type plus 2); 4 is a code failure; 5/6 are the submit result; 7/8 are the account
     * resync result. Failure cases read the reason from the "msg" entry of the message data and
     * pass it through extractCode.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> showHotlineDialog()

            1 -> toast(this, "获取客服信息失败，请重试")

            2 -> {
                // The send time is stamped here, on success only, which starts the one-minute
                // window that both code buttons check.
                UserSession.instance.syncTime = System.currentTimeMillis()
                toast(this, "短信验证码已发送至您手机")
                showStep(Step.secondStep)
            }

            3 -> {
                UserSession.instance.syncTime = System.currentTimeMillis()
                toast(this, "语音验证码已发送至您手机")
                showStep(Step.secondStep)
            }

            4 -> toast(this, "获取验证码失败，" + msg.data.getString("msg").extractCode())

            5 -> {
                // Waiting is shown again because syncAccountInfo starts a second request right
                // after the submit succeeds.
                showWaiting()
                toast(this, "更换成功，重新同步账户信息")
                syncAccountInfo()
            }
            6 -> toast(this, "更换失败，" + msg.data.getString("msg").extractCode())

            7 -> {
                // Leaves needRequestUserInfoKey in the registry and then closes the activity
                // directly, without going back to step one.
                DingRegistry.putMsg(AppConfig.instance.needRequestUserInfoKey)
                finish()
            }

            8 -> toast(this, "未能同步账户信息，" + msg.data.getString("msg").extractCode())
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_change_tel

    override fun initData(savedInstanceState: Bundle?) {
        val titleView = contentView as TitleBackBtnCenterTvView
        titleView.setCenterText("更换手机号")

        // maskedTel is a lambda handed to tryOrNull, with the raw session number as the ifBlank
        // argument. StringBuffer.replace(3, 7, "****") turns "13812345678" into "138****5678". For
        // a 5-character number the end is clamped, giving "123****". A number under 3 characters
        // makes replace throw.
        findViewById<TextView>(R.id.change_tel_tv_now_tel).text =
                "当前手机号 " + tryOrNull(maskedTel).ifBlank(UserSession.instance.tel)

        findViewById<LinearLayout>(R.id.change_tel_lin_cap).setOnClickListener { requestServiceInfo() }

        (findViewById<View>(R.id.change_tel_edt_code) as EditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Mirrors the typed code into four boxes, one character each, and colours them. Filled
            // boxes use colorPrimary, the next box to fill uses color_gray, and the rest use
            // stroke1. With 2 characters typed, boxes 1 and 2 are primary, box 3 is gray and box 4
            // is stroke1. With none typed, box 1 is gray and the others are stroke1.
            override fun afterTextChanged(s: Editable?) {
                if (s == null) {
                    return
                }

                (findViewById<View>(R.id.change_tel_code_tv_1) as TextView).text = if (s.length > 0) s[0].toString() else ""
                (findViewById<View>(R.id.change_tel_code_tv_2) as TextView).text = if (s.length > 1) s[1].toString() else ""
                (findViewById<View>(R.id.change_tel_code_tv_3) as TextView).text = if (s.length > 2) s[2].toString() else ""
                (findViewById<View>(R.id.change_tel_code_tv_4) as TextView).text = if (s.length > 3) s[3].toString() else ""

                (findViewById<View>(R.id.change_tel_code_tv_1) as TextView).setBackgroundColor(ContextCompat.getColor(this@ChangeTelActivity, if (s.length < 0) R.color.stroke1 else if (s.length < 1) R.color.color_gray else R.color.colorPrimary))
                (findViewById<View>(R.id.change_tel_code_tv_2) as TextView).setBackgroundColor(ContextCompat.getColor(this@ChangeTelActivity, if (s.length < 1) R.color.stroke1 else if (s.length < 2) R.color.color_gray else R.color.colorPrimary))
                (findViewById<View>(R.id.change_tel_code_tv_3) as TextView).setBackgroundColor(ContextCompat.getColor(this@ChangeTelActivity, if (s.length < 2) R.color.stroke1 else if (s.length < 3) R.color.color_gray else R.color.colorPrimary))
                (findViewById<View>(R.id.change_tel_code_tv_4) as TextView).setBackgroundColor(ContextCompat.getColor(this@ChangeTelActivity, if (s.length < 3) R.color.stroke1 else if (s.length < 4) R.color.color_gray else R.color.colorPrimary))
            }
        })

        // Requests a voice code (type 1) for the number from step one, behind the same one-minute
        // gate as the SMS request.
        findViewById<LinearLayout>(R.id.change_tel_lin_speak).setOnClickListener {
            val currentMillis = System.currentTimeMillis()
            val diff = currentMillis - UserSession.instance.syncTime
            if (diff >= AppConfig.instance.oneMinuteMillis) {
                // 获取验证码
                requestVerifyCode(newTel, 1)
            } else {
                // Remaining seconds use whole-second Long division with a floor of 1. A diff of
                // 45500 ms gives 60 - 45 = 15, and a diff of 59900 ms gives 1 rather than 0.
                val time = (60 - diff / 1000).run { if (this > 0) this else 1L }
                toast(this@ChangeTelActivity, "您获取验证码太频繁了，请" + time + "秒后再试")
            }
        }

        findViewById<TextView>(R.id.change_tel_tv_exchange).setOnClickListener {
            val codeEdt = findViewById<EditText>(R.id.change_tel_edt_code)
            // Only emptiness is checked here; the length and content of the code are left to the
            // server.
            val code = codeEdt.text.toString().trim()
            if (code.isEmpty()) {
                toast(this@ChangeTelActivity, "请输入验证码")
                return@setOnClickListener
            }
            // 提交更换手机号
            showWaiting()
            submitTelChange(newTel, code)
        }
    }

    /**
     * 显示热线
     */
    private fun showHotlineDialog() {
        // The dialog text and the dial number come from ConfigRepository, filled by the request
        // that posts message 0. They are read again each time they are used.
        WqDialog(this).setTitle("客服热线").setMessage(ConfigRepository.instance.getCustomerSupport().workTime)
                .setNegativeButton("取消", null)
                .setPositiveButton("拨打", View.OnClickListener {
                    val i = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ConfigRepository.instance.getCustomerSupport().tel))
                    // When no app handles ACTION_DIAL, the number is copied to the clipboard
                    // instead, so the user can still dial it by hand.
                    if (i.resolveActivity(packageManager) != null) {
                        startActivity(i)
                    } else {
                        DeviceUtils.copyToClipboard(this@ChangeTelActivity, ConfigRepository.instance.getCustomerSupport().tel)
                        toast(this@ChangeTelActivity, "客服热线已复制，请打开拨号面板拨打")
                    }
                })
                .show()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so after returning from IdAuthenticationActivity the button
        // matches the current verification state.
        refreshNextButton()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The obtain methods create a service if none exists, so release always receives an
        // instance. Clearing the field afterwards stops a later obtain from handing back the
        // released one.
        NetworkUtils.release(obtainChangeTelService())
        changeTelService = null

        NetworkUtils.release(obtainSendCodeService())
        sendCodeService = null
    }

    override fun onBackPressed() {
        // 当前是第二步，则返回第一步
        if (currentStep == Step.secondStep) {
            // Only swaps the panels. newTel is kept, so pressing next again overwrites it from the
            // edit box.
            showStep(Step.firstStep)

        } else {
            super.onBackPressed()
        }
    }

    /**
     * 更新下一步按钮
     */
    private fun refreshNextButton() {
        // The click listener is replaced on each call, so only the branch for the current
        // verification state is active.
        if (UserSession.instance.isVerified) {
            // 显示输入新手机号的编辑框
            findViewById<TextView>(R.id.change_tel_tv_next).text = "下一步"
            findViewById<TextView>(R.id.change_tel_tv_cap_verify).visibility = View.GONE
            findViewById<ClearEditText>(R.id.change_tel_edt_new_tel).visibility = View.VISIBLE

            // 设置点击事件
            findViewById<TextView>(R.id.change_tel_tv_next).setOnClickListener {
                val newTelEdit = findViewById<ClearEditText>(R.id.change_tel_edt_new_tel)
                // Stored on the activity rather than locally, because step two, the voice button
                // and the submit all read it later.
                this@ChangeTelActivity.newTel = newTelEdit.text.toString().trim()
                if (newTel.isEmpty()) {
                    toast(this@ChangeTelActivity, getString(R.string.login_input_tel))
                    return@setOnClickListener
                }

                // 校验输入的手机号的合法性
                if (!DeviceUtils.isPhoneNumber(newTel)) {
                    toast(this@ChangeTelActivity, getString(R.string.login_input_correct_tel))
                    return@setOnClickListener
                }

                // Same gate as the voice button. Within a minute of the last successful send, only
                // the wait time is shown, computed with the same 60-second formula.
                val currentMillis = System.currentTimeMillis()
                val diff = currentMillis - UserSession.instance.syncTime
                // 校验验证码获取频率
                if (diff >= AppConfig.instance.oneMinuteMillis) {
                    // 获取验证码
                    requestVerifyCode(newTel, 0)
                } else {
                    val time = (60 - diff / 1000).run { if (this > 0) this else 1L }
                    toast(this@ChangeTelActivity, "您获取验证码太频繁了，请" + time + "秒后再试")
                }
            }
        } else {
            findViewById<TextView>(R.id.change_tel_tv_next).text = "去认证"
            findViewById<TextView>(R.id.change_tel_tv_cap_verify).visibility = View.VISIBLE
            findViewById<ClearEditText>(R.id.change_tel_edt_new_tel).visibility = View.GONE

            // 设置点击事件
            findViewById<TextView>(R.id.change_tel_tv_next).setOnClickListener {
                // Verification happens in a separate screen; onResume redraws this button on
                // return.
                startActivity(Intent(this@ChangeTelActivity, IdAuthenticationActivity::class.java))
            }
        }
    }

    /**
     * 切换当前步骤
     */
    private fun showStep(step: Int) {
        // 当前步骤索引
        currentStep = step
        // Any step value other than 0 or 1 updates currentStep but leaves both panels as they are.
        if (currentStep == Step.firstStep) {
            // 第一步
            findViewById<LinearLayout>(R.id.change_tel_lin_1).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.change_tel_lin_2).visibility = View.GONE

        } else if (currentStep == Step.secondStep) {
            // 第二步

            // 显示更换的手机号
            findViewById<TextView>(R.id.change_tel_tv_new_tel).text = "新手机号 " + newTel

            // 重置验证码
            findViewById<EditText>(R.id.change_tel_edt_code).setText("")

            // Entering step two always clears the code field, so a code typed before going back is
            // discarded and the boxes reset through the text watcher.
            findViewById<LinearLayout>(R.id.change_tel_lin_1).visibility = View.GONE
            findViewById<LinearLayout>(R.id.change_tel_lin_2).visibility = View.VISIBLE
        }
    }

    /**
     * 当前手机号掩码
     */
    private val maskedTel = {
        val buffer = StringBuffer(UserSession.instance.tel)
        buffer.replace(3, 7, "****").toString()
    }

    /**
     * 发起客服热线获取请求
     */
    private fun requestServiceInfo() {
        showWaiting()

        // On success the dialog reads the hotline details from ConfigRepository; on failure the
        // reason is posted with message 1.
        ConfigRepository.instance.fetchCreditLimits(object : Callback {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun onError(reason: String, code: Int) {
                sendMessage(1, reason)
            }
        })
    }

    /**
     * 请求验证码
     */
    private fun requestVerifyCode(tel: String, type: Int) {
        showWaiting()

        obtainSendCodeService().savePreference(object : Callback {
            override fun onFinish() {
                // Type 0 (SMS) maps to message 2 and type 1 (voice) to message 3, which both stamp
                // syncTime and open step two.
                sendEmptyMessage(type + 2)
            }

            override fun onError(reason: String, code: Int) {
                sendMessage(4, reason)
            }
        }, tel, type)
    }

    /**
     * 提交修改
     * */
    private fun submitTelChange(tel: String, code: String) {
        // Uses the same lazily built service as the code request, passing the new number and the
        // typed code. Success posts 5 through sendEmptyWaitMessage and failure posts 6 with the
        // reason.
        obtainSendCodeService().saveStringPreference(object : Callback {
            override fun onFinish() {
                sendEmptyWaitMessage(5)
            }

            override fun onError(reason: String, code: Int) {
                sendMessage(6, reason)
            }
        }, tel, code)
    }

    /**
     * 同步账户信息
     */
    private fun syncAccountInfo() {
        showWaiting()

        // Failures arrive in handleError and post 8 with the reason, leaving the screen open.
        // Success posts 7, which closes the screen.
        obtainChangeTelService().refreshSession(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(7)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(8, reason)
            }
        })
    }

    /**
     * Creates the service on first use and keeps it, so the code request and the submit share one
     * instance until onDestroy releases it.
     */
    private fun obtainSendCodeService(): PreferenceApi {
        if (sendCodeService == null) {
            sendCodeService = TelChangeRepository()
        }
        return sendCodeService!!
    }

    /**
     * Same lazy pattern for the session refresh service used only by syncAccountInfo.
     */
    private fun obtainChangeTelService(): UserSessionApi {
        if (changeTelService == null) {
            changeTelService = AccountSession()
        }
        return changeTelService!!
    }
}
