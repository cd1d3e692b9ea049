package com.zenbeto.mango.activity.account

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alipay.sdk.app.AuthTask
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.R
import com.zenbeto.mango.activity.account.withdraw.WithdrawRecordListActivity
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.time.formatTrimmed
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.IncomeApi
import com.zenbeto.mango.service.network.bean.PayResult
import com.zenbeto.mango.service.network.impl.InviteRepository
import com.zenbeto.mango.service.network.impl.WalletRepository
import com.zenbeto.mango.util.DecimalInputWatcher
import org.jetbrains.anko.startActivity

/**
 * 提现到支付宝：from 为 Constants.JumpPageType.我的红包 时提现红包，否则提现加盟收益。
 * 先向支付宝授权取得 auth_code，再提交提现。
 */
open class WithDrawActivity : WqUmengTouchActivity() {

    private var redPacketRepository: InviteRepository? = null
    private var incomeRepository: IncomeApi? = null
    private var fromRedPacket = true
    /** 可提现金额，分 */
    private var available = 0L
    /** 本次提现金额，分 */
    private var amount = 0L

    override fun getLayoutId(): Int = R.layout.activity_withdraw

    override fun createTitleView(): Any = TitleBackBtnCenterTvRightTvView(this)

    override fun createHandler(): Handler = ActivityHandler(this)

    // 0 可提现金额已加载，1 出错提示，2 授权地址已取得，3 支付宝授权结果，4 提现已提交
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                available = if (fromRedPacket) {
                    getRedPacketRepository().getRedpacketRecord().withInfoAmount.toLong()
                } else {
                    getIncomeRepository().incomeTotal.toLong()
                }
                findViewById<TextView>(R.id.withdraw_tv_available).text = "可提现金额" + available.formatTrimmed() + "元"
            }
            1 -> toast(msg.data.getString("msg").extractCode())
            2 -> authorize(getRedPacketRepository().authUrl)
            3 -> {
                @Suppress("UNCHECKED_CAST")
                val result = PayResult(msg.obj as Map<String, String>)
                val authCode = Regex("auth_code=([^&]+)").find(result.result)?.groupValues?.get(1) ?: ""
                if (result.resultStatus == "9000" && authCode.isNotEmpty()) {
                    submitWithdraw(authCode)
                } else {
                    toast("支付宝授权未完成，未提现")
                }
            }
            4 -> {
                toast("提现申请已提交")
                findViewById<EditText>(R.id.withdraw_ed_amount).setText("")
                DingRegistry.putMsg(AppConfig.needRequestUserInfoKey)
                loadAvailable()
            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        fromRedPacket = intent.getIntExtra("from", -1) == Constants.JumpPageType.我的红包
        val titleView = contentView as TitleBackBtnCenterTvRightTvView
        titleView.setCenterText(if (fromRedPacket) "红包提现" else "收益提现")
        if (fromRedPacket) {
            titleView.setRightText("提现记录").setRightClickListener { startActivity<WithdrawRecordListActivity>() }
        }
        val input = findViewById<EditText>(R.id.withdraw_ed_amount)
        input.addTextChangedListener(DecimalInputWatcher(input, 6, 2))
        findViewById<TextView>(R.id.withdraw_tv_all).setDebouncedClickListener {
            input.setText(available.formatTrimmed())
            input.setSelection(input.text.length)
        }
        findViewById<View>(R.id.withdraw_btn).setDebouncedClickListener { startWithdraw(input.text.toString().trim()) }
        findViewById<TextView>(R.id.withdraw_tv_tip).setViewVisible(fromRedPacket)
    }

    override fun onResume() {
        super.onResume()
        loadAvailable()
    }

    private fun loadAvailable() {
        val callback = object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(1, reason)
            }
        }
        if (fromRedPacket) {
            getRedPacketRepository().fetchRedpacketRecord(callback, 2)
        } else {
            getIncomeRepository().fetchIncomeTotal(callback)
        }
    }

    /**
     * The amount is typed in yuan with up to two decimals; it must be above zero and within what can
     * be withdrawn.
     */
    private fun startWithdraw(text: String) {
        val yuan = text.toDoubleOrNull()
        if (yuan == null) {
            toast("请输入提现金额")
            return
        }
        amount = Math.round(yuan * 100)
        if (amount <= 0) {
            toast("请输入正确的提现金额")
            return
        }
        if (amount > available) {
            toast("提现金额不能大于可提现金额")
            return
        }
        showWaiting()
        getRedPacketRepository().fetchAuthUrl(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyWaitMessage(2)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(1, reason)
            }
        })
    }

    /**
     * AuthTask.authV2 blocks until the Alipay flow ends, so it runs off the main thread; its map
     * comes back as message 3.
     */
    private fun authorize(authInfo: String) {
        Thread {
            val msg = Message()
            msg.what = 3
            msg.obj = AuthTask(this@WithDrawActivity).authV2(authInfo, true)
            handler.sendMessage(msg)
        }.start()
    }

    private fun submitWithdraw(authCode: String) {
        val callback = object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyWaitMessage(4)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(1, reason)
            }
        }
        if (fromRedPacket) {
            getRedPacketRepository().submitWithdraw(callback, amount.toFloat(), Constants.FN_TICKET_CHANNEL.支付宝, authCode)
        } else {
            getIncomeRepository().submitIncome(callback, amount.toFloat(), Constants.FN_TICKET_CHANNEL.支付宝, authCode)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        redPacketRepository?.let { NetworkUtils.closeFields(it) }
        redPacketRepository = null
        incomeRepository?.let { NetworkUtils.closeFields(it) }
        incomeRepository = null
    }

    private fun getRedPacketRepository(): InviteRepository {
        if (redPacketRepository == null) {
            redPacketRepository = InviteRepository()
        }
        return redPacketRepository!!
    }

    private fun getIncomeRepository(): IncomeApi {
        if (incomeRepository == null) {
            incomeRepository = WalletRepository()
        }
        return incomeRepository!!
    }
}
