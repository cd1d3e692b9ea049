package com.zenbeto.mango.activity.account

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.wegdit.edt.ClearEditText
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.AccountInfoApi
import com.zenbeto.mango.service.network.body.BodyModifyAccountInfo
import com.zenbeto.mango.service.network.impl.AccountRepository

class RenameActivity : WqUmengTouchActivity() {

    private var request: AccountInfoApi? = null

    private var nickname: String = "";

    override fun getLayoutId(): Int = R.layout.activity_rename

    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

    override fun createHandler(): Handler = ActivityHandler(this)

    override fun onMessage(message: Message) {
        when (message.what) {
            0 -> {
                toast(this, getString(R.string.rename_modify_success))
                finish()
            }
            1 -> toast(this, message.data.getString("msg").extractCode())
            else -> {

            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("")
        bindListeners()
    }

    private fun bindListeners() {
        findViewById<ClearEditText>(R.id.rename_edt).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                nickname = findViewById<ClearEditText>(R.id.rename_edt).text.toString()
                findViewById<TextView>(R.id.rename_tv_length).text =
                    ((AppConfig.getMinPasswordLength().toInt() - nickname.length)).toString() + "/" + AppConfig.getMinPasswordLength()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        findViewById<TextView>(R.id.rename_tv_exchange).setOnClickListener {
            nickname = findViewById<ClearEditText>(R.id.rename_edt).text.toString().trim()
            if (nickname.isEmpty()) {
                toast(this@RenameActivity, "")
            } else {
                sendRenameRequest(nickname)
            }
        }
    }

    private fun sendRenameRequest(nickname: String) {
        showWaiting()
        getRequest().modifyAccountInfo(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun handleError(error: String, errorCode: Int) {
                sendMessage(1, error)
            }
        }, BodyModifyAccountInfo().apply { this.nickname = nickname })
    }

    override fun onResume() {
        super.onResume()
        handler?.postDelayed(java.lang.Runnable {
            findViewById<ClearEditText>(R.id.rename_edt).isFocusable = true
            findViewById<ClearEditText>(R.id.rename_edt).isFocusableInTouchMode = true
            findViewById<ClearEditText>(R.id.rename_edt).requestFocus()
            val inputManager =
                this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.showSoftInput(findViewById<ClearEditText>(R.id.rename_edt), 0)
        }, 200)
    }

    override fun onDestroy() {
        super.onDestroy()
        NetworkUtils.closeFields(getRequest())
        request = null
    }

    private fun getRequest(): AccountInfoApi {
        if (request == null) {
            request = AccountRepository()
        }
        return request!!
    }
}
