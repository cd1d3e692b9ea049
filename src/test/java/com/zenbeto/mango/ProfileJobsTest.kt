/*
 * Walks the personal centre, phone change, school certification, settings and account deletion,
 * checking each change in the server's user record. user() must run first in each test. It logs
 * in, keeps the token, passes the welcome screen and sets main, which centre() and the page
 * openers start from. The short helpers act on views by id and read the latest dialog and toast
 * from Robolectric's shadows, and wait() turns a polled condition into an assertion.
 */
package com.zenbeto.mango

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.zenbeto.mango.R.id.*
import com.zenbeto.mango.activity.index.WelcomeActivity
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.wegdit.wheelview.views.WheelView
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import java.io.File
import java.util.UUID

/** Issue 10: personal centre, phone change, school identification, settings, account deletion. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileJobsTest {
    private lateinit var d: AppDriver
    private lateinit var main: Activity
    /**
     * Kept from login so the logout test can check that the server no longer maps it to a user.
     */
    private var token = ""

    @Before
    fun setUp() {
        d = AppDriver()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    @After
    fun tearDown() = d.stop()

    /**
     * Runs inside the server state, so the userByTel at the end is the state's own lookup of the
     * user just logged in.
     */
    private fun user(tel: String) = d.server.state().run {
        token = d.login(tel)
        val w = d.launch(WelcomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        tap(w, welcome_root)
        wait { w.isFinishing }
        main = d.follow(w)!!
        userByTel(tel)
    }

    private fun wait(done: () -> Boolean) = assertTrue(d.waitFor(done = done))
    private fun open(a: Activity, id: Int) = tap(a, id).let { d.follow(a)!! }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun type(a: Activity, id: Int, s: String) = a.findViewById<TextView>(id).setText(s)
    private fun tap(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun ok() = (dialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * The tel label fills in asynchronously, so a non-empty label means the centre has loaded the
     * user.
     */
    private fun centre() = open(main, main_drawer_user).also { wait { text(it, personal_tv_tel) != "" } }

    @Test
    fun personalCentreSetsAvatarNameAndBindsWeChat() {
        val u = user("13800000001")
        val c = centre()
        tap(c, personal_lin_1)
        dialog().findViewById<GridView>(gview).performItemClick(null, 3, 3)
        // Grid item 3 picks the avatar stored as a path ending in /03.png.
        wait { u.avator.endsWith("/03.png") }
        // The sign-in stand-in hands every account on this device the same WeChat id.
        val other = d.server.state().createUser("13800000011", null)
        // Gives another account the id derived from the package name and WEIXIN. Binding on this
        // device produces that same id, so the first bind collides.
        other.wxOpenId = UUID.nameUUIDFromBytes("com.zenbeto.mango:WEIXIN".toByteArray()).toString().replace("-", "")
        tap(c, personal_lin_wx); ok()
        wait { toast() == "绑定微信失败，该微信已绑定其他账号" }
        other.wxOpenId = ""
        tap(c, personal_lin_wx); ok()
        // Clearing the other account's id frees it. The second bind must both set the status label
        // to 已绑定 and store an id on u.
        wait { text(c, personal_tv_wx_status) == "已绑定" && u.wxOpenId != "" }
        val r = open(c, personal_lin_2)
        type(r, rename_edt, "小明"); tap(r, rename_tv_exchange)
        wait { u.nickname == "小明" }
    }

    @Test
    fun changePhoneNeedsTheCodeSentToTheNewNumber() {
        val u = user("13800000002")
        val t = open(centre(), personal_lin_4)
        // A seven-digit number is refused locally, before any code is sent.
        type(t, change_tel_edt_new_tel, "1390000"); tap(t, change_tel_tv_next)
        assertEquals("请输入正确的手机号", toast())
        type(t, change_tel_edt_new_tel, "13900000002"); tap(t, change_tel_tv_next)
        // The server records the code for the new number, and the test reads it back to type it.
        wait { d.server.state().code("13900000002") != null }
        type(t, change_tel_edt_code, "123"); tap(t, change_tel_tv_exchange)
        wait { toast() == "更换失败，验证码错误" }
        type(t, change_tel_edt_code, d.server.state().code("13900000002")!!); tap(t, change_tel_tv_exchange)
        wait { t.isFinishing }
        // After the change the centre shows the new number with only its first three and last four
        // digits visible.
        assertEquals("139****0002", text(centre(), personal_tv_tel))
    }

    private fun photo(a: Activity, slot: Int) {
        tap(a, slot)
        (dialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // The slot's view id names the file and fills the bitmap's colour, so each slot uploads
        // different bytes.
        val f = File(a.cacheDir, "$slot.jpg")
        f.outputStream().use { Bitmap.createBitmap(1600, 1200, Bitmap.Config.RGB_565).apply { eraseColor(slot) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        // The photo dialog closing shows the picked image was accepted.
        wait { !dialog().isShowing }
    }

    @Test
    fun studentIdentificationIsReviewedAndResubmitted() {
        val u = user("13800000003")
        val s = open(centre(), personal_lin_6)
        type(s, activity_school_identification_et_school_name, "示例大学")
        type(s, activity_school_identification_et_id_number, "2020001")
        tap(s, activity_school_identification_rl_graduation_time)
        dialog().findViewById<View>(btn_myinfo_sure).performClick()
        // Confirming the picker at its initial position is refused. Moving the year wheel to item
        // 3 gives a later date that is accepted.
        assertEquals("毕业时间须晚于今天", toast())
        tap(s, activity_school_identification_rl_graduation_time)
        dialog().findViewById<WheelView>(wv_birth_year).setCurrentItem(3)
        dialog().findViewById<View>(btn_myinfo_sure).performClick()
        photo(s, activity_school_identification_iv_student_first)
        photo(s, activity_school_identification_iv_student_second)
        tap(s, activity_school_identification_tv_student_submit)
        // Submitting sets isTeacherOrStudentPassed to "1", and the page that follows shows the
        // pending review.
        wait { s.isFinishing && u.isTeacherOrStudentPassed == "1" }
        assertTrue(d.screenText(d.follow(s)!!).contains("认证审核中"))
        d.server.state().reviewSchoolCert(u, false, "照片不清晰")
        val c = centre()
        // After a failed review the centre labels certification 不可认证, and the status page shows
        // the stored reason.
        assertEquals("不可认证", text(c, personal_tv_teacher_check))
        val f = open(c, personal_lin_6)
        wait { text(f, activity_school_identification_check_status_tv_fail_reason) == "失败原因：照片不清晰" }
        // Resubmitting from the status page opens the form filled with the earlier school name.
        // Submitting again sets the flag back to "1".
        val again = open(f, activity_school_identification_check_status_tv_submit)
        wait { text(again, activity_school_identification_et_school_name) == "示例大学" }
        tap(again, activity_school_identification_tv_student_submit)
        wait { u.isTeacherOrStudentPassed == "1" }
    }

    @Test
    fun settingsOfferANewerVersionListPermissionsAndLogOut() {
        user("13800000004")
        // Publishes version 2.9.1 before settings open, so the new-version mark shows and the
        // update check names it.
        d.server.state().setVersion(2910, "2.9.1", 2800, 0, "")
        val s = open(main, main_drawer_set)
        wait { s.findViewById<View>(set_tv_version_new).isShown }
        tap(s, set_lin_check_update)
        assertTrue(d.screenText(s).contains("发现新版本2.9.1"))
        // Back must close the update dialog.
        dialog().onBackPressed()
        assertFalse(dialog().isShowing)
        s.openPage("PermissionListActivity")
        assertTrue(d.screenText(d.follow(s)!!).contains("允许示例出行使用相机权限"))
        tap(s, set_tv_logout); ok()
        wait { s.isFinishing }
        // Logout removes the token on the server and clears the local jwt.
        assertEquals(null, d.server.state().userByToken(token))
        assertEquals("", UserSession.jwt)
    }

    @Test
    fun deletingTheAccountNeedsTheDepositBack() {
        val u = user("13800000005")
        main.openPage("DeleteAccountActivity")
        val a = d.follow(main)!!
        wait { text(a, txt_account_name) == "将 138****0005 所绑定的账号注销" }
        // While the deposit is still held, the server refuses with 请先退还押金.
        tap(a, delete_btn2); ok()
        wait { toast() == "注销失败：请先退还押金" }
        // Clearing depositState and balance lets the second attempt delete the user and clear the
        // jwt.
        u.depositState = 0; u.balance = 0
        tap(a, delete_btn2); ok()
        wait { a.isFinishing }
        assertEquals(null, d.server.state().userByTel(u.tel))
        assertEquals("", UserSession.jwt)
    }
}
