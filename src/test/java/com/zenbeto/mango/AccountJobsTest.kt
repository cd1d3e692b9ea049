/*
 * Runs account flows end to end under Robolectric. Each test seeds users in the test server's
 * state and opens MainActivity or follows the activity the previous screen started. It then types
 * into fields, taps buttons and checks toasts, screen text and the server's records. setUp clears
 * the saved token and the preset payment result, so no test inherits a login or a payment outcome.
 * The helpers wait by running the main looper until a condition holds or the driver times out.
 */
package com.zenbeto.mango

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.*
import android.widget.EditText
import cn.jpush.android.api.JPushInterface
import com.alipay.sdk.app.PayTask
import com.zenbeto.mango.activity.account.*
import com.zenbeto.mango.activity.rent.MainActivity
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.service.cache.UserSession
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.State.md5
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private lateinit var driver: AppDriver
    /**
     * Fetches the server state again on each access.
     */
    private val st get() = driver.server.state()

    @Before fun setUp() {
        driver = AppDriver()
        UserSession.clearJwt()
        // With a null result, a payment attempt fails; registerThenPayAndRefundDeposit relies on
        // this for its first try.
        PayTask.setTestResult(null)
    }

    @After fun tearDown() = driver.stop()

    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    /** setDebouncedClickListener drops clicks closer than 500 ms. */
    private fun tap(a: Activity, id: Int): Boolean {
        // Moving the looper clock on by 500 ms before every click keeps each tap past the debounce
        // window of the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return a.findViewById<View>(id).performClick()
    }
    private fun toast(text: String) = assertTrue(text, driver.waitFor { ShadowToast.getTextOfLatestToast() == text })
    private fun see(a: Activity, text: String) = assertTrue(text, driver.waitFor { driver.screenText(a).contains(text) })

    private fun next(a: Activity): Activity {
        var n: Activity? = null
        // follow gives null until the screen has started another one; the first non-null activity
        // is kept.
        assertTrue(driver.waitFor { driver.follow(a)?.also { n = it } != null })
        return n!!
    }

    private fun code(a: Activity, tel: String): String {
        tap(a, R.id.send_msg)
        // Waits until the server has recorded a code for that number.
        assertTrue(driver.waitFor { st.code(tel) != null })
        return st.code(tel)!!
    }

    /** Signed out, the drawer's user header starts the login. */
    private fun loginCheck(tel: String): Activity {
        val main = driver.launch(MainActivity::class.java)
        tap(main, R.id.main_drawer_user)
        // The screen after the drawer depends on the number. In these tests a registered number
        // leads to password login, and a new one to registration.
        return next(main).also { type(it, R.id.et_phone, tel) }
    }

    private fun passwordLogin(tel: String, password: String) = next(loginCheck(tel)).also {
        type(it, R.id.et_password, password)
        tap(it, R.id.login)
    }

    @Test fun smsCodeLogin() {
        st.createReadyUser("13800000001").passwordMd5 = md5("secret1")
        val pushId = JPushInterface.getRegistrationID(driver.app)
        // Sends the push registration broadcast, so the login can report this id; the test checks
        // it on the server user at the end.
        driver.app.sendBroadcast(Intent("cn.jpush.android.intent.REGISTRATION")
                .putExtra("cn.jpush.android.REGISTRATION_ID", pushId))
        val pw = next(loginCheck("13800000001"))
        tap(pw, R.id.phone_login)
        val login = next(pw)
        val code = code(login, "13800000001")
        // Types a code that surely differs from the real one: "1111" when the real code is "0000",
        // otherwise "0000". The screen checks the code once it is typed, without a tap.
        type(login, R.id.et_msg, if (code == "0000") "1111" else "0000")
        toast("登录失败，验证码错误")
        type(login, R.id.et_msg, code)
        assertTrue(next(login) is MainActivity && UserSession.isLoggedIn)
        assertEquals(pushId, st.userByTel("13800000001").pushId)
    }

    @Test fun resetPasswordThenDebtOpensWallet() {
        // A balance of -300 is a debt, so the reset ends with the debt toast and opens the wallet.
        val u = st.createReadyUser("13500000003").apply { passwordMd5 = md5("secret1"); balance = -300 }
        // "secret2" does not match the stored "secret1", so the password screen shows the error
        // toast.
        val pw = passwordLogin("13500000003", "secret2")
        toast("手机号或密码错误")
        tap(pw, R.id.forget)
        val fg = next(pw)
        type(fg, R.id.et_phone, "13500000003")
        type(fg, R.id.et_msg, code(fg, "13500000003"))
        type(fg, R.id.et_password, "newpass1")
        type(fg, R.id.et_password2, "newpass1")
        tap(fg, R.id.change)
        toast("您有未结清的欠款，请先充值")
        // The wallet is opened by the app's URL scheme plus the activity name, so the test
        // compares the data string rather than a class.
        assertEquals(AppConfig.appSchemeUrl + "OldWalletActivity", shadowOf(fg).nextStartedActivity.dataString)
        assertEquals(md5("newpass1"), u.passwordMd5)
    }

    @Test fun wechatLoginBindsPhone() {
        st.createUser("13700000004", "secret1")
        val pw = next(loginCheck("13700000004"))
        // WeChat login asks for a phone to be bound. The test binds a new number, which gets a
        // WeChat open id and goes on to the deposit screen.
        tap(pw, R.id.login_tv_by_wx)
        val bind = next(pw)
        toast("请先绑定手机号")
        type(bind, R.id.et_phone, "13600000005")
        type(bind, R.id.et_msg, code(bind, "13600000005"))
        assertTrue(next(bind) is DepositActivity)
        assertTrue(st.userByTel("13600000005").wxOpenId.isNotEmpty())
    }

    @Test fun realNameAfterLogin() {
        // With depositState 1, the login goes on to IdAuthenticationActivity.
        st.createUser("13400000006", "secret1").depositState = 1
        val id = next(passwordLogin("13400000006", "secret1"))
        assertTrue(id is IdAuthenticationActivity)
        type(id, R.id.et_name, "张三")
        type(id, R.id.et_id, "110101199003074515")
        tap(id, R.id.btn)
        toast("实名认证失败，身份证号格式不正确")
        // The two ID numbers differ only in their last character; the first is rejected for its
        // format.
        type(id, R.id.et_id, "110101199003074514")
        tap(id, R.id.btn)
        // A successful check shows as the identity screen finishing.
        assertTrue(driver.waitFor { id.isFinishing })
        assertTrue(st.userByTel("13400000006").hasVerified && UserSession.isVerified)
    }

    @Test fun registerThenPayAndRefundDeposit() {
        val reg = next(loginCheck("13900000002"))
        type(reg, R.id.et_msg, code(reg, "13900000002"))
        type(reg, R.id.et_password, "abc123")
        tap(reg, R.id.regist)
        val dep = next(reg) as DepositActivity
        val u = st.userByTel("13900000002")
        assertEquals(md5("abc123"), u.passwordMd5)
        see(dep, "未交纳")
        tap(dep, R.id.deposit_tv_pay)
        // setUp left the payment result null, so this attempt fails and depositState stays 0.
        toast("支付失败，请重试")
        assertEquals(0, u.depositState)
        PayTask.setTestResult(mapOf("resultStatus" to "9000"))
        tap(dep, R.id.deposit_tv_pay)
        // Waits for two tickets, one for each pay attempt; the second is the one confirmed.
        assertTrue(driver.waitFor { st.tickets().size == 2 })
        st.confirmPayment(st.tickets()[1].id)
        see(dep, "已交纳")
        tap(dep, R.id.deposit_tv_refund)
        see(dep, "押金太高")
        // Clicks the second reason row directly, without tap's looper wait.
        dep.findViewById<ViewGroup>(R.id.deposit_lin_reason).getChildAt(1).performClick()
        tap(dep, R.id.deposit_tv_refund_submit)
        // Confirms in the refund dialog; the deposit screen then shows the refund in progress and
        // the server state is 3.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.refund_dialog_alert_btn_2).performClick()
        see(dep, "退款中")
        assertEquals(3, u.depositState)
    }

    @Test fun unauthorizedLogsOut() {
        driver.login("13200000008")
        // Revoking the token makes the app's next request unauthorized. The app has to clear the
        // session, and then the drawer leads back to LoginCheckActivity.
        st.revokeTokens(st.userByTel("13200000008"))
        val main = driver.launch(MainActivity::class.java)
        assertTrue(driver.waitFor { !UserSession.isLoggedIn })
        tap(main, R.id.main_drawer_user)
        assertTrue(next(main) is LoginCheckActivity)
    }
}
