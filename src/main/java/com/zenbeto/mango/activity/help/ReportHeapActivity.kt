/*
 * Builds and sends a report of a pile-up problem made of the device location, up to three photos
 * and a text description. A location callback stores the coordinates and address, then posts
 * message 0, and onMessage shows the address. Each photo slot opens a gallery-or-camera dialog,
 * and onActivityResult compresses the result into that slot's cache file before showPhotoInView
 * displays it. On submit, the non-empty slot paths are gathered, uploaded one at a time by
 * submitReport, and then posted as a JSON report. Touching the description field starts a one-shot
 * layout listener that grows a bottom spacer to the keyboard's height and scrolls the focused
 * field above it.
 */
package com.zenbeto.mango.activity.help

import android.Manifest
import android.annotation.SuppressLint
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
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.amap.api.location.AMapLocation
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.umeng.analytics.MobclickAgent
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.component.location.LocationCallback
import com.zenbeto.mango.component.location.LocationHelper
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqActivity
import com.zenbeto.mango.core.component.glide.GlideRoundTransform
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.util.BitmapCompressor
import com.zenbeto.mango.core.util.DebugLog
import com.zenbeto.mango.core.util.DeviceUtils
import com.zenbeto.mango.core.util.KeyboardUtils
import com.zenbeto.mango.core.wegdit.scrollview.ObserveScrollView
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.impl.ImageUploader
import com.zenbeto.mango.util.PermissionUtil
import kotlinx.android.synthetic.main.activity_report_heap.*
import java.io.File

class ReportHeapActivity : WqActivity(), View.OnTouchListener {

    /**
     * Position in photos of the next file to upload; submitReport advances it after each upload
     * callback and resets it to 0 when the upload or the post ends without success.
     */
    private var uploadIndex = 0
    /**
     * Shared uploader that collects photoUrls across the per-photo uploads of one submit; setting
     * it to null discards those URLs.
     */
    private var uploadService: ImageUploader? = null
    private var locationListener: LocationCallback? = null

    private var hasPhoto = false                                                                   // 是否有照片
    /**
     * Slot 1 to 3 chosen by showPhotoDialog, read later by showPhotoInView when the picked or
     * captured image comes back.
     */
    private var photoSlot = 0                                                                     // 现在在第几个位置
    /**
     * Last measured keyboard height; the layout listener compares against it to skip passes where
     * the height did not change.
     */
    private var softInputHeight = 0                                                                // 软件盘高度
    /**
     * Index 0 holds longitude and index 1 latitude, and they are sent in that order: a fix at
     * latitude 30.5, longitude 114.3 is stored as [114.3, 30.5].
     */
    private var lngLat = doubleArrayOf(0.0, 0.0)                                                       // 经纬度
    private var address = ""                                                                    // 地址
    private var photos = ArrayList<String>()                                                               // 照片数组
    private var photoDir = ""                                                                  // 照片缓存路径
    /**
     * Fixed file per slot, e.g. slot 2 gives <photoDir>/bike_problem2.jpg; it is both the camera's
     * output target and the compression output.
     */
    private var photoPath = ""                                                                      // 照片路径
    private var description = ""                                                               // 描述
    private var imageUrl = "https://images.example/cityTube/203ed0f0-b3a5-4d6a-a2e9-e37745d9868b.jpg"
    /**
     * Index slot-1 holds that slot's compressed file; an empty string marks an unused slot and is
     * filtered out on submit.
     */
    private var photoPaths = arrayOf("", "", "")  // 3张图片地址
    private val tag = javaClass.simpleName
    /**
     * Keeps listenKeyboard from registering a second global layout listener while one is still
     * attached.
     */
    private var layoutListening = false

    override fun getLayoutId(): Int {
        return R.layout.activity_report_heap
    }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvView(this)
    }

    /**
     * The window is not resized for the keyboard. listenKeyboard grows a spacer view instead, so
     * the field can still be scrolled above the keyboard.
     */
    override fun isResizeOnInput(): Boolean {
        return false
    }

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    override fun onMessage(msg: Message) {
        // Only what == 0 is handled, the code the location callback sends; an empty address means
        // the latest fix failed.
        if (msg.what == 0) {
            if (address.isNotEmpty()) {
                tv_location.text = address
            } else {
                tv_location.text = "获取位置失败，请重新获取"
            }
        }
    }

    override fun initData(bundle: Bundle?) {

        (getContentView() as TitleBackBtnCenterTvView).setCenterText("上报堆积问题")

        // The window pans instead of resizing; the spacer in listenKeyboard adds the room needed
        // to scroll the field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        initViews()

        JsonArray().add(JsonPrimitive(imageUrl))
    }

    @SuppressLint("SetTextI18n")
    private fun initViews() {

        // The callback is registered under localClassName; onDestroy removes it with the same key,
        // and the refresh button requests a new fix for that key.
        LocationHelper.addCallback(localClassName, locationCallback())
        LocationHelper.startLocationFor(localClassName)

        findViewById<ImageView>(R.id.refresh_location).setOnClickListener {
            LocationHelper.startLocationFor(localClassName)
        }

        // 监听输入框角标
        bike_problem_content_edt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                description = bike_problem_content_edt.text.toString()
                // Shows the characters left over the limit; if maxTextLength were 200 and 35 were
                // typed, the label reads "165/200".
                bike_problem_tv_length.text = (AppConfig.maxTextLength - description.length).toString() + "/" + AppConfig.maxTextLength
            }
        })
        // Touching the field restores focus and the cursor and arms the keyboard listener (see
        // onTouch).
        bike_problem_content_edt.setOnTouchListener(this)

        // 上传图片
        bike_problem_img1.setOnClickListener {
            // Slot 1 asks for the camera permission before opening the dialog; showPhotoInView
            // makes slot 2 visible once slot 1 has a photo and slot 3 once slot 2 has one.
            PermissionUtil.requestPermissions(this@ReportHeapActivity, AppConstants.permissionRequestCode, arrayOf(Manifest.permission.CAMERA), true, object : PermissionUtil.PermissionGrantedListener {
                override fun onGranted() {
                    showPhotoDialog(1)
                }
            })
        }

        bike_problem_img2.setOnClickListener {
            showPhotoDialog(2)
        }

        bike_problem_img3.setOnClickListener {
            showPhotoDialog(3)
        }


        bike_problem_tv_submit.setDebouncedClickListener {

            // Location is checked before photos, so with neither set only the location message
            // appears.
            if (address.isEmpty()) {
                Toast.makeText(this, "请定位车辆堆积位置", Toast.LENGTH_SHORT).show()
            } else if (!hasPhoto) {
                Toast.makeText(this, "请拍摄至少一张照片", Toast.LENGTH_SHORT).show()
            } else {
                // Rebuilds the upload list from filled slots only, so slots ["a", "", "c"] become
                // photos [a, c].
                photos.clear()
                for (p in photoPaths) {
                    if (p.isNotEmpty()) {
                        photos.add(p)
                    }
                }
                submitReport()
            }
        }
    }

    /**
     * 上报堆积问题
     */
    private fun submitReport() {
        // submitReport runs once per photo and once more for the post, each time calling
        // showWaiting before work starts.
        showWaiting()

        // Upload loop: each callback, success or error, moves to the next index on the UI thread
        // and calls back in. With two photos: index 0, index 1, then index 2 falls through to
        // posting. A photo that fails is skipped, not retried.
        if (photos.orEmptyList().size > uploadIndex) {
            getUploadService().uploadPhoto(object : SessionErrorHandler() {
                override fun handleError(reason: String, code: Int) {
                    runOnUiThread {
                        uploadIndex++
                        submitReport()
                    }
                }

                override fun onFinish() {
                    runOnUiThread {
                        uploadIndex++
                        submitReport()
                    }
                }
            }, photos.orEmptyList()[uploadIndex])
        } else {
            // The report is posted when at least one upload produced a URL; URLs from every photo
            // of this submit accumulate in the shared uploader.
            if (getUploadService().photoUrls.isNotEmpty()) {
                val param = JsonObject()
                param.apply {
                    addProperty("type", 14)

                    val location = JsonObject()
                    location.apply {
                        addProperty("address", address)
                        addProperty("city", UserSession.cityName)
                        // Coordinates go out as [longitude, latitude], matching lngLat's layout.
                        val lnglatArr = JsonArray()
                        lnglatArr.add(lngLat[0])
                        lnglatArr.add(lngLat[1])
                        add("lngLat", lnglatArr)
                    }
                    add("location", location)

                    val photoArr = JsonArray()
                    for (p in getUploadService().photoUrls) {
                        if (p.isNotEmpty()) {
                            photoArr.add(JsonPrimitive(p))
                        }
                    }

                    add("photos", photoArr)
                    addProperty("description", description)
                }

                // The post goes through a new ImageUploader, separate from the shared one that
                // holds the photo URLs.
                ImageUploader().postJson(object : SessionErrorHandler() {
                    override fun handleError(reason: String, code: Int) {
                        runOnUiThread {
                            // Resetting the index and dropping the uploader makes a later submit
                            // upload every photo again into an empty URL list.
                            uploadIndex = 0
                            uploadService = null
                            Toast.makeText(this@ReportHeapActivity, "上报失败,$reason", Toast.LENGTH_SHORT).show()
                            fadeOutWaiting()
                        }
                    }

                    override fun onFinish() {
                        runOnUiThread {
                            fadeOutWaiting()
                            Toast.makeText(this@ReportHeapActivity, "上报成功，审核通过后5元代金券将会发送到您账户", Toast.LENGTH_SHORT).show()
                            // A successful post closes the screen.
                            finish()
                        }
                    }
                }, param)
            } else {
                fadeOutWaiting()
                Toast.makeText(this, "上传照片失败", Toast.LENGTH_SHORT).show()
                // Reset so the next submit starts again from the first photo.
                uploadIndex = 0
            }
        }
    }

    /**
     * 定位回调，首次调用时创建
     */
    private fun locationCallback(): LocationCallback {

        // Created once and kept, so every call returns the same listener instance.
        if (null == locationListener) {
            locationListener = object : LocationCallback {
                override fun onLocationSuccess(location: AMapLocation?) {
                    // Only a non-null fix with errorCode 0 updates the coordinates and address.
                    // Otherwise the address is cleared, which makes onMessage show the failure
                    // text and makes submit refuse, while lngLat keeps its earlier values.
                    if (null != location && location.errorCode == 0) {
                        lngLat[1] = location.latitude
                        lngLat[0] = location.longitude
                        address = location.address
                        sendEmptyWaitMessage(0)
                    } else {
                        address = ""
                        sendEmptyWaitMessage(0)
                    }
                }

                override fun onLocationFailed() {

                }
            }
        }
        return locationListener!!
    }

    private fun ensureDirectory(path: String) {
        val dir = File(path)
        if (!dir.exists()) {
            // mkdir creates only the last directory level, so the parent must already exist.
            dir.mkdir()
        }
    }

    private fun showPhotoDialog(slot: Int) {
        photoSlot = slot
        // Cache directory under the external storage root, named by AppConfig.cacheFileName.
        photoDir = Environment.getExternalStorageDirectory().toString() + File.separator + AppConfig.cacheFileName
        photoPath = photoDir + File.separator + "bike_problem" + slot + ".jpg"
        val photo = File(photoPath)
        // Deleting any old file lets the camera result check use the file's existence to tell
        // whether this capture wrote a photo.
        if (photo.exists()) {
            photo.delete()
        }

        AlertDialog.Builder(this).setItems(arrayOf<CharSequence>("选择图片", "拍照"), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // Item 0 opens the gallery and returns with requestCodeA; item 1 opens the camera
                // and returns with requestCodeB.
                when (which) {
                    0 -> {
                        val intent = Intent(Intent.ACTION_PICK, null)
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                        startActivityForResult(intent, AppConstants.requestCodeA)
                    }

                    1 -> {
                        if (DeviceUtils.isSdCardMounted()) {
                            ensureDirectory(photoDir)

                            val intent = Intent("android.media.action.IMAGE_CAPTURE")
                            intent.putExtra("android.intent.extra.videoQuality", 1)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                                        this@ReportHeapActivity,
                                        this@ReportHeapActivity.packageName + ".fileProvider",
                                        File(photoPath)))
                            } else {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(photoPath)))
                            }
                            startActivityForResult(intent, AppConstants.requestCodeB)
                        } else {
                            toast("未找到存储卡，无法存储照片。")
                        }
                    }
                }

            }
        }).show()
    }

    /**
     * 上传服务，首次调用时创建
     */
    private fun getUploadService(): ImageUploader {
        if (null == uploadService) {
            uploadService = ImageUploader()
        }
        return uploadService!!
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Makes sure the output directory exists before compression writes into it, including for
        // gallery picks, where the dialog did not create it.
        ensureDirectory(photoDir)

        /** 选择图片 */
        if (requestCode == AppConstants.requestCodeA) {
            // Any result code other than RESULT_CANCELED is processed.
            if (resultCode != Activity.RESULT_CANCELED) {
                if (DeviceUtils.isSdCardMounted()) {
                    if (data != null) {
                        val uri = data.data
                        if (uri != null) {
                            processPickedImage(uri)
                        } else {
                            toast("无法读取该图片，请选择其它图片！")
                        }
                    } else {
                        toast("无法读取该图片，请选择其它图片！")
                    }
                } else {
                    toast("未找到存储卡，无法存储照片！")
                }
            }
        } else if (requestCode == AppConstants.requestCodeB) {/** 拍照选择图片反馈 */
            // The camera's result code is not checked; a file at photoPath is what shows that a
            // photo was taken, since showPhotoDialog deleted the previous one.
            if (!File(photoPath).exists()) {
                toast("未选择图片，请重试！")
            } else {
                // Parsing the bare path gives a Uri whose path is the file path, which
                // processCapturedImage turns back into a File.
                val uri = Uri.parse(photoPath)
                processCapturedImage(uri)
            }
        }
    }

    /**
     * 处理选择照片
     */
    private fun processPickedImage(uri: Uri): Boolean {
        // The content Uri is resolved to a file path, and that file is compressed into this slot's
        // photoPath with the arguments 1080 and 720; only a successful compression is displayed.
        val file = File(BitmapCompressor.getRealPathFromUri(this, uri))
        val isSuccess = BitmapCompressor.compress(file, photoPath, 1080, 720)
        if (isSuccess) {
            val uri2 = Uri.fromFile(File(photoPath))
            return showPhotoInView(uri2)
        }
        return false
    }

    private fun processCapturedImage(uri: Uri): Boolean {
        val file = File(uri.path)
        // Source and target are the same path here, so the captured file is replaced by its
        // compressed version.
        val isSuccess = BitmapCompressor.compress(file, photoPath, 1080, 720)
        if (isSuccess) {
            val uri2 = Uri.fromFile(File(photoPath))
            return showPhotoInView(uri2)
        } else {
            return false
        }
    }

    @SuppressLint("CheckResult")
    private fun showPhotoInView(uri: Uri): Boolean {
        val imageView: ImageView
        // The slot picks the array index and the view, and filling slot n reveals slot n+1's view.
        when (photoSlot) {
            1 -> {
                photoPaths[0] = photoPath
                imageView = bike_problem_img1
                bike_problem_img2.visibility = View.VISIBLE
            }

            2 -> {
                photoPaths[1] = photoPath
                imageView = bike_problem_img2
                bike_problem_img3.visibility = View.VISIBLE
            }

            3 -> {
                photoPaths[2] = photoPath
                imageView = bike_problem_img3
            }

            else -> imageView = bike_problem_img1
        }

        // Disk and memory caches are skipped because each slot reuses the same file path, so a
        // cached copy would show the previous image for that path.
        Glide.with(this)
                .load(uri)
                .placeholder(R.drawable.icon_camera)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .dontAnimate()
                .transform(GlideRoundTransform(this, 8))
                .into(imageView)

        // Set as soon as any slot displays an image; this is what the submit check reads.
        hasPhoto = true
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Passes the result to PermissionUtil so it can invoke the pending onGranted listener.
        PermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super@ReportHeapActivity.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the callback registered under the same localClassName key in initViews.
        LocationHelper.removeCallback(localClassName)

        // getUploadService builds an uploader if none exists, so closeFields always receives a
        // non-null instance.
        NetworkUtils.closeFields(getUploadService())
        // Clearing the field makes any later getUploadService() call build a fresh uploader instead
        // of reusing the closed one.
        uploadService = null
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Focus and cursor are switched back on for the touched EditText.
        if (v is EditText) {
            v.isFocusable = true
            v.isFocusableInTouchMode = true
            v.requestFocus()
            v.isCursorVisible = true
        }
        listenKeyboard()
        // Returning false leaves the touch to the EditText's own handling, such as cursor
        // placement.
        return false
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * 软键盘弹出时撑开底部占位并滚动到当前焦点控件
     */
    private fun listenKeyboard() {
        if (layoutListening) {
            return
        }
        layoutListening = true
        rootLayout!!.viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Keyboard height is measured on each layout pass of the root layout.
                        val softIntputHeight = KeyboardUtils.getKeyboardHeight(rootLayout)
                        DebugLog.logTagged("------------Keyboard mSoftInputHeight: " + softInputHeight + ", softIntputHeight: " + softIntputHeight, tag)
                        // When the height is unchanged the pass returns early and the listener
                        // stays attached for the next change.
                        if (softInputHeight != softIntputHeight) {
                            softInputHeight = softIntputHeight
                        } else {
                            return
                        }
                        val mCurrentFocusView = currentFocus
                        // 获取布局文件中被点击的控件的坐标
                        val mCurrentFocusViewLocation = intArrayOf(0, 0)
                        mCurrentFocusView.getLocationInWindow(mCurrentFocusViewLocation)
                        // Bottom edge of the focused view in window coordinates.
                        val mCurrentFocusViewLowPoint = mCurrentFocusViewLocation[1] + mCurrentFocusView.height
                        val mEdittextDistanceFromBottom = rootLayout!!.height - mCurrentFocusViewLowPoint
                        val mListviewTopHeightExceptScreen = mEdittextDistanceFromBottom + (osl_report_heap as ObserveScrollView).scrolledY - osl_report_heap.scrollY
                        // Example: root height 1800 and a field bottom at 1500 give a distance of
                        // 300; with scrolledY equal to scrollY that stays 300, so a 800-pixel
                        // keyboard gives a target of 500 + scrolledY.
                        val mListBottomScrollTo = softInputHeight + (osl_report_heap as ObserveScrollView).scrolledY - mListviewTopHeightExceptScreen
                        val v = ll_report_heap.findViewById<View>(R.id.v_report_heap_soft_input_view)
                        val vlp = v.layoutParams
                        val llp = vlp as LinearLayout.LayoutParams
                        // A visible keyboard makes the spacer as tall as the keyboard, giving the
                        // scroll view enough content to lift the field; a hidden keyboard
                        // collapses it to 0.
                        if (softInputHeight > 0) {
                            llp.height = softInputHeight
                            v.layoutParams = llp

                            if (mListBottomScrollTo > 0) {
                                // Posted so the scroll runs after the new spacer height has been
                                // laid out.
                                ll_report_heap.post(object : Runnable {
                                    override fun run() {
                                        osl_report_heap.smoothScrollTo(0, mListBottomScrollTo)
                                        ll_report_heap.removeCallbacks(this)
                                    }
                                })
                            }
                        } else {
                            llp.height = 0
                            v.layoutParams = llp
                        }
                        // The listener only removes itself from API 16 on.
                        if (Build.VERSION.SDK_INT >= 16) {
                            rootLayout!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            // Clearing the flag lets the next touch register a fresh listener for
                            // the following keyboard change.
                            layoutListening = false
                        }
                    }
                })
    }
}
