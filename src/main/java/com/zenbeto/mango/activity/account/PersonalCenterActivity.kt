/*
 * Shows and edits the signed-in user's profile: avatar, nickname, gender, phone, password state,
 * real-name and school identity verification, and QQ and WeChat bindings. Every network call goes
 * through one of two lazily created services. Their callbacks do not touch views; they post a
 * numbered message, and onMessage applies the result by updating UserSession and the affected
 * views. Screens stay in step through DingRegistry: initData subscribes this activity to two keys,
 * a successful refresh or edit posts one of them, and onResume re-renders or refetches when a key
 * is still unread. Row click listeners are attached only after a refresh or edit succeeds, so rows
 * do nothing until then.
 */
package com.zenbeto.mango.activity.account

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.zenbeto.mango.R
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.app.ifBlank
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.component.glide.GlideCircleTransform
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.wegdit.smartrefresh.SmartRefreshLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.api.RefreshLayout
import com.zenbeto.mango.core.wegdit.smartrefresh.listener.OnRefreshListener
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.page.WqDialog
import com.zenbeto.mango.service.network.api.AccountApi
import com.zenbeto.mango.service.network.api.AccountInfoApi
import com.zenbeto.mango.service.network.body.BodyModifyAccountInfo
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.impl.AccountLoader
import com.zenbeto.mango.service.network.impl.AccountRepository
import com.zenbeto.mango.util.DialogUtils
import com.zenbeto.mango.util.PermissionUtil
import java.io.File
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor

class PersonalCenterActivity : WqUmengActivity() {

    private val className = this.javaClass.simpleName
    /**
     * Created on the first getModifyService call and reused for every edit, bind and unbind
     * request; onDestroy closes it and sets it back to null.
     */
    private var modifyAccountService: AccountInfoApi? = null
    /**
     * Created on the first getUserInfoService call and used for refreshAccount and for reading the
     * account password state; onDestroy closes it and nulls it.
     */
    private var userInfoService: AccountApi? = null
    /**
     * Holds a directory path rather than a file name: the external storage root joined with
     * AppConfig.getCacheFileName(). It is the parent of both avatar paths below.
     */
    private var fileName = ""
    /**
     * Per-account avatar path built in initData. For account id 42 it is fileName followed by a
     * separator and "42avator.jpg". Any file already there is deleted when the screen starts.
     */
    private var outAvatarPath = ""
    /**
     * Cropped counterpart of outAvatarPath, for example "42avator_crop.jpg" for account 42. It is
     * also deleted when the screen starts.
     */
    private var outCropAvatarPath = ""
    /**
     * Filled in initData with twelve default avatar addresses. The avatar row passes the list to
     * the photo picker, so list order is the order the picker receives.
     */
    private val defaultAvatars = ArrayList<String>()

    /**
     * Message codes posted by the request callbacks and switched on in onMessage. Each request
     * type has its own success and failure pair, so every value must stay distinct.
     */
    companion object {
        const val HANDLER_MODIFY_PROFILE_SUCCESS = 0
        const val HANDLER_MODIFY_PROFILE_FAIL = 1
        const val HANDLER_BIND_QQ_SUCCESS = 2
        const val HANDLER_BIND_QQ_FAIL = 3
        const val HANDLER_UN_BIND_QQ_SUCCESS = 4
        const val HANDLER_UN_BIND_QQ_FAIL = 5
        const val HANDLER_BIND_WX_SUCCESS = 6
        const val HANDLER_BIND_WX_FAIL = 7
        const val HANDLER_UN_BIND_WX_SUCCESS = 8
        const val HANDLER_UN_BIND_WX_FAIL = 9
    }

    /**
     * The handler returned here is the ActivityHandler from buildPresenter, which wraps this
     * activity.
     */
    override fun createHandler(): Handler = buildPresenter()

    override fun createTitleView(): Any = TitleBackBtnCenterTvView(this)

    override fun getLayoutId(): Int = R.layout.activity_personal_center

    /**
     * Every case first calls fadeOutWaiting to dismiss the indicator shown before the request.
     * Success cases write to UserSession before changing the view, so a later inflatePage shows
     * the same state. Failure cases read the reason from the message data key msg and show it in a
     * toast, using an empty string when it is null.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            // Shared by refreshAccount and modifyAccountInfo. It ends the pull-to-refresh
            // animation as successful, posts the refresh-user-info key so other subscribers know
            // the profile changed, re-renders every row, and attaches the row listeners. This is
            // the only place those listeners are attached.
            HANDLER_MODIFY_PROFILE_SUCCESS -> {
                fadeOutWaiting()
                find<SmartRefreshLayout>(R.id.personal_refresh).finishRefresh(0)
                DingRegistry.instance.putMsg(AppConfig.getNeedRefreshUserInfoKey())
                inflatePage()
                bindRowClicks()
            }
            HANDLER_MODIFY_PROFILE_FAIL -> {
                fadeOutWaiting()
                // finishRefresh(0, false) ends the animation as failed. The page keeps whatever it
                // last showed.
                find<SmartRefreshLayout>(R.id.personal_refresh).finishRefresh(0, false)
                toast(this, String.format(getString(R.string.refresh_error), msg.data.getString("msg").nullToEmpty()))
            }
            HANDLER_BIND_QQ_SUCCESS -> {
                fadeOutWaiting()
                // The message text here is the open id that bindQq forwarded from authorization.
                // Storing it makes the QQ row click offer unbinding next time. Only the label text
                // changes; the label colour is updated by the next inflatePage.
                UserSession.instance.qqOpenId = msg.data.getString("msg").nullToEmpty()
                find<TextView>(R.id.personal_tv_qq_status).text = resources.getString(R.string.account_has_bind)
            }
            HANDLER_BIND_QQ_FAIL -> {
                fadeOutWaiting()
                toast(this, String.format(getString(R.string.account_bind_qq_fail), msg.data.getString("msg").nullToEmpty()))
            }
            HANDLER_UN_BIND_QQ_SUCCESS -> {
                fadeOutWaiting()
                // Clearing the open id makes the length checks in inflatePage and in the QQ row
                // click treat the account as unbound.
                UserSession.instance.qqOpenId = ""
                find<TextView>(R.id.personal_tv_qq_status).text = resources.getString(R.string.account_not_bind)
            }
            HANDLER_UN_BIND_QQ_FAIL -> {
                fadeOutWaiting()
                toast(this, String.format(getString(R.string.account_unbind_qq_fail), msg.data.getString("msg").nullToEmpty()))
            }
            HANDLER_BIND_WX_SUCCESS -> {
                fadeOutWaiting()
                // Same as the QQ case: the forwarded WeChat open id is stored so the WX row click
                // switches to the unbind dialog.
                UserSession.instance.wxOpenId = msg.data.getString("msg").nullToEmpty()
                find<TextView>(R.id.personal_tv_wx_status).text = resources.getString(R.string.account_has_bind)
            }
            HANDLER_BIND_WX_FAIL -> {
                fadeOutWaiting()
                toast(this, String.format(getString(R.string.account_bind_wx_fail), msg.data.getString("msg").nullToEmpty()))
            }
            HANDLER_UN_BIND_WX_SUCCESS -> {
                fadeOutWaiting()
                // An empty WeChat open id means unbound in both inflatePage and the WX row click.
                UserSession.instance.wxOpenId = ""
                find<TextView>(R.id.personal_tv_wx_status).text = resources.getString(R.string.account_not_bind)
            }
            HANDLER_UN_BIND_WX_FAIL -> {
                fadeOutWaiting()
                toast(this, String.format(getString(R.string.account_unbind_wx_fail), msg.data.getString("msg").nullToEmpty()))
            }
        }
    }

    /**
     * Runs the setup in order: subscribe to the two DingRegistry keys, set the title, build and
     * clear the avatar paths, wire pull-to-refresh, then fill the default avatars. The first page
     * render does not happen here; it comes from the success message of the refresh that
     * autoRefresh starts.
     */
    override fun initData(saveInstance: Bundle?) {
        // localClassName is the subscriber key. onResume reads messages under this same name and
        // onDestroy removes it, so all three must use the same value.
        DingRegistry.instance.addWhos(localClassName,
                AppConfig.getNeedRefreshUserInfoKey(),
                AppConfig.getNeedRequestUserInfoKey())
        (getContentView() as TitleBackBtnCenterTvView).setCenterText(getString(R.string.person_center_title))

        // Built from UserSession.accountId, so the avatar paths depend on the session being set
        // before this screen opens.
        fileName = Environment.getExternalStorageDirectory().toString() + File.separator + AppConfig.getCacheFileName()
        outAvatarPath = fileName + File.separator + "${UserSession.instance.accountId}avator.jpg"
        outCropAvatarPath = fileName + File.separator + "${UserSession.instance.accountId}avator_crop.jpg"
        // Deleting both files means no image left over from an earlier visit is present under
        // these paths.
        val delPhoto = File(outAvatarPath)
        if (delPhoto.exists()) delPhoto.delete()
        val delPhotoCrop = File(outCropAvatarPath)
        if (delPhotoCrop.exists()) delPhotoCrop.delete()

        // Load-more is turned off because the page is a single profile. A pull calls
        // refreshAccount, and autoRefresh(0) starts a refresh at once, which runs the same
        // listener.
        find<SmartRefreshLayout>(R.id.personal_refresh)
                .setEnableLoadMore(false)
                .setOnRefreshListener(object : OnRefreshListener {
                    override fun onRefresh(refreshLayout: RefreshLayout) {
                        refreshAccount()
                    }
                })
                .autoRefresh(0)

        // The picker receives these twelve entries in this order, numbered 00 to 11.
        defaultAvatars.add("https://cdn.example/client_default_avatar/00.png")
        defaultAvatars.add("https://cdn.example/client_default_avatar/01.png")
        defaultAvatars.add("https://cdn.example/client_default_avatar/02.png")
        defaultAvatars.add("https://cdn.example/client_default_avatar/03.png")
        defaultAvatars.add("https://cdn.example/client_default_avatar/04.png")
        defaultAvatars.add("https://cdn.example/client_default_avatar/05.png")
        defaultAvatars.add("https://cdn.example/client_default_avatar/06.png")
        defaultAvatars.add("https://cdn.example/client_default_avatar/07.png")
        defaultAvatars.add("https://cdn.example/client_default_avatar/08.png")
        defaultAvatars.add("https://cdn.example/client_default_avatar/09.png")
        defaultAvatars.add("https://cdn.example/client_default_avatar/10.png")
        defaultAvatars.add("https://cdn.example/client_default_avatar/11.png")
    }

    /**
     * Unsubscribes from DingRegistry, then closes and drops both services. Because the getters
     * create a service when the field is null, closing one that was never used first creates it.
     */
    override fun onDestroy() {
        super.onDestroy()
        DingRegistry.instance.removeHub(localClassName)
        // Each field is nulled after closing, so any later getter call builds a fresh service
        // instead of reusing a closed one.
        NetworkUtils.closeFields(getModifyService())
        modifyAccountService = null
        NetworkUtils.closeFields(getUserInfoService())
        userInfoService = null
    }

    /**
     * The two keys are checked separately. The refresh key only re-renders from cached session
     * data. The request key also shows the waiting indicator and fetches the account again, and
     * that result arrives through HANDLER_MODIFY_PROFILE_SUCCESS or HANDLER_MODIFY_PROFILE_FAIL.
     */
    override fun onResume() {
        super.onResume()
        if (DingRegistry.instance.getMsg(localClassName, AppConfig.getNeedRefreshUserInfoKey()).notReadYet) {
            inflatePage()
        }

        if (DingRegistry.instance.getMsg(localClassName, AppConfig.getNeedRequestUserInfoKey()).notReadYet) {
            showWaiting()
            refreshAccount()
        }
    }

    /**
     * Callers pass an empty string for each field they are not changing. Only non-empty arguments
     * are copied into the request body. For example, choosing a gender sends ("", "", label), so
     * the body carries only gender. Success goes down the same message path as a refresh, which
     * re-renders the page.
     */
    private fun modifyAccountInfo(nickname: String, headPic: String, gender: String) {
        showWaiting()
        getModifyService().modifyAccountInfo(object : SessionErrorHandler(), Callback {
            override fun onFinish() {
                this@PersonalCenterActivity.sendEmptyMessage(HANDLER_MODIFY_PROFILE_SUCCESS)
            }

            override fun handleError(reason: String, code: Int) {
                this@PersonalCenterActivity.sendMessage(HANDLER_MODIFY_PROFILE_FAIL, reason)
            }
        }, modify = BodyModifyAccountInfo().apply {
            // The length checks leave a field unset in BodyModifyAccountInfo instead of sending an
            // empty value.
            if (nickname.length > 0) this.nickname = nickname
            if (headPic.length > 0) this.avator = headPic
            if (gender.length > 0) this.gender = gender
        })
    }

    /**
     * No waiting indicator is shown here. Pull-to-refresh has its own animation, and onResume
     * calls showWaiting before this. onMessage still calls fadeOutWaiting in both outcomes.
     */
    private fun refreshAccount() {
        getUserInfoService().refreshAccount(object : SessionErrorHandler(), Callback {
            override fun onFinish() {
                this@PersonalCenterActivity.sendEmptyMessage(HANDLER_MODIFY_PROFILE_SUCCESS)
            }

            override fun handleError(reason: String, code: Int) {
                this@PersonalCenterActivity.sendMessage(HANDLER_MODIFY_PROFILE_FAIL, reason)
            }
        })
    }

    /**
     * Reads only UserSession and the loader's cached account and sets each view it covers on every
     * call, so calling it again is harmless. The avatar is drawn circular with a placeholder, with
     * animation off and the memory cache skipped, so each render loads the image afresh.
     */
    private fun inflatePage() {
        //头像
        Glide.with(this).load(UserSession.instance.avatar).placeholder(R.drawable.avatar_default).skipMemoryCache(true).dontAnimate()
                .transform(GlideCircleTransform(this)).into(find<ImageView>(R.id.personal_img_head))
        //名字颜色
        val isVerifyColor = this.resources.getColor(R.color.color_fd4d00)
        // isVerifyColor highlights rows that still need action. noVerifyColor marks rows that are
        // settled or blocked. A verified name is drawn in noVerifyColor, and an unverified prompt
        // in isVerifyColor.
        val noVerifyColor = this.resources.getColor(R.color.color_212121)
        //密码
        if (getUserInfoService().getAccount().state.toInt() == Constants.AC_USER_PASSWORD_STATE.已注册无密码) {
            // A state equal to 已注册无密码 selects the first fixed label. Any other state selects the
            // second.
            find<TextView>(R.id.personal_tv_pass_state).text = "未设置"
        } else find<TextView>(R.id.personal_tv_pass_state).text = "已设置"
        // When the user is not logged in, only the avatar and password label above are updated,
        // and every other row keeps its earlier content. The phone row shows PhoneMasker's output
        // through tryOrNull, with UserSession.tel given to ifBlank as the alternative.
        if (UserSession.instance.isLoggedIn) {
            //昵称
            find<TextView>(R.id.personal_tv_nick).text = UserSession.instance.nickname
            //性别
            find<TextView>(R.id.personal_tv_sex).text = UserSession.instance.gender
            //手机号码
            find<TextView>(R.id.personal_tv_tel).text =
                    (tryOrNull(PhoneMasker) as String?).ifBlank(UserSession.instance.tel)
            //设置姓名和认证
            if (UserSession.instance.isVerified) {
                // Once verified, the real-name row is disabled and its arrow hidden, so it can no
                // longer open verification.
                find<TextView>(R.id.personal_tv_name).text = UserSession.instance.accountName
                find<TextView>(R.id.personal_tv_cap_name).text = getString(R.string.person_center_name_has_verified)
                find<LinearLayout>(R.id.personal_lin_5).isEnabled = false
                find<ImageView>(R.id.personal_img_auth).visibility = View.GONE
                find<TextView>(R.id.personal_tv_name).textColor = noVerifyColor
            } else {
                // When unverified, the row shows a prompt in the highlight colour and stays
                // enabled. Its click leads to the deposit page or to ID authentication.
                find<TextView>(R.id.personal_tv_name).text = getString(R.string.person_center_name_not_verified)
                find<LinearLayout>(R.id.personal_lin_5).isEnabled = true
                find<ImageView>(R.id.personal_img_auth).visibility = View.VISIBLE
                find<TextView>(R.id.personal_tv_name).textColor = isVerifyColor
            }
            //设置QQ绑定状态
            if (UserSession.instance.qqOpenId.length > 0) {
                // A non-empty open id counts as bound. The same length rule decides which dialog
                // the QQ row opens.
                find<TextView>(R.id.personal_tv_qq_status).text = resources.getString(R.string.account_has_bind)
                find<TextView>(R.id.personal_tv_qq_status).textColor = noVerifyColor
            } else {
                find<TextView>(R.id.personal_tv_qq_status).text = resources.getString(R.string.account_not_bind)
                find<TextView>(R.id.personal_tv_qq_status).textColor = isVerifyColor
            }
            //设置WX绑定状态
            if (UserSession.instance.wxOpenId.length > 0) {
                find<TextView>(R.id.personal_tv_wx_status).text = resources.getString(R.string.account_has_bind)
                find<TextView>(R.id.personal_tv_wx_status).textColor = noVerifyColor
            } else {
                find<TextView>(R.id.personal_tv_wx_status).text = resources.getString(R.string.account_not_bind)
                find<TextView>(R.id.personal_tv_wx_status).textColor = isVerifyColor
            }
            //设置校园认证相关参数
            val needTxt = resources.getString(R.string.str_identity_status_need_check)
            // These six status texts cover every school identity state this page shows. The
            // matching row shows one of them, and the other row usually shows blockTxt.
            val passTxt = resources.getString(R.string.str_identity_status_checked_pass)
            val blockTxt = resources.getString(R.string.str_identity_status_check_forbidden)
            val ingTxt = resources.getString(R.string.str_identity_status_checking)
            val errorTxt = resources.getString(R.string.str_identity_status_check_failed)
            val expiredTxt = resources.getString(R.string.str_identity_status_check_expired)

            // Both school rows are first reset to need-check, highlighted, enabled and showing
            // their arrows. These defaults stay in place when the early return below fires, or
            // when the type or status matches none of the branches.
            find<TextView>(R.id.personal_tv_student_check).text = needTxt
            find<TextView>(R.id.personal_tv_teacher_check).text = needTxt
            find<TextView>(R.id.personal_tv_student_check).textColor = isVerifyColor
            find<TextView>(R.id.personal_tv_teacher_check).textColor = isVerifyColor
            find<ImageView>(R.id.personal_img_student_auth).visibility = View.VISIBLE
            find<ImageView>(R.id.personal_img_teacher_auth).visibility = View.VISIBLE
            find<LinearLayout>(R.id.personal_lin_6).isEnabled = true
            find<LinearLayout>(R.id.personal_lin_7).isEnabled = true
            // Returns early with the defaults if either the identity type or the status is empty.
            if (!(UserSession.instance.teacherOrStudent.length > 0
                            && UserSession.instance.teacherOrStudentPassed.length > 0)
            ) return
            // Both values are parsed with toInt, so a non-empty value that is not a number throws
            // here.
            val auth = UserSession.instance.teacherOrStudentPassed.toInt()
            val type = UserSession.instance.teacherOrStudent.toInt()
            // The row matching the user's identity type shows its status. The other row shows
            // blockTxt and is disabled. The exceptions are 未认证, where both rows stay open, and
            // 证件已过期, where the matching row closes and the other row reopens. For
            // example, student type with 认证中 gives the student row ingTxt and enabled, and the
            // teacher row blockTxt and disabled.
            if (type == Constants.SCHOOL_IDENTITY_TYPE_ENUMS.学生认证) {
                // The 未认证 branch sets exactly the defaults applied above.
                if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.未认证) {
                    find<TextView>(R.id.personal_tv_student_check).text = needTxt
                    find<TextView>(R.id.personal_tv_student_check).textColor = isVerifyColor
                    find<ImageView>(R.id.personal_img_student_auth).visibility = View.VISIBLE
                    find<LinearLayout>(R.id.personal_lin_6).isEnabled = true

                    find<TextView>(R.id.personal_tv_teacher_check).text = needTxt
                    find<TextView>(R.id.personal_tv_teacher_check).textColor = isVerifyColor
                    find<ImageView>(R.id.personal_img_teacher_auth).visibility = View.VISIBLE
                    find<LinearLayout>(R.id.personal_lin_7).isEnabled = true
                } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.已认证) {
                    find<TextView>(R.id.personal_tv_student_check).text = passTxt
                    find<TextView>(R.id.personal_tv_student_check).textColor = noVerifyColor
                    find<ImageView>(R.id.personal_img_student_auth).visibility = View.GONE
                    find<LinearLayout>(R.id.personal_lin_6).isEnabled = false

                    find<TextView>(R.id.personal_tv_teacher_check).text = blockTxt
                    find<TextView>(R.id.personal_tv_teacher_check).textColor = noVerifyColor
                    find<ImageView>(R.id.personal_img_teacher_auth).visibility = View.GONE
                    find<LinearLayout>(R.id.personal_lin_7).isEnabled = false
                } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.认证中) {
                    find<TextView>(R.id.personal_tv_student_check).text = ingTxt
                    find<TextView>(R.id.personal_tv_student_check).textColor = isVerifyColor
                    find<ImageView>(R.id.personal_img_student_auth).visibility = View.VISIBLE
                    find<LinearLayout>(R.id.personal_lin_6).isEnabled = true

                    find<TextView>(R.id.personal_tv_teacher_check).text = blockTxt
                    find<TextView>(R.id.personal_tv_teacher_check).textColor = noVerifyColor
                    find<ImageView>(R.id.personal_img_teacher_auth).visibility = View.GONE
                    find<LinearLayout>(R.id.personal_lin_7).isEnabled = false
                } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.认证失败) {
                    find<TextView>(R.id.personal_tv_student_check).text = errorTxt
                    find<TextView>(R.id.personal_tv_student_check).textColor = isVerifyColor
                    find<ImageView>(R.id.personal_img_student_auth).visibility = View.VISIBLE
                    find<LinearLayout>(R.id.personal_lin_6).isEnabled = true

                    find<TextView>(R.id.personal_tv_teacher_check).text = blockTxt
                    find<TextView>(R.id.personal_tv_teacher_check).textColor = noVerifyColor
                    find<ImageView>(R.id.personal_img_teacher_auth).visibility = View.GONE
                    find<LinearLayout>(R.id.personal_lin_7).isEnabled = false
                } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.证件已过期) {
                    find<TextView>(R.id.personal_tv_student_check).text = expiredTxt
                    find<TextView>(R.id.personal_tv_student_check).textColor = noVerifyColor
                    find<ImageView>(R.id.personal_img_student_auth).visibility = View.GONE
                    find<LinearLayout>(R.id.personal_lin_6).isEnabled = false

                    find<TextView>(R.id.personal_tv_teacher_check).text = needTxt
                    find<TextView>(R.id.personal_tv_teacher_check).textColor = isVerifyColor
                    find<ImageView>(R.id.personal_img_teacher_auth).visibility = View.VISIBLE
                    find<LinearLayout>(R.id.personal_lin_7).isEnabled = true
                }
            } else if (type == Constants.SCHOOL_IDENTITY_TYPE_ENUMS.教师认证) {
                // Mirrors the student block with the two rows swapped. For example, teacher type
                // with 认证失败 gives the teacher row errorTxt and enabled, and the student row
                // blockTxt and disabled.
                if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.未认证) {
                    find<TextView>(R.id.personal_tv_student_check).text = needTxt
                    find<TextView>(R.id.personal_tv_student_check).textColor = isVerifyColor
                    find<ImageView>(R.id.personal_img_student_auth).visibility = View.VISIBLE
                    find<LinearLayout>(R.id.personal_lin_6).isEnabled = true

                    find<TextView>(R.id.personal_tv_teacher_check).text = needTxt
                    find<TextView>(R.id.personal_tv_teacher_check).textColor = isVerifyColor
                    find<ImageView>(R.id.personal_img_teacher_auth).visibility = View.VISIBLE
                    find<LinearLayout>(R.id.personal_lin_7).isEnabled = true
                } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.已认证) {
                    find<TextView>(R.id.personal_tv_student_check).text = blockTxt
                    find<TextView>(R.id.personal_tv_student_check).textColor = noVerifyColor
                    find<ImageView>(R.id.personal_img_student_auth).visibility = View.GONE
                    find<LinearLayout>(R.id.personal_lin_6).isEnabled = false

                    find<TextView>(R.id.personal_tv_teacher_check).text = passTxt
                    find<TextView>(R.id.personal_tv_teacher_check).textColor = noVerifyColor
                    find<ImageView>(R.id.personal_img_teacher_auth).visibility = View.GONE
                    find<LinearLayout>(R.id.personal_lin_7).isEnabled = false
                } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.认证中) {
                    find<TextView>(R.id.personal_tv_student_check).text = blockTxt
                    find<TextView>(R.id.personal_tv_student_check).textColor = noVerifyColor
                    find<ImageView>(R.id.personal_img_student_auth).visibility = View.GONE
                    find<LinearLayout>(R.id.personal_lin_6).isEnabled = false

                    find<TextView>(R.id.personal_tv_teacher_check).text = ingTxt
                    find<TextView>(R.id.personal_tv_teacher_check).textColor = isVerifyColor
                    find<ImageView>(R.id.personal_img_teacher_auth).visibility = View.VISIBLE
                    find<LinearLayout>(R.id.personal_lin_7).isEnabled = true
                } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.认证失败) {
                    find<TextView>(R.id.personal_tv_student_check).text = blockTxt
                    find<TextView>(R.id.personal_tv_student_check).textColor = noVerifyColor
                    find<ImageView>(R.id.personal_img_student_auth).visibility = View.GONE
                    find<LinearLayout>(R.id.personal_lin_6).isEnabled = false

                    find<TextView>(R.id.personal_tv_teacher_check).text = errorTxt
                    find<TextView>(R.id.personal_tv_teacher_check).textColor = isVerifyColor
                    find<ImageView>(R.id.personal_img_teacher_auth).visibility = View.VISIBLE
                    find<LinearLayout>(R.id.personal_lin_7).isEnabled = true
                } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.证件已过期) {
                    find<TextView>(R.id.personal_tv_student_check).text = needTxt
                    find<TextView>(R.id.personal_tv_student_check).textColor = isVerifyColor
                    find<ImageView>(R.id.personal_img_student_auth).visibility = View.VISIBLE
                    find<LinearLayout>(R.id.personal_lin_6).isEnabled = true

                    find<TextView>(R.id.personal_tv_teacher_check).text = expiredTxt
                    find<TextView>(R.id.personal_tv_teacher_check).textColor = noVerifyColor
                    find<ImageView>(R.id.personal_img_teacher_auth).visibility = View.GONE
                    find<LinearLayout>(R.id.personal_lin_7).isEnabled = false
                }
            }
        }
    }

    /**
     * Called after every successful refresh or edit. Each setOnClickListener call replaces the
     * previous listener, so binding again does not stack handlers. Several handlers read
     * UserSession when clicked, not when bound, so they act on the current state.
     */
    private fun bindRowClicks() {
        //选头像
        find<LinearLayout>(R.id.personal_lin_1).setOnClickListener {
            // The picker callback receives the chosen value, which is sent as the head picture
            // only; nickname and gender are left empty so they are not changed.
            DialogUtils.instance.showPhotoPicker(this, defaultAvatars, func = {
                this@PersonalCenterActivity.modifyAccountInfo("", it, "")
            })
        }
        //密码
        find<LinearLayout>(R.id.personal_lin_pass).setDebouncedClickListener {
            // The extra forget is true only when the account state equals 已注册有密码. The extra phone
            // is the unmasked number from the session.
            startActivity<ForgetPassWordActivity>(
                    "forget" to (getUserInfoService().getAccount().state.toInt() == Constants.AC_USER_PASSWORD_STATE.已注册有密码),
                    "phone" to UserSession.instance.tel)
        }
        //昵称
        find<LinearLayout>(R.id.personal_lin_2).setOnClickListener {
            openPage("RenameActivity")
        }
        //性别
        find<LinearLayout>(R.id.personal_lin_3).setOnClickListener {
            // Item 0 is female and item 1 is male. The localized label itself is sent as the
            // gender value.
            AlertDialog.Builder(this).setItems(arrayOf(getString(R.string.person_center_female),
                    getString(R.string.person_center_male))) { dialog, which ->
                when (which) {
                    0 -> {
                        modifyAccountInfo("", "", getString(R.string.person_center_female))
                    }
                    1 -> {
                        modifyAccountInfo("", "", getString(R.string.person_center_male))
                    }
                }
            }.show()
        }
        //预览图片
        find<ImageView>(R.id.personal_img_head).setOnClickListener {
            // The title and the current avatar address are appended as query parameters to the
            // page route.
            openPage("PhotoViewerActivity?title=${getString(R.string.account_avatar)}&url=${UserSession.instance.avatar}")
        }
        //手机
        find<LinearLayout>(R.id.personal_lin_4).setOnClickListener {
            // The renamed nickname or changed phone number only appears here after a DingRegistry
            // message triggers onResume to re-render or refetch.
            openPage("ChangeTelActivity")
        }
        //WX
        find<LinearLayout>(R.id.personal_lin_wx).setOnClickListener {
            // If already bound, confirming runs unbindWx, whose success clears the stored WX open
            // id. If not bound, confirming starts WEIXIN authorization.
            if (UserSession.instance.wxOpenId.length > 0) {
                WqDialog(this)
                        .setTitle(resources.getString(R.string.alert))
                        .setMessage(resources.getString(R.string.account_unbind_wx_msg))
                        .setNegativeButton(resources.getString(R.string.cancel), null)
                        .setPositiveButton(resources.getString(R.string.confirm), View.OnClickListener { unbindWx() })
                        .show()
            } else {
                WqDialog(this)
                        .setTitle(resources.getString(R.string.account_bind_wx_title))
                        .setMessage(resources.getString(R.string.account_bind_wx_msg))
                        .setNegativeButton(resources.getString(R.string.cancel), null)
                        .setPositiveButton(resources.getString(R.string.confirm), View.OnClickListener { authorizePlatform(SHARE_MEDIA.WEIXIN) })
                        .show()
            }
        }
        //QQ
        find<LinearLayout>(R.id.personal_lin_qq).setOnClickListener {
            // If already bound, confirming runs unbindQq, whose success clears the stored QQ open
            // id. If not bound, confirming starts QQ authorization.
            if (UserSession.instance.qqOpenId.length > 0) {
                WqDialog(this)
                        .setTitle(resources.getString(R.string.alert))
                        .setMessage(resources.getString(R.string.account_unbind_qq_msg))
                        .setNegativeButton(resources.getString(R.string.cancel), null)
                        .setPositiveButton(resources.getString(R.string.confirm), View.OnClickListener { unbindQq() })
                        .show()
            } else {
                WqDialog(this)
                        .setTitle(resources.getString(R.string.account_bind_qq_title))
                        .setMessage(resources.getString(R.string.account_bind_qq_msg))
                        .setNegativeButton(resources.getString(R.string.cancel), null)
                        .setPositiveButton(resources.getString(R.string.confirm), View.OnClickListener { authorizePlatform(SHARE_MEDIA.QQ) })
                        .show()
            }
        }
        //实名认证
        find<LinearLayout>(R.id.personal_lin_5).setOnClickListener {
            // An account with depositState 0 in a region without free deposit is sent to the
            // deposit page with a toast. Every other account goes to ID authentication.
            if (UserSession.instance.depositState == 0 && !UserSession.instance.isRegionFreeDeposit) {
                toast(this, getString(R.string.login_pay_deposit))
                openPage("DepositActivity")
            } else startActivity<IdAuthenticationActivity>()
        }
        //学生认证
        find<LinearLayout>(R.id.personal_lin_6).setOnClickListener {
            // Requires real-name verification first; otherwise it shows a toast. If the type or
            // status is empty, it opens student identification. For the student type, 未认证 opens
            // student identification, and 认证中 or 认证失败 opens the status page with the status and
            // the student type. For the teacher type, 未认证 or 证件已过期 opens student identification.
            if (UserSession.instance.isVerified) {
                if (UserSession.instance.teacherOrStudent.length > 0
                        && UserSession.instance.teacherOrStudentPassed.length > 0) {
                    val auth = UserSession.instance.teacherOrStudentPassed.toInt()
                    val type = UserSession.instance.teacherOrStudent.toInt()
                    if (type == Constants.SCHOOL_IDENTITY_TYPE_ENUMS.学生认证) {
                        if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.未认证) {
                            startActivity<SchoolStudentIdentificationActivity>()
                        } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.认证中
                                || auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.认证失败) {
                            startActivity<SchoolIdentificationCheckStatusActivity>(
                                    "status" to auth,
                                    "type" to Constants.SCHOOL_IDENTITY_TYPE_ENUMS.学生认证)
                        } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.已认证) {
                        } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.证件已过期) {
                        }
                    } else if (type == Constants.SCHOOL_IDENTITY_TYPE_ENUMS.教师认证) {
                        if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.未认证) {
                            startActivity<SchoolStudentIdentificationActivity>()
                        } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.认证中) {
                        } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.认证失败) {
                        } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.证件已过期) {
                            startActivity<SchoolStudentIdentificationActivity>()
                        }
                    }
                } else {
                    startActivity<SchoolStudentIdentificationActivity>()
                }
            } else {
                Toast.makeText(this, resources.getString(R.string.str_request_verify_first), Toast.LENGTH_SHORT).show()
            }
        }
        //教师认证
        find<LinearLayout>(R.id.personal_lin_7).setOnClickListener {
            // Same gate as the student row. If the type or status is empty, it opens teacher
            // identification. For the student type, 未认证 or 证件已过期 opens teacher identification. For
            // the teacher type, 未认证 opens teacher identification, and 认证中 or 认证失败 opens the status
            // page with the status and the teacher type.
            if (UserSession.instance.isVerified) {
                if (UserSession.instance.teacherOrStudent.length > 0
                        && UserSession.instance.teacherOrStudentPassed.length > 0) {
                    val auth = UserSession.instance.teacherOrStudentPassed.toInt()
                    val type = UserSession.instance.teacherOrStudent.toInt()
                    if (type == Constants.SCHOOL_IDENTITY_TYPE_ENUMS.学生认证) {
                        if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.未认证
                                || auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.证件已过期) {
                            startActivity<SchoolTeacherIdentificationActivity>()
                        } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.认证中) {
                        } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.认证失败) {
                        } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.证件已过期) {
                        }
                    } else if (type == Constants.SCHOOL_IDENTITY_TYPE_ENUMS.教师认证) {
                        if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.未认证) {
                            startActivity<SchoolTeacherIdentificationActivity>()
                        } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.认证中
                                || auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.认证失败) {
                            startActivity<SchoolIdentificationCheckStatusActivity>(
                                    "status" to auth,
                                    "type" to Constants.SCHOOL_IDENTITY_TYPE_ENUMS.教师认证)
                        } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.已认证) {
                        } else if (auth == Constants.SCHOOL_IDENTITY_STATUS_ENUMS.证件已过期) {
                        }
                    }

                } else {
                    startActivity<SchoolTeacherIdentificationActivity>()
                }

            } else {
                Toast.makeText(this, resources.getString(R.string.str_request_verify_first), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * openId comes from authorizePlatform's uid. On success that same id is forwarded as the
     * message text, so onMessage can store it without another request.
     */
    private fun bindQq(openId: String) {
        showWaiting()
        getModifyService().bindQq(object : SessionErrorHandler(), Callback {
            override fun onFinish() {
                sendMessage(HANDLER_BIND_QQ_SUCCESS, openId)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(HANDLER_BIND_QQ_FAIL, reason)
            }
        }, openId)
    }

    /**
     * The request sends no id. On success onMessage clears the stored QQ open id.
     */
    private fun unbindQq() {
        showWaiting()
        getModifyService().unbindQq(object : SessionErrorHandler(), Callback {
            override fun onFinish() {
                sendEmptyMessage(HANDLER_UN_BIND_QQ_SUCCESS)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(HANDLER_UN_BIND_QQ_FAIL, reason)
            }
        })
    }

    /**
     * Same flow as bindQq for WeChat. The forwarded open id becomes UserSession.wxOpenId in
     * onMessage.
     */
    private fun bindWx(openId: String) {
        showWaiting()
        getModifyService().bindWx(object : SessionErrorHandler(), Callback {
            override fun onFinish() {
                sendMessage(HANDLER_BIND_WX_SUCCESS, openId)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(HANDLER_BIND_WX_FAIL, reason)
            }
        }, openId)
    }

    /**
     * On success onMessage clears UserSession.wxOpenId and relabels the WX row.
     */
    private fun unbindWx() {
        showWaiting()
        getModifyService().unbindWx(object : SessionErrorHandler(), Callback {
            override fun onFinish() {
                sendEmptyMessage(HANDLER_UN_BIND_WX_SUCCESS)
            }

            override fun handleError(reason: String, code: Int) {
                sendMessage(HANDLER_UN_BIND_WX_FAIL, reason)
            }
        })
    }

    /**
     * Results go to PermissionUtil before super, so its pending requests are settled first.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        PermissionUtil.instance.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Created on first use and reused until onDestroy nulls the field. The non-null assertion
     * holds because the field was assigned just above.
     */
    private fun getModifyService(): AccountInfoApi {
        if (modifyAccountService == null) modifyAccountService = AccountRepository()
        return modifyAccountService!!
    }

    private fun getUserInfoService(): AccountApi {
        // AccountLoader also serves getAccount(), which inflatePage and the password row read for
        // the account state.
        if (userInfoService == null) userInfoService = AccountLoader()
        return userInfoService!!
    }

    /**
     * Asks the Umeng SDK for the platform profile. onStart shows the waiting indicator. onComplete
     * routes the uid to bindWx for WEIXIN and to bindQq for any other platform, using a newly
     * constructed empty String when uid is missing. onComplete does not dismiss the indicator; the
     * bind request shows it again and onMessage dismisses it.
     */
    private fun authorizePlatform(media: SHARE_MEDIA) {
        UMShareAPI.get(this).getPlatformInfo(this, media, object : UMAuthListener {
            override fun onStart(platform: SHARE_MEDIA) {
                showWaiting()
            }

            override fun onComplete(platform: SHARE_MEDIA, action: Int, data: Map<String, String>) {
                when (platform) {
                    SHARE_MEDIA.WEIXIN -> this@PersonalCenterActivity.bindWx(data["uid"] ?: String::class.java.newInstance())
                    else -> this@PersonalCenterActivity.bindQq(data["uid"] ?: String::class.java.newInstance())
                }
            }

            // The throwable's message is shown only when it is non-empty. The indicator is
            // dismissed in every case.
            override fun onError(platform: SHARE_MEDIA, action: Int, t: Throwable) {
                t.message.let {
                    if (!TextUtils.isEmpty(t.message)) toast(this@PersonalCenterActivity, t.message!!)
                }
                fadeOutWaiting()
            }

            override fun onCancel(platform: SHARE_MEDIA, action: Int) {
                // Shows a fixed toast and dismisses the indicator. No bind request is made.
                toast(this@PersonalCenterActivity, "授权取消")
                fadeOutWaiting()
            }
        })
    }

    /**
     * Wraps this activity in a new ActivityHandler. createHandler supplies it as the activity's
     * handler.
     */
    protected fun buildPresenter(): ActivityHandler<PersonalCenterActivity> {
        val presenter = ActivityHandler(this)
        return presenter
    }
}
