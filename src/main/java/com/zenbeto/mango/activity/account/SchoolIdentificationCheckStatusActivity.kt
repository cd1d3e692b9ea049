/*
 * Shows the result of a school identity verification request, chosen by the intent extras "status"
 * and "type". In the in-progress state the button only closes the screen. In the failed state the
 * screen shows a default reason, then fetches the real rejection reason, and its button reopens
 * the student or teacher form with "isReSubmit". The fetch runs on a lazily created
 * SchoolIdentityChecker, and its callbacks post handler messages: message 0 fills in the reason
 * and message 1 shows an error toast. initData sets reasonFormat before it calls loadFailReason,
 * so the format is ready when message 0 arrives.
 */
package com.zenbeto.mango.activity.account

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.bean.SchoolCheckFailReason
import com.zenbeto.mango.service.network.impl.SchoolIdentityChecker
import org.jetbrains.anko.startActivity

class SchoolIdentificationCheckStatusActivity : WqUmengActivity() {
    /**
     * 认证中-提示信息
     * 认证失败-重新提交按钮
     */

    private var status : Int = -1

    /**
     * Always overwritten in initData. If the "type" extra is missing it becomes the teacher type,
     * so the resubmit button then opens the teacher form.
     */
    private var identityType : Int = -1

    //认证失败格式
    private var reasonFormat: String = ""

    override fun createTitleView(): TitleBackBtnCenterTvView = TitleBackBtnCenterTvView(this)

    override fun getLayoutId(): Int = R.layout.activity_school_identification_check_status

    override fun createHandler(): Handler = ActivityHandler(this)

    /**
     * Runs on the activity's handler, so both cases can touch views directly.
     */
    override fun onMessage(message: Message) {
        when(message.what){
            0 -> {
                // When the server gave no audit object, a new Audit instance is built so
                // rejectReason can still be read. An empty reason leaves the default text from
                // initData in place.
                val reason = (getCheckService().getSchoolCheckFailReason().audit ?: SchoolCheckFailReason.Audit::class.java.newInstance()).rejectReason
                if(reason.isNotEmpty()){
                    val txtView = findViewById(R.id.activity_school_identification_check_status_tv_fail_reason) as TextView
                    // reasonFormat stays empty in the in-progress branch, but message 0 is only
                    // sent by loadFailReason, and only the failed branch calls it.
                    val reasonContent = String.format(reasonFormat, reason)
                    txtView.text = reasonContent
                }
            }
            1 -> {
                // The error text goes through extractCode before it is toasted.
                toast("" + message.data.getString("msg").extractCode())
            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        // Missing extras default to in-progress and teacher. A status that matches neither branch
        // leaves the layout's own texts but still reveals the content below.
        status = intent.getIntExtra("status", Constants.SCHOOL_IDENTITY_STATUS_ENUMS.认证中)
        identityType = intent.getIntExtra("type", Constants.SCHOOL_IDENTITY_TYPE_ENUMS.教师认证)
        when(status){
            Constants.SCHOOL_IDENTITY_STATUS_ENUMS.认证中 -> {
                (getContentView() as TitleBackBtnCenterTvView).setCenterText(resources.getString(R.string.str_identity_checking))

                (findViewById(R.id.activity_school_identification_check_status_img) as ImageView).setImageResource(R.drawable.icon_identity_checking)

                (findViewById(R.id.activity_school_identification_check_status_tv_status) as TextView).text = resources.getString(R.string.str_identity_checking_tip)

                (findViewById(R.id.activity_school_identification_check_status_tv_submit) as TextView).text = resources.getString(R.string.confirm)

                (findViewById(R.id.activity_school_identification_check_status_tv_fail_reason) as TextView).text = ""

                (findViewById(R.id.activity_school_identification_check_status_tv_submit) as TextView).setOnClickListener {
                    finish()
                }
            }
            Constants.SCHOOL_IDENTITY_STATUS_ENUMS.认证失败 -> {
                // Read first because both the default reason just below and the fetched reason in
                // onMessage are formatted with it.
                reasonFormat = resources.getString(R.string.str_identity_fail_reason)

                (getContentView() as TitleBackBtnCenterTvView).setCenterText(resources.getString(R.string.str_identity_fail))

                (findViewById(R.id.activity_school_identification_check_status_img) as ImageView).setImageResource(R.drawable.icon_identity_check_failed)

                (findViewById(R.id.activity_school_identification_check_status_tv_status) as TextView).text = resources.getString(R.string.str_identity_fail)

                (findViewById(R.id.activity_school_identification_check_status_tv_submit) as TextView).text = resources.getString(R.string.str_identity_restart)

                (findViewById(R.id.activity_school_identification_check_status_tv_fail_reason) as TextView).text = String.format(reasonFormat, resources.getString(R.string.str_identity_fail_default_reason))

                (findViewById(R.id.activity_school_identification_check_status_tv_submit) as TextView).setOnClickListener {

                    // A type that matches neither case starts no form, and the screen only
                    // finishes.
                    when(identityType){
                        Constants.SCHOOL_IDENTITY_TYPE_ENUMS.学生认证 -> {
                            startActivity<SchoolStudentIdentificationActivity>("isReSubmit" to true)
                        }
                        Constants.SCHOOL_IDENTITY_TYPE_ENUMS.教师认证 -> {
                            startActivity<SchoolTeacherIdentificationActivity>("isReSubmit" to true)
                        }
                    }

                    // Finishing after starting the form keeps this status screen out of the back
                    // stack.
                    finish()
                }

                // Started after every view is set, so a fetched reason overwrites the default text
                // rather than the reverse.
                loadFailReason()
            }
        }

        // Stays hidden in the layout until the status-specific texts and images above have been
        // applied.
        val layout = findViewById<View>(R.id.activity_school_identification_check_status_ll_content)
        layout.visibility = View.VISIBLE
    }

    private var checkService : SchoolIdentityChecker? = null

    /**
     * Created on first use and then reused, so onMessage reads the fail reason from the same
     * instance that ran fetchSchoolIdentity.
     */
    private fun getCheckService() : SchoolIdentityChecker {
        if(checkService == null) checkService = SchoolIdentityChecker()
        return checkService!!
    }

    // 拉取认证失败原因
    private fun loadFailReason() {
        showWaiting()
        // Results are passed on as messages (1 with the error text, 0 on finish) instead of
        // updating views inside the callback.
        getCheckService().fetchSchoolIdentity(object : Callback {
            override fun onError(reason: String, statusCode: Int) {
                sendMessage(1, reason)
            }

            override fun onFinish() {
                sendEmptyMessage(0)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The null check closes only a checker that was actually created. Calling getCheckService
        // without it would build a new one just to close it.
        if(checkService != null) NetworkUtils.closeFields(getCheckService())
    }
}
