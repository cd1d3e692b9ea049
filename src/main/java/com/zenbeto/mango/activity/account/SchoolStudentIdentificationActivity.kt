/*
 * Collects a student's school identity details and up to four certificate photos, uploads each
 * photo as soon as it is picked, and then submits or resubmits the whole form. Every network call
 * goes through the lazily created SchoolIdentityChecker and reports back by posting a message code
 * to onMessage, which updates the UI: 0/1 for a photo upload, 2/3 for submit, 4/5 for update and
 * 6/7 for loading saved data. Photo picking is stateful. showPhotoPicker records the target slot
 * in pendingTag, and the gallery or camera image is compressed into the single reusable
 * photoFilePath. The upload result is then stored in that slot and pendingTag is reset. The
 * "isReSubmit" intent extra decides whether saved data is loaded first and whether the submit
 * button sends an update or a first submission.
 */
package com.zenbeto.mango.activity.account

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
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
import com.zenbeto.mango.core.component.glide.GlideRoundTransform
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.util.BitmapCompressor
import com.zenbeto.mango.core.util.DeviceUtils
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.bean.PictureParams
import com.zenbeto.mango.service.network.bean.SchoolCheckInfo
import com.zenbeto.mango.service.network.body.BodySchoolIdentity
import com.zenbeto.mango.service.network.impl.SchoolIdentityChecker
import com.zenbeto.mango.util.PermissionUtil
import com.zenbeto.mango.util.dialog.ChangeDateDialog
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.activity_school_student_identification.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

class SchoolStudentIdentificationActivity:WqUmengActivity() {
    override fun getLayoutId(): Int = R.layout.activity_school_student_identification

    override fun createTitleView(): Any =  buildTitleView()

    protected fun buildTitleView()= TitleBackBtnCenterTvView(this)

    /**
     * Exposes this screen as a WqActivity for PermissionUtil, AlertDialog, ChangeDateDialog, Glide
     * and GlideRoundTransform, which are all given this value.
     */
    fun activity(): WqActivity = this

    /**
     * Backing field for the api getter; it is created on first use and handed to
     * NetworkUtils.closeFields in onDestroy.
     */
    private var schoolApi: SchoolIdentityChecker?=null
    /**
     * Created once by buildIdentityBody and refilled on every submit, so a retry overwrites the
     * same instance instead of building a new one.
     */
    private var identityBody:BodySchoolIdentity?=null
    /**
     * Read from the "isReSubmit" intent extra. When true, saved data is fetched at start and the
     * submit button calls updateIdentity instead of submitIdentity.
     */
    private var isReSubmit=false
    /**
     * Pixel sizes and colours for the date dialog, set in initViews; for example, dip(20) is the
     * text size of the selected item.
     */
    private var textSizeLarge=0
    private var textSizeSmall=0
    private var colorDark=0
    private var colorGray=0
    private var dateDialog: ChangeDateDialog?=null
    /**
     * The shared "yyyy-MM-dd" formatter used by the date picker, fillCheckInfo and
     * buildIdentityBody. It is set in initViews and nulled in onDestroy, so every !! use depends
     * on running between those two points.
     */
    private var dateFormat:SimpleDateFormat?=null

    /**
     * Per-slot photo values. Empty means the slot has no photo; otherwise the value is either the
     * checker's result after an upload or an entry from saved check info, and it is sent unchanged
     * in certPic.
     */
    private var leftPhotoPath=""
    private var rightPhotoPath=""
    private var otherPhotoPath1=""
    private var otherPhotoPath2=""

    /**
     * Drawable ids shown while a slot is empty; they stay -1 until initViews assigns them.
     */
    private var leftPlaceholder=-1
    private var rightPlaceholder=-1
    private var otherPlaceholder=-1

    /**
     * Slot tags compared against pendingTag. Any other object, such as the fresh Any() stored
     * after each operation, matches no slot.
     */
    private val tagLeft="1"
    private val tagRight="2"
    private val tagOther1="3"
    private val tagOther2="4"

    override  fun createHandler(): Handler {
        return ActivityHandler(this)
    }
    
    /**
     * Handles the result codes posted by the callbacks in uploadPhoto, submitIdentity,
     * updateIdentity and loadExistingIdentity; codes without a case are ignored.
     */
    override fun onMessage(msg: Message) {
       when (msg.what){

           // Upload succeeded. The checker's getSchoolIdentityStatus value becomes the slot's
           // path, while the preview is loaded from the local compressed file at photoFilePath.
           0->{
               if(pendingTag==tagLeft){
                   this.leftPhotoPath=api.getSchoolIdentityStatus()
                   val uri =  Uri.fromFile(File(photoFilePath))



                   loadPhoto(uri,activity_school_identification_iv_student_first,leftPlaceholder)

               }else if(pendingTag==tagRight){
                   this.rightPhotoPath=api.getSchoolIdentityStatus()
                   val uri =  Uri.fromFile(File(photoFilePath))

                   loadPhoto(uri,activity_school_identification_iv_student_second,rightPlaceholder)

               }else if(pendingTag==tagOther1){
                   this.otherPhotoPath1=api.getSchoolIdentityStatus()
                   val uri =  Uri.fromFile(File(photoFilePath))

                   loadPhoto(uri,activity_school_identification_iv_student_third,otherPlaceholder)
                   // Filling the third slot reveals the fourth row, so extra photos can only be
                   // added in order.
                   activity_school_identification_ll_student_fourth.visibility=View.VISIBLE

               }else if(pendingTag==tagOther2){
                   this.otherPhotoPath2=api.getSchoolIdentityStatus()
                   val uri =  Uri.fromFile(File(photoFilePath))

                   loadPhoto(uri,activity_school_identification_iv_student_fourth,otherPlaceholder)

               }
               // Resetting pendingTag means a later message can no longer be matched to this slot.
               pendingTag = Any()
           }

           // Upload failed. The slot returns to its placeholder with an empty path, and a failure
           // on the third slot hides the fourth row again.
           1->{
               if(pendingTag==tagLeft) {
                   this.leftPhotoPath = ""
                   activity_school_identification_iv_student_first.setImageResource(leftPlaceholder)
               }else if(pendingTag==tagRight) {
                   this.rightPhotoPath = ""
                   activity_school_identification_iv_student_second.setImageResource(rightPlaceholder)
               }else if(pendingTag==tagOther1) {
                   this.otherPhotoPath1 = ""
                   activity_school_identification_iv_student_third.setImageResource(otherPlaceholder)
                   activity_school_identification_ll_student_fourth.visibility=View.GONE

               }else if(pendingTag==tagOther2) {
                   this.otherPhotoPath2 = ""
                   activity_school_identification_iv_student_fourth.setImageResource(otherPlaceholder)

               }
               pendingTag=Any()
               // The error text posted under "msg" is passed through extractCode and appended to
               // the upload-failure prefix.
               longToast("照片上传失败，" + extractCode(msg.data.getString("msg")))
           }

           // Submit succeeded. The status screen opens in the 认证中 state for 学生认证,
           // needRequestUserInfoKey is posted to DingRegistry, and this screen closes. Code 4, for
           // an update, does the same.
           2->{
               startActivity<SchoolIdentificationCheckStatusActivity>("status" to Constants.SCHOOL_IDENTITY_STATUS_ENUMS.认证中,"type" to Constants.SCHOOL_IDENTITY_TYPE_ENUMS.学生认证)
               DingRegistry.putMsg(AppConfig.needRequestUserInfoKey)
               finish()
           }

           // Submit failed. The form keeps its values, so the user can simply tap submit again.
           3->{
               longToast("申请认证失败，" + extractCode(msg.data.getString("msg")))
           }

           4->{
               startActivity<SchoolIdentificationCheckStatusActivity>("status" to Constants.SCHOOL_IDENTITY_STATUS_ENUMS.认证中,"type" to Constants.SCHOOL_IDENTITY_TYPE_ENUMS.学生认证)
               DingRegistry.putMsg(AppConfig.needRequestUserInfoKey)
               finish()
           }

           5->{
               longToast("申请认证失败，" + extractCode(msg.data.getString("msg")))
           }

           6->{
               // Saved data has arrived; fillCheckInfo depends on dateFormat and the placeholders
               // that initViews has already set.
               fillCheckInfo(api.getSchoolCheckInfo())
           }

           7->{
               longToast("获取认证信息失败，" + extractCode(msg.data.getString("msg")))
           }

           else->{

           }

       }
    }

    /**
     * initViews has to run first because it sets dateFormat and the placeholders that
     * fillCheckInfo and the click handlers rely on.
     */
    override fun initData(savedInstanceState: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText(getString(R.string.str_identity_student))
        initViews()
        preparePhotoPath()
        initListeners()
    }

    /**
     * Sets sizes, colours, the formatter and the placeholders before anything reads them. The
     * resubmit load starts last, so its result message finds them ready.
     */
    private fun initViews() {
        textSizeLarge = dip(20)
        textSizeSmall = dip(14)
        colorDark = Color.parseColor("#333333")
        colorGray = Color.parseColor("#999999")
        dateFormat = SimpleDateFormat("yyyy-MM-dd")

        leftPlaceholder= R.drawable.icon_drawable_identification_student
        rightPlaceholder= R.drawable.icon_drawable_identification_student_document
        otherPlaceholder= R.drawable.icon_drawable_identification_other

        showNeedInfo()
        isReSubmit = intent.getBooleanExtra("isReSubmit", false)
        if (isReSubmit) {
            loadExistingIdentity()
        }
    }

    /**
     * Joins six help strings into one text and makes the fifth one clickable; tapping it shows the
     * extra-photo container and the third-slot row.
     */
    private fun showNeedInfo() {
        val texts = arrayListOf(
        getString(R.string.str_identity_need_info_1),
        getString(R.string.str_identity_need_info_2),
        getString(R.string.str_identity_need_info_3),
        getString(R.string.str_identity_need_info_4),
        getString(R.string.str_identity_need_info_5),
        getString(R.string.str_identity_need_info_6))
        // start and end mark where the fifth string sits in the buffer, so the span covers only
        // that string.
        var start = 0
        var end = 0
        val stringBuffer = StringBuffer()
        // the fifth line is the clickable part that reveals the extra photo slots
        texts.forEachIndexed { index: Int, string: String ->
            if (index == 4) {
                start = stringBuffer.length
                stringBuffer.append(string)
                end = stringBuffer.length
            } else {
                stringBuffer.append(string)
                // Only the first three strings get a trailing newline. The text therefore has four
                // lines: strings 0, 1 and 2 on their own lines, then 3, 4 and 5 joined on the last
                // line.
                if (index < 3) {
                    stringBuffer.append("\n")
                }
            }
        }
        val spannable=SpannableString(stringBuffer)
        spannable.setSpan(object :ClickableSpan() {
            override fun onClick(widget: View?) {
                activity_school_identification_ll_student_other.visibility=View.VISIBLE
                activity_school_identification_ll_student_third.visibility=View.VISIBLE
            }

            // Paints the span in color_fd4d00, for both link and text colour, and removes the
            // underline.
            override fun updateDrawState(ds: TextPaint?) {
                val orangeColor=ContextCompat.getColor(this@SchoolStudentIdentificationActivity,R.color.color_fd4d00)
                ds?.linkColor=orangeColor
                ds?.color=orangeColor
                ds?.isUnderlineText=false

            }
        },start,end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

        activity_school_identification_tv_student_need_info.text=spannable
        // LinkMovementMethod is required for the ClickableSpan to receive taps.
        activity_school_identification_tv_student_need_info.movementMethod=LinkMovementMethod.getInstance()
    }
    private var ptDirectory:String=""
    private var photoFilePath=""
    /**
     * Builds one work-file path per activity instance, named "<millis>.jpg" under external storage
     * plus AppConfig.cacheFileName. Every camera capture and every compressed gallery image is
     * written to this path, so all four slots reuse it.
     */
    private fun preparePhotoPath() {
        this.ptDirectory=Environment.getExternalStorageDirectory().toString() + File.separator+ AppConfig.cacheFileName
        photoFilePath = "$ptDirectory${File.separator}${System.currentTimeMillis()}.jpg"
        File(photoFilePath).run {
            if(exists()) {
                delete()
            }
        }
    }

    private fun initListeners() {
        activity_school_identification_rl_graduation_time.setOnClickListener {
            showDatePicker(activity_school_identification_tv_graduation_time.text.toString())

        }

       // Each slot opens the same picker with its own tag; resultCodeB is passed as the permission
       // request code.
       activity_school_identification_iv_student_first.setOnClickListener {//第一张照片
           showPhotoPicker(AppConstants.resultCodeB,tagLeft)
       }

       activity_school_identification_iv_student_second.setOnClickListener {//第二张照片

           showPhotoPicker(AppConstants.resultCodeB,tagRight)
       }

       activity_school_identification_iv_student_third.setOnClickListener {//第三张照片

           showPhotoPicker(AppConstants.resultCodeB,tagOther1)
       }

       activity_school_identification_iv_student_fourth.setOnClickListener {//第四张照片

           showPhotoPicker(AppConstants.resultCodeB,tagOther2)
       }

        // Validation runs first. A resubmission goes to updateIdentity and a first submission to
        // submitIdentity, each with a freshly filled body.
        activity_school_identification_tv_student_submit.setOnClickListener {

            validateAndSubmit {
                if (isReSubmit) {
                    updateIdentity(buildIdentityBody())
                } else {
                    submitIdentity(buildIdentityBody())
                }
            }
        }

        // The name starts as UserSession.accountName; fillCheckInfo may later replace it with the
        // saved name.
        activity_school_identification_tv_name.text=UserSession.accountName
    }

    /**
     * Copies saved check info into the form, formatting graduationDate (a millisecond string) as
     * yyyy-MM-dd. Photos are read in nested steps, and each further slot is read only when the
     * list is long enough. For example, a list of three fills slots one to three and shows the
     * third row, but leaves the fourth hidden.
     */
    private fun fillCheckInfo(info: SchoolCheckInfo) {
        activity_school_identification_tv_name.text = info.name
        activity_school_identification_et_school_name.setText(info.school)
        activity_school_identification_et_id_number.setText(info.certNo)
        activity_school_identification_tv_graduation_time.text=  dateFormat!!.format(Date(info.graduationDate.toLong()))
        if(info.certPic!=null) {
            if(info.certPic!!.size>0) {
                leftPhotoPath=info.certPic!![0]
                var uri =  Uri.parse(leftPhotoPath)

                loadPhoto(uri,activity_school_identification_iv_student_first,leftPlaceholder)

                if(info.certPic!!.size>1) {
                    rightPhotoPath=info.certPic!![1]
                    uri =  Uri.parse(rightPhotoPath)
                    loadPhoto(uri,activity_school_identification_iv_student_second,rightPlaceholder)

                    if(info.certPic!!.size>2) {
                        otherPhotoPath1=info.certPic!![2]
                        activity_school_identification_ll_student_other.visibility=View.VISIBLE

                        activity_school_identification_ll_student_third.visibility=View.VISIBLE

                        uri = Uri.parse(otherPhotoPath1)

                        // The extra slots take their size from the first and second slots' current
                        // size, passed in PictureParams, rather than from their own.
                        loadPhoto(uri,activity_school_identification_iv_student_third,otherPlaceholder,
                                PictureParams().apply {
                                    width = activity_school_identification_iv_student_first.width
                                    height = activity_school_identification_iv_student_first.height
                                })


                    }

                    // This check sits inside the size>1 branch, so a fourth entry is read only
                    // when the first two were.
                    if(info.certPic!!.size>3) {
                        otherPhotoPath2=info.certPic!![3]
                        activity_school_identification_ll_student_fourth.visibility=View.VISIBLE

                        uri = Uri.parse(otherPhotoPath2)

                        loadPhoto(uri,activity_school_identification_iv_student_fourth,otherPlaceholder,
                                PictureParams().apply {
                                    width = activity_school_identification_iv_student_second.width
                                    height = activity_school_identification_iv_student_second.height
                                })


                    }
                }
            }
        }

    }

    /**
     * Checks the fields in a fixed order and shows a toast only for the first missing one. For
     * example, an empty school and no photos shows just the school message. The two extra photos
     * are optional, and the action runs only when nothing is missing.
     */
    private fun validateAndSubmit(action: () -> Unit) {
        val requestString=
            when {
                activity_school_identification_tv_name.text.toString().trim().isEmpty() -> getString(R.string.str_identity_name_request)
                activity_school_identification_et_school_name.text.toString().trim().isEmpty() -> getString(R.string.str_school_request)
                activity_school_identification_et_id_number.text.toString().trim().isEmpty() -> getString(R.string.str_id_number_student_request)
                activity_school_identification_tv_graduation_time.text.toString().trim().isEmpty() -> getString(R.string.str_graduation_time_request)
                leftPhotoPath.trim().isEmpty() -> getString(R.string.str_id_card_protrait_photo_student_request)
                rightPhotoPath.trim().isEmpty() -> getString(R.string.str_id_card_back_photo_student_request)
                else -> ""
            }
        if (requestString.length > 0) {
            Toast.makeText(this, requestString, Toast.LENGTH_SHORT).show()
            return
        }
        action()
    }

    /**
     * The slot currently being picked or uploaded. showPhotoPicker sets it, and it is reset to a
     * new Any() after an upload result or a delete.
     */
    private var pendingTag:Any	=Any()

    /**
     * Builds the choices: gallery, camera, and delete, which is offered only for the third or
     * fourth slot when it already has a photo. The order matters because the dialog's index picks
     * the action: 0 is gallery, 1 is camera, 2 is delete. The dialog opens only once
     * PermissionUtil reports the camera permission as granted.
     */
    protected fun showPhotoPicker(type: Int,tag:Any) {
        pendingTag=tag
        val imageChoiceItems =arrayListOf(
                getString(R.string.img_select_image),
                getString(R.string.img_take_photo)
        )
        var clearStr=getString(R.string.img_delete_photo)
        when(tag) {
            tagOther1->{
                if(otherPhotoPath1.isEmpty()) clearStr=""
            }

            tagOther2->{
                if(otherPhotoPath2.isEmpty()) clearStr=""
            }

            else->{
                clearStr=""
            }

        }

        if(clearStr.isNotEmpty()) imageChoiceItems.add(clearStr)

        PermissionUtil.requestPermissions(activity(), type, arrayOf(Manifest.permission.CAMERA), true, object : PermissionUtil.PermissionGrantedListener {
            override fun onGranted() {

                //create cache directory
                val destDir = File(ptDirectory)
                // mkdir creates only the last directory level, so the external storage root must
                // already exist.
                if (!destDir.exists()) {
                    destDir.mkdir()
                }

                // Removes any leftover work file, so the existence check in onActivityResult
                // reflects only a new capture.
                File(photoFilePath).run {
                    if(exists()) {
                        delete()
                    }
                }

                val builder=AlertDialog.Builder(activity())

                builder.setItems(imageChoiceItems.toTypedArray(), DialogInterface.OnClickListener{
                    dialog: DialogInterface, which: Int ->
                    if (!DeviceUtils.isSdCardMounted()) {
                        toast(getString(R.string.img_no_sdcard))
                        return@OnClickListener
                    }

                    when (which) {
                        0 -> {
                            val intent = Intent(Intent.ACTION_PICK, null)
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                            this@SchoolStudentIdentificationActivity.startActivityForResult(intent, AppConstants.requestCodeA)
                        }

                        1 -> {
                            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)

                            // From API 24 a file URI cannot be handed to another app, so the
                            // camera gets a FileProvider content URI with authority packageName +
                            // ".fileProvider"; older versions get a plain file URI.
                            if (Build.VERSION.SDK_INT >= 24) {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                                        activity(),this@SchoolStudentIdentificationActivity.packageName + ".fileProvider",
                                        File(photoFilePath)))

                            } else {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(photoFilePath)))
                            }

                            this@SchoolStudentIdentificationActivity.startActivityForResult(intent, AppConstants.requestCodeB)
                       }

                        2->{
                            clearOtherPhoto()
                        }

                    }
                }).show()
            }
        })
    }

    /**
     * Deleting the third slot while the fourth has a photo moves that photo into the third and
     * empties the fourth. Otherwise the third is emptied and the fourth row hidden, and deleting
     * the fourth simply empties it. This keeps filled slots contiguous, so buildIdentityBody's
     * list has no gaps.
     */
    private fun clearOtherPhoto() {
        if(pendingTag==tagOther1) {
            if(otherPhotoPath2.length>0) {
                otherPhotoPath1=otherPhotoPath2
                val uri =  Uri.parse(otherPhotoPath1)
                loadPhoto(uri,activity_school_identification_iv_student_third,otherPlaceholder)
                otherPhotoPath2=""
                activity_school_identification_iv_student_fourth.setImageResource(otherPlaceholder)
            }else {
                otherPhotoPath1=""
                activity_school_identification_iv_student_third.setImageResource(otherPlaceholder)
                activity_school_identification_ll_student_fourth.visibility=View.GONE
                otherPhotoPath2=""
                activity_school_identification_iv_student_fourth.setImageResource(otherPlaceholder)
            }

        }else if(pendingTag==tagOther2) {
                otherPhotoPath2=""
                activity_school_identification_iv_student_fourth.setImageResource(otherPlaceholder)
        }
        pendingTag=Any()
    }

    override  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and captures are ignored, leaving the slot as it was.
        if (resultCode == Activity.RESULT_CANCELED) {
            return
        }
        // A gallery pick delivers its URI in data. A camera capture is detected by whether the
        // work file now exists, because the camera writes straight to photoFilePath.
        if (requestCode == AppConstants.requestCodeA) {

            val uri = data?.data
            if (uri != null) {
                handleGalleryResult(uri,pendingTag)
            } else {
                toast(getString(R.string.img_cant_read))
            }
        } else if (requestCode == AppConstants.requestCodeB) {

            if (!File(photoFilePath).exists()) {
                toast(getString(R.string.img_not_select))
                return
            }
            // Routing the upload to the right slot depends on pendingTag still holding the tag
            // when message 0 or 1 arrives.
            handleCameraResult(Uri.parse(photoFilePath),pendingTag)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Forwarding the result to PermissionUtil is what lets it call the onGranted listener
        // passed in showPhotoPicker.
        PermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Resolves the URI to a file path, compresses it to limits of 1080 and 720 into photoFilePath,
     * and uploads that file. If compress returns false, nothing is uploaded and the slot keeps its
     * previous state.
     */
    fun handleGalleryResult(uri: Uri,tag: Any) {

        val file = File(BitmapCompressor.getRealPathFromUri(activity(), uri))
        if(!BitmapCompressor.compress(file, photoFilePath,1080,720)) return

        uploadPhoto(photoFilePath)
    }

    /**
     * Same as the gallery path, except that the source is the work file itself, so the capture is
     * compressed onto its own path.
     */
    fun handleCameraResult(uri: Uri,tag: Any) {

        val file = File(uri.path)
        if(!BitmapCompressor.compress(file, photoFilePath,1080,720)) return

        uploadPhoto(photoFilePath)
    }

    /**
     * Loads an image into a slot with an 8-unit GlideRoundTransform. The view's size is captured
     * before loading and written back on success, or taken from params when given, so swapping
     * images does not resize the slot. Disk and memory caches are skipped because local picks
     * reuse one file path, and a cached result for that URI could show an earlier photo. Both
     * listener methods return false, so Glide still places the result or placeholder itself.
     */
    private fun loadPhoto(uri: Uri ,view: ImageView,placeholder:Int,params:PictureParams?=null) {
        val layoutParams = view.layoutParams
        val width = view.width
        val height = view.height
        val context = activity() as FragmentActivity

        Glide.with(context).load(uri)
                .listener(object : RequestListener<Uri, GlideDrawable> {
                    override fun onException(e: Exception?, model: Uri?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
                        return false
                    }
                    override fun onResourceReady(resource: GlideDrawable?, model: Uri?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                        if (view.scaleType != ImageView.ScaleType.CENTER_CROP) {
                            view.scaleType = ImageView.ScaleType.CENTER_CROP
                        }
                        layoutParams.height = params?.height ?: height
                        layoutParams.width = params?.width ?: width
                        view.layoutParams = layoutParams
                        return false
                    }
                })
                .placeholder(placeholder)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .fitCenter()
                .transform(GlideRoundTransform(activity(), 8))
                .dontAnimate()
                .into(view)
    }

    /**
     * Creates the checker on first access. Reading it in onDestroy therefore creates one even if
     * no call was made.
     */
    private val api: SchoolIdentityChecker get() {
        if (schoolApi == null) {
            schoolApi = SchoolIdentityChecker()
        }
        return schoolApi!!
    }

    /**
     * Created on first date pick and kept until releaseDateDialog clears it.
     */
    private val changeDateDialog: ChangeDateDialog
        get() {
            if (dateDialog == null) {
                dateDialog = ChangeDateDialog(activity())
            }
            return dateDialog!!
        }

    /**
     * Dismisses a showing dialog before dropping the reference, so no open dialog outlives the
     * activity.
     */
    private fun releaseDateDialog() {
        dateDialog?.run {
            if (isShowing) {
                dismiss()
            }
            dateDialog = null
        }
    }

    /**
     * Starts the dialog at the date in the text field, or at today when the field is empty or
     * cannot be parsed. The dialog's months are 1-based while Calendar's are 0-based, hence +1
     * here and -1 in the listener; for example, Calendar.MONTH 0 is shown as 1.
     */
    private fun showDatePicker(textValue: String) {
        val calendar = Calendar.getInstance(Locale.getDefault())
        if (!TextUtils.isEmpty(textValue)) {
            try {
                val date = dateFormat!!.parse(textValue)
                calendar.time=date

            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }

        val dialog = changeDateDialog
        dialog.setSelectedColor(colorDark)
        dialog.setNormalColor(colorGray)
        dialog.setSelectedTextSize(textSizeLarge)
        dialog.setNormalTextSize(textSizeSmall)
        dialog.setDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
        )
        dialog.show()
        // A chosen date earlier than the current moment is rejected with a toast, and the field
        // keeps its old value. Otherwise the field shows the date as yyyy-MM-dd.
        dialog.setListener { year: String?, month: String?, day: String? ->
            calendar.set(year?.toInt()!!, month?.toInt()!! - 1, day?.toInt()!!)
            val date = calendar.time
            val now = Date()

            if (date.before(now)) {
                Toast.makeText(this@SchoolStudentIdentificationActivity, resources.getString(R.string.str_identity_graduation_time_check_expire_date_fail), Toast.LENGTH_SHORT).show()

            }else{
                activity_school_identification_tv_graduation_time.text=dateFormat!!.format(date)
            }
        }
    }

    /**
     * Uploads the file at path while the waiting indicator shows. Success posts 0 and failure
     * posts 1 with the message; onMessage resolves both through pendingTag.
     */
    private fun uploadPhoto(path: String) {
        showWaiting()
        api.requestSchoolCheck(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(0)
            }

            override fun handleError(message: String, code: Int) {
                sendMessage(1, message)
            }
        }, path)
    }

    /**
     * Sends a first submission; success posts 2 and failure posts 3 with the message.
     */
    private fun submitIdentity(identity: BodySchoolIdentity) {
        showWaiting()
        api.submitSchoolIdentity(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(2)
            }

            override fun handleError(message: String, code: Int) {
                sendMessage(3, message)
            }
        }, identity)
    }

    /**
     * Sends a resubmission; success posts 4 and failure posts 5 with the message.
     */
    private fun updateIdentity(identity: BodySchoolIdentity) {
        showWaiting()
        api.updateSchoolIdentity(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(4)
            }

            override fun handleError(message: String, code: Int) {
                sendMessage(5, message)
            }
        }, identity)
    }

    /**
     * Calls cancelSchoolIdentity. On finish it posts 6, so onMessage reads getSchoolCheckInfo into
     * the form; failure posts 7.
     */
    private fun loadExistingIdentity() {
        showWaiting()
        api.cancelSchoolIdentity(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(6)
            }

            override fun handleError(message: String, code: Int) {
                sendMessage(7, message)
            }
        })
    }

    /**
     * Fills the shared body from the form. The photo list always starts with the first two paths,
     * followed by the extras in slot order; for example, three filled slots give [left, right,
     * other1]. The graduation text is parsed back to milliseconds as a string, matching how
     * fillCheckInfo reads it, and this relies on validateAndSubmit having ensured the date text is
     * not empty.
     */
    private fun buildIdentityBody(): BodySchoolIdentity {
        if (identityBody == null) {
            identityBody = BodySchoolIdentity()
        }
        identityBody?.run {
            name = activity_school_identification_tv_name.text.toString()
            certNo = activity_school_identification_et_id_number.text.toString()
            school = activity_school_identification_et_school_name.text.toString()
            type = Constants.SCHOOL_IDENTITY_TYPE_ENUMS.学生认证
            val date = dateFormat!!.parse(activity_school_identification_tv_graduation_time.text.toString())
            graduationDate = date.time.toString()
            certPic = arrayListOf(leftPhotoPath, rightPhotoPath)
            if(otherPhotoPath1.length>0) certPic = certPic!! + otherPhotoPath1

            if(otherPhotoPath2.length>0) certPic = certPic!! + otherPhotoPath2
        }
        return identityBody!!
    }

    /**
     * Dismisses the date dialog, drops the formatter and hands the checker to
     * NetworkUtils.closeFields once the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseDateDialog()
        dateFormat = null
        NetworkUtils.closeFields(api)
    }
}
