/*
 * Runs the teacher identity verification form: the user enters a school and an ID number, supplies
 * two certificate photos, and sends everything to a SchoolIdentityChecker. Each image slot calls
 * pickPhoto with its tag. The camera or gallery result comes back in onActivityResult, is
 * compressed into photoPath and uploaded. The upload outcome arrives later as a numbered message
 * in onMessage, which stores the returned value in leftPhotoPath or rightPhotoPath. pendingTag is
 * the shared state that tells these later steps which slot is being filled. Submit validates the
 * form, builds one reused BodySchoolIdentity, and either submits or updates it depending on the
 * isReSubmit intent extra; when resubmitting, the stored data is loaded into the form first.
 */
package com.zenbeto.mango.activity.account

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.longToast
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqActivity
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.util.BitmapCompressor
import com.zenbeto.mango.core.util.DeviceUtils
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.bean.SchoolCheckInfo
import com.zenbeto.mango.service.network.body.BodySchoolIdentity
import com.zenbeto.mango.service.network.impl.SchoolIdentityChecker
import com.zenbeto.mango.util.ImageLoader
import com.zenbeto.mango.util.PermissionUtil
import org.jetbrains.anko.startActivity
import java.io.File

/**
 * Network callbacks never touch views directly. Each one posts a message number through
 * sendEmptyMessage or sendMessage, and onMessage does the UI work for that number.
 */
class SchoolTeacherIdentificationActivity : WqUmengActivity() {
    /**
     * Stays null until the first request and is created lazily by getSchoolService, so read it
     * only through that method.
     */
    private var schoolService: SchoolIdentityChecker? = null
    private var submitFailed =false
    /**
     * Kept across submit taps so that buildIdentityBody overwrites the same instance each time
     * instead of making a new one.
     */
    private var identityBody: BodySchoolIdentity? = null

    /**
     * Read from the "isReSubmit" intent extra. It decides both whether stored data is fetched at
     * start and whether submit calls updateSchoolIdentity or submitSchoolIdentity.
     */
    private var isReSubmit = false

    /**
     * Empty until a slot is filled. It then holds the value getSchoolIdentityStatus returned after
     * an upload, or a certPic URL when resubmitting. validateAndRun blocks submission while either
     * path is blank.
     */
    private var leftPhotoPath: String = ""
    private var rightPhotoPath: String = ""

    /**
     * Shown while a slot image loads, and restored when that slot's upload fails.
     */
    private var leftPhotoPlaceholder: Int = -1
    private var rightPhotoPlaceholder: Int = -1

    /**
     * The values pendingTag takes while a slot is being filled. onMessage compares against them
     * with ==, which in Kotlin calls equals.
     */
    private val leftPhotoTag: String = "1"
    private val rightPhotoTag: String = "2"

    /**
     * picDir is the cache folder on external storage. photoPath is a single timestamped .jpg
     * inside it, shared by both slots: every camera shot and every compressed result is written to
     * that one file.
     */
    private var picDir: String = ""
    private var photoPath: String = ""

    // Tag of the image slot currently waiting for a picked or captured photo
    private var pendingTag: Any = Any()

    override fun createTitleView(): Any {
        return buildTitleView()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_school_teacher_identification
    }

    override fun initData(savedInstanceState: Bundle?) {
        (getContentView() as TitleBackBtnCenterTvView).setCenterText(resources.getString(R.string.str_identity_teacher))
        // initViews must run first: it sets the placeholders that the image loads need. Until
        // then they stay at -1.
        initViews()
        preparePhotoPath()
        initListeners()
    }

    private fun initViews() {
        leftPhotoPlaceholder = R.drawable.icon_drawable_identification_teacher
        rightPhotoPlaceholder = R.drawable.icon_drawable_identification_teacher_document
        isReSubmit = intent.getBooleanExtra("isReSubmit", false)
        if (isReSubmit) {
            fetchIdentityInfo()
        }
    }

    /**
     * Called once per activity creation, so photoPath keeps the same millisecond timestamp for
     * every photo taken on this screen.
     */
    private fun preparePhotoPath() {
        picDir = Environment.getExternalStorageDirectory().toString() + File.separator + AppConfig.getCacheFileName()
        photoPath = picDir + File.separator + System.currentTimeMillis().toString() + ".jpg"
        val file = File(photoPath)
        // Removes any file already at that path so that a leftover image cannot pass for a new
        // camera shot.
        if (file.exists()) {
            file.delete()
        }
    }

    private fun initListeners() {
        val leftImg = findViewById<ImageView>(R.id.activity_school_identification_iv_teacher_first)
        // Both slots pass the same request code to pickPhoto; only the tag tells them apart.
        leftImg.setOnClickListener { pickPhoto(AppConstants.resultCodeB, leftPhotoTag) }

        val rightImg = findViewById<ImageView>(R.id.activity_school_identification_iv_teacher_second)
        rightImg.setOnClickListener { pickPhoto(AppConstants.resultCodeB, rightPhotoTag) }

        val submitBtn = findViewById<ShapeView>(R.id.activity_school_identification_tv_teacher_submit)
        submitBtn.setOnClickListener {
            // The network call starts only when validation passes. The body is rebuilt from the
            // current fields on every tap.
            validateAndRun {
                if (isReSubmit) {
                    resubmitIdentity(buildIdentityBody())
                } else {
                    submitIdentity(buildIdentityBody())
                }
            }
        }

        val nameTv = findViewById<TextView>(R.id.activity_school_identification_tv_name)
        // Default name from the session. fillSchoolInfo overwrites it with the stored name when
        // resubmitting.
        nameTv.text = UserSession.accountName
    }

    private fun fillSchoolInfo(info: SchoolCheckInfo) {
        val nameTv = findViewById<TextView>(R.id.activity_school_identification_tv_name)
        nameTv.text = info.name

        val schoolEt = findViewById<EditText>(R.id.activity_school_identification_et_school_name)
        schoolEt.setText(info.school)

        val idEt = findViewById<EditText>(R.id.activity_school_identification_et_id_number)
        idEt.setText(info.certNo)

        val urls = info.certPic
        // With no pictures the text fields are still filled, but both paths keep their previous
        // values.
        if (urls == null) return

        if (urls.isNotEmpty()) {
            // The first URL fills the left slot and the second fills the right, the same order
            // buildIdentityBody sends them in. Any further URLs are ignored, and a single URL
            // leaves the right slot untouched.
            leftPhotoPath = urls[0]
            val leftUri = Uri.parse(leftPhotoPath)
            val leftImg =
                findViewById<ImageView>(R.id.activity_school_identification_iv_teacher_first)
            ImageLoader.load(this, leftUri, leftImg, leftPhotoPlaceholder)

            if (urls.size > 1) {
                rightPhotoPath = urls[1]
                val rightUri = Uri.parse(rightPhotoPath)
                val rightImg =
                    findViewById<ImageView>(R.id.activity_school_identification_iv_teacher_second)
                ImageLoader.load(this, rightUri, rightImg, rightPhotoPlaceholder)
            }
        }
    }

    private fun validateAndRun(onValid: () -> Unit) {
        val realNameTv = findViewById<TextView>(R.id.activity_school_identification_tv_name)
        val realName = realNameTv.text.toString()

        val schoolEt = findViewById<EditText>(R.id.activity_school_identification_et_school_name)
        val schoolName = schoolEt.text.toString()

        val idNumberEt = findViewById<EditText>(R.id.activity_school_identification_et_id_number)
        val idNumber = idNumberEt.text.toString()

        val errorMsg: String
        // Checks run in a fixed order, and only the first empty field is reported. Text is
        // trimmed, so a field of only spaces counts as empty. For example, with the school filled
        // but the ID number blank and no photos, only the ID number message is shown.
        when {
            realName.trim().isEmpty() ->
                errorMsg = resources.getString(R.string.str_identity_name_request)
            schoolName.trim().isEmpty() ->
                errorMsg = resources.getString(R.string.str_school_request)
            idNumber.trim().isEmpty() ->
                errorMsg = resources.getString(R.string.str_id_number_teacher_request)
            leftPhotoPath.trim().isEmpty() ->
                errorMsg = resources.getString(R.string.str_id_card_protrait_photo_teacher_request)
            rightPhotoPath.trim().isEmpty() ->
                errorMsg = resources.getString(R.string.str_id_card_back_photo_teacher_request)
            else -> errorMsg = ""
        }
        if (errorMsg.isNotEmpty()) {
            val toast = Toast.makeText(this@SchoolTeacherIdentificationActivity, errorMsg, Toast.LENGTH_SHORT)
            toast.show()
            return
        }
        onValid()
    }

    protected fun pickPhoto(requestCode: Int, tag: Any) {
        // Set before asking for permission so that onActivityResult and onMessage, which run after
        // the dialog, know which slot the result belongs to.
        pendingTag = tag
        // The camera permission is requested even if the user then chooses the gallery. The source
        // dialog appears only after the permission is granted.
        PermissionUtil.requestPermissions(activity(), requestCode, arrayOf(Manifest.permission.CAMERA), true, object : PermissionUtil.PermissionGrantedListener {
            override fun onGranted() {
                var dir = File(picDir)
                if (!dir.exists()) {
                    // mkdir creates only the last directory level, so this relies on the parent
                    // external storage folder already existing.
                    dir.mkdir()
                }
                val photoFile = File(photoPath)
                // Deleting the target first means onActivityResult can treat an existing file as
                // proof that the camera wrote a new picture.
                if (photoFile.exists()) {
                    photoFile.delete()
                }

                AlertDialog.Builder(activity())
                        .setItems(arrayOf(getString(R.string.img_select_image), getString(R.string.img_take_photo)), DialogInterface.OnClickListener { _, which ->
                            if (DeviceUtils.isSdCardMounted()) {
                                when (which) {
                                    // pick from gallery
                                    0 -> {
                                        val intent = Intent(Intent.ACTION_PICK, null)
                                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                                        startActivityForResult(intent, AppConstants.requestCodeA)
                                    }
                                    // take a photo with the camera
                                    1 -> {
                                        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                        intent.putExtra("android.intent.extra.videoQuality", 1)
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity(), "${packageName}.fileProvider", File(photoPath)))
                                        } else {
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(photoPath)))
                                        }
                                        startActivityForResult(intent, AppConstants.requestCodeB)
                                    }
                                }
                            } else {
                                toast(getString(R.string.img_no_sdcard))
                            }
                        }).show()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_CANCELED is handled, not only RESULT_OK.
        if (resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == AppConstants.requestCodeA) {
                if (data != null) {
                    val uri = data.data
                    if (uri != null) {
                        compressPhotoFromUri(uri, pendingTag)
                    } else {
                        toast(getString(R.string.img_cant_read))
                    }
                } else {
                    toast(getString(R.string.img_cant_read))
                }
            } else if (requestCode == AppConstants.requestCodeB) {
                // The camera writes to the EXTRA_OUTPUT file and may return no data, so success is
                // judged by the file existing rather than by the Intent.
                val file = File(photoPath)
                if (!file.exists()) {
                    toast(getString(R.string.img_not_select))
                } else {
                    // Uri.parse on a bare path keeps it as the Uri path, which
                    // compressPhotoFromFile reads back with uri.path.
                    val uri = Uri.parse(photoPath)
                    compressPhotoFromFile(uri, pendingTag)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // pickPhoto requests permission through PermissionUtil, so the results are forwarded to it
        // before the default handling.
        PermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun compressPhotoFromUri(uri: Uri, tag: Any) {
        // Resolves the gallery Uri to a file path, then compresses into photoPath with the
        // arguments 1080 and 720. The upload starts only when compress returns true; otherwise no
        // message is shown and the slot keeps its previous state.
        val file = File(BitmapCompressor.getRealPathFromUri(activity(), uri))
        val ok = BitmapCompressor.compress(file, photoPath, 1080, 720)
        if (ok) {
            uploadPhoto(photoPath)
        }
    }

    fun compressPhotoFromFile(uri: Uri, tag: Any) {
        // Source and destination are both photoPath here, since the camera wrote its picture
        // there.
        val file = File(uri.path)
        val ok = BitmapCompressor.compress(file, photoPath, 1080, 720)
        if (ok) {
            uploadPhoto(photoPath)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // getSchoolService creates a checker if none exists yet, so this call always has an
        // instance to close.
        NetworkUtils.closeFields(getSchoolService())
    }

    private fun uploadPhoto(filePath: String) {
        showWaiting()
        val self = this
        // onFinish posts 0, and handleError posts 1 with the error text. onMessage then updates
        // the slot that pendingTag names.
        getSchoolService().requestSchoolCheck(object : SessionErrorHandler() {
            override fun onFinish() {
                self.sendEmptyMessage(0)
            }
            override fun handleError(msg: String, requestCode: Int) {
                self.sendMessage(1, msg)
            }
        }, filePath)
    }

    /**
     * Used for a first application; success and failure arrive as messages 2 and 3.
     */
    private fun submitIdentity(body: BodySchoolIdentity) {
        showWaiting()
        val self = this
        getSchoolService().submitSchoolIdentity(object : SessionErrorHandler() {
            override fun onFinish() {
                self.sendEmptyMessage(2)
            }
            override fun handleError(msg: String, requestCode: Int) {
                self.sendMessage(3, msg)
            }
        }, body)
    }

    /**
     * Used when isReSubmit is set; success and failure arrive as messages 4 and 5.
     */
    private fun resubmitIdentity(body: BodySchoolIdentity) {
        showWaiting()
        val self = this
        getSchoolService().updateSchoolIdentity(object : SessionErrorHandler() {
            override fun onFinish() {
                self.sendEmptyMessage(4)
            }
            override fun handleError(msg: String, requestCode: Int) {
                self.sendMessage(5, msg)
            }
        }, body)
    }

    /**
     * Loads the stored application through cancelSchoolIdentity. On success, message 6 reads
     * getSchoolCheckInfo and fills the form; on failure, message 7 shows a toast.
     */
    private fun fetchIdentityInfo() {
        showWaiting()
        val self = this
        getSchoolService().cancelSchoolIdentity(object : SessionErrorHandler() {
            override fun onFinish() {
                self.sendEmptyMessage(6)
            }
            override fun handleError(msg: String, requestCode: Int) {
                self.sendMessage(7, msg)
            }
        })
    }

    private fun buildIdentityBody(): BodySchoolIdentity {
        val body = identityBody ?: BodySchoolIdentity().also { identityBody = it }

        val nameTv = findViewById<TextView>(R.id.activity_school_identification_tv_name)
        body.name = nameTv.text.toString()

        val idEt = findViewById<EditText>(R.id.activity_school_identification_et_id_number)
        body.certNo = idEt.text.toString()

        val schoolEt = findViewById<EditText>(R.id.activity_school_identification_et_school_name)
        body.school = schoolEt.text.toString()

        body.type = Constants.SCHOOL_IDENTITY_TYPE_ENUMS.教师认证
        // The type is always the teacher value and graduationDate is always cleared, whatever the
        // form shows.
        body.graduationDate = null

        // Always two entries, left then right. When called from the submit button, validateAndRun
        // has already ensured that neither is blank.
        body.certPic = listOf(leftPhotoPath, rightPhotoPath)
        return body
    }

    // 0/1: photo upload, 2/3: submit, 4/5: resubmit, 6/7: load existing identity info
    override fun onMessage(msg: Message) {
        val self = this
        when (msg.what) {
            0 -> {
                // The stored path is whatever getSchoolIdentityStatus returns after the upload,
                // while the preview comes from the local photoPath file. Resetting pendingTag to a
                // new Any() matches neither tag, so a later message changes no slot.
                if (pendingTag == leftPhotoTag) {
                    leftPhotoPath = getSchoolService().getSchoolIdentityStatus()
                    val photoUri = Uri.fromFile(File(photoPath))
                    val leftImgView = findViewById<ImageView>(R.id.activity_school_identification_iv_teacher_first)
                    ImageLoader.load(self, photoUri, leftImgView, leftPhotoPlaceholder)
                    pendingTag = Any()
                } else if (pendingTag == rightPhotoTag) {
                    rightPhotoPath = getSchoolService().getSchoolIdentityStatus()
                    val photoUri = Uri.fromFile(File(photoPath))
                    val rightImgView = findViewById<ImageView>(R.id.activity_school_identification_iv_teacher_second)
                    ImageLoader.load(self, photoUri, rightImgView, rightPhotoPlaceholder)
                    pendingTag = Any()
                }
            }
            1 -> {
                if (pendingTag == leftPhotoTag) {
                    // On failure the slot is emptied and shows its placeholder, so validation
                    // blocks submission until a new upload succeeds.
                    leftPhotoPath = ""
                    val leftImgView = findViewById<ImageView>(R.id.activity_school_identification_iv_teacher_first)
                    leftImgView.setImageResource(leftPhotoPlaceholder)
                    pendingTag = Any()
                } else if (pendingTag == rightPhotoTag) {
                    rightPhotoPath = ""
                    val rightImgView = findViewById<ImageView>(R.id.activity_school_identification_iv_teacher_second)
                    rightImgView.setImageResource(rightPhotoPlaceholder)
                    pendingTag = Any()
                }
                // The toast text is a fixed prefix plus extractCode applied to the "msg" entry of
                // the message data.
                longToast("照片上传失败，${msg.data.getString("msg").extractCode()}")
            }
            2 -> {
                // Opens the status screen with the in-progress status and the teacher type, posts
                // the user-info refresh key to DingRegistry, and closes this screen. Message 4
                // does the same for a resubmission.
                startActivity<SchoolIdentificationCheckStatusActivity>("status" to Constants.SCHOOL_IDENTITY_STATUS_ENUMS.认证中, "type" to Constants.SCHOOL_IDENTITY_TYPE_ENUMS.教师认证)
                DingRegistry.putMsg(AppConfig.getNeedRequestUserInfoKey())
                finish()
            }
            3 -> {
                longToast("申请认证失败，${msg.data.getString("msg").extractCode()}")
                submitFailed = true
            }
            4 -> {
                startActivity<SchoolIdentificationCheckStatusActivity>("status" to Constants.SCHOOL_IDENTITY_STATUS_ENUMS.认证中, "type" to Constants.SCHOOL_IDENTITY_TYPE_ENUMS.教师认证)
                DingRegistry.putMsg(AppConfig.getNeedRequestUserInfoKey())
                finish()
            }
            5 -> {
                longToast("申请认证失败，${msg.data.getString("msg").extractCode()}")
            }
            6 -> {
                // Reads the info from the same checker instance that made the request, so it must
                // run after message 6 and not before.
                fillSchoolInfo(self.getSchoolService().getSchoolCheckInfo())
            }
            7 -> {
                longToast("获取认证信息失败，${msg.data.getString("msg").extractCode()}")
            }
        }
    }

    /**
     * Creates the checker on first use and caches it, so every request and onDestroy share one
     * instance.
     */
    private fun getSchoolService(): SchoolIdentityChecker {
        var service = schoolService
        if (service == null) {
            service = SchoolIdentityChecker()
            schoolService = service
        }
        return service
    }

    protected fun buildTitleView(): TitleBackBtnCenterTvView {
        val view = TitleBackBtnCenterTvView(this@SchoolTeacherIdentificationActivity)
        return view
    }

    fun activity(): WqActivity {
        return this
    }

    override fun createHandler(): Handler {
        // Built on this activity; the message numbers posted by the network callbacks end up in
        // onMessage.
        return ActivityHandler(activity())
    }
}
