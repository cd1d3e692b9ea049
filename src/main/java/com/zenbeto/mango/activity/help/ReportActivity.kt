/*
 * Collects a problem report about a vehicle and submits it as a work order. The device location
 * comes from LocationHelper, a vehicle stock id from a scan screen, up to four compressed photos
 * from the gallery or camera, and a chosen reason and description from the form. Location results
 * and network results are turned into message codes, and onMessage applies them to the views. On
 * submit, submitReport calls itself once per photo path, uploading each one, and then creates the
 * work order with the uploader's photo URLs. A global-layout listener on the root view resizes a
 * spacer and scrolls so the focused input stays above the soft keyboard.
 */
package com.zenbeto.mango.activity.help

import android.Manifest
import android.annotation.SuppressLint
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
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.amap.api.location.AMapLocation
import com.umeng.analytics.MobclickAgent
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.bean.getENUMStr
import com.zenbeto.mango.core.app.nullToEmpty
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.openPageForResult
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.RequestCallback
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.util.BitmapCompressor
import com.zenbeto.mango.core.util.DebugLog
import com.zenbeto.mango.core.util.DeviceUtils
import com.zenbeto.mango.core.util.KeyboardUtils
import com.zenbeto.mango.core.wegdit.scrollgridview.ScrollGridView
import com.zenbeto.mango.core.wegdit.scrollview.ObserveScrollView
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.component.location.LocationCallback
import com.zenbeto.mango.component.location.LocationHelper
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.WorkOrderApi2
import com.zenbeto.mango.service.network.bean.DamageBean
import com.zenbeto.mango.service.network.body.BodyCreateWorkOrderNew
import com.zenbeto.mango.service.network.impl.ImageUploader
import com.zenbeto.mango.service.network.impl.WorkOrderService
import com.zenbeto.mango.util.PermissionUtil
import com.zenbeto.mango.util.PhotoWallAdapter
import java.io.File

/**
 * Acts as the touch listener for the description box (to start keyboard tracking) and as the click
 * listener for photo-wall slots.
 */
class ReportActivity : WqActivity(), View.OnTouchListener, PhotoWallAdapter.OnItemClickListener {

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvView(this)
    }

    /**
     * 1 上报违停
     * 0 上报积压
     */
    private var mode: Int = 0
    /**
     * Local paths of the compressed photos, kept in step with photoList; submitReport uploads them
     * in order, indexed by retryCount.
     */
    private var photoPaths: MutableList<String>? = null

    // 软键盘高度
    private var softInputHeight = 0
    private var keyboardListening = false
    private val className = javaClass.simpleName
    /**
     * Index of the next photo path to upload; it goes up after every upload attempt, whether the
     * attempt succeeded or failed.
     */
    private var retryCount = 0
    private var reasons: MutableList<String>? = null
    private var photoUploader: ImageUploader? = null
    /**
     * Reason code sent with the report; stays null until a reason cell is tapped, and
     * checkAndSubmitForm requires it when mode is 1.
     */
    private var randomStopType: Int? = null
    private var pendingCount: Int = 0

    private var reasonAdapter: ReasonAdapter? = null
    private var randomStopAdapter: RandomStopAdapter? = null
    /**
     * Grid position that is highlighted in whichever reason adapter is showing; both adapters
     * share it.
     */
    private var selectedReason: Int? = null

    private var locationHelper: LocationCallback? = null

    /**
     * Holds longitude at index 0 and latitude at index 1, as written by the location callback; it
     * stays 0.0, 0.0 until a fix arrives.
     */
    private var location = doubleArrayOf(0.0, 0.0)
    private var address: String = ""
    private var photoAdapter: PhotoWallAdapter? = null
    private var photoList: MutableList<String>? = null
    private var workOrderService: WorkOrderApi2? = null

    /**
     * 工单类型
     */
    private var type: Int = -1

    /**
     * 摘要枚举
     * 10 违停
     * 11 积压
     */
    private var summarize: Int = -1

    /**
     * 工单描述
     */
    private var description = ""

    /**
     * 车辆编号
     */
    private var stockId = ""

    private var photoDir = ""
    private var photoPath = ""
    private var placeholders = arrayOf("", "", "")

    override fun createHandler(): Handler {
        return ActivityHandler(this)
    }

    /**
     * Message codes: 0 refreshes the address label, 10002 shows the reason list once it has
     * loaded, 10003 reports a load failure, 1 means the work order was created and 2 means
     * creation failed. The failure texts are read from the "msg" data key.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            0 -> {
                val mTvLocation = findViewById<TextView>(R.id.tv_location_report)
                if (address.isNotEmpty()) {
                    mTvLocation.text = address
                } else {
                    mTvLocation.text = "获取位置失败，请重新获取"
                }
            }        // 获取地址

            // If the service has no feedback object, a blank one is made by reflection, so the
            // empty-list branch is taken. That branch uses six fixed labels in positions 0–5;
            // position 5 is "其他", which ReasonAdapter checks for. Otherwise the server's list is
            // shown in the second grid.
            10002 -> {
                val illegalParkingFeedback = getWorkOrderService().damage.illegalParkingFeedback
                        ?: DamageBean.IllegalParkingFeedback::class.java.newInstance()
                if (illegalParkingFeedback.randomStop.orEmptyList().isEmpty()) {
                    reasonList.clear()
                    reasonList.add("机动车道")
                    reasonList.add("非机动车道")
                    reasonList.add("人行道")
                    reasonList.add("楼道内")
                    reasonList.add("车库内")
                    reasonList.add("其他")
                    val scrollView = findViewById<ScrollGridView>(R.id.report_flex_box_layout)
                    scrollView.adapter = reasonAdapterOf
                } else {
                    val reportFlexBoxLayout = findViewById<ScrollGridView>(R.id.report_flex_box_layout)
                    reportFlexBoxLayout.setViewVisible(false)
                    val reportFlexResLayout = findViewById<ScrollGridView>(R.id.report_flex_res_layout)
                    reportFlexResLayout.setViewVisible(true)
                    val reportFlexResLayoutTwo = findViewById<ScrollGridView>(R.id.report_flex_res_layout)
                    reportFlexResLayoutTwo.adapter = randomStopAdapterOf
                    randomStopAdapterOf.notifyDataSetChanged()
                }
            }   // 原因列表

            10003 -> toast("获取位置失败，${msg.data.getString("msg").nullToEmpty()}") // 获取附近位置失败

            // Opens the detail page using the id of the work order the service now holds, closes
            // this screen and empties both photo lists.
            1 -> {
                toast("您的反馈已收到，我们会尽快处理！")
                openPage("WorkOrderDetailActivity?workOrderId=${getWorkOrderService().workOrder._id.nullToEmpty()}")
                finish()
                getPhotoList().clear()
                getPhotoPaths().clear()
            } // 已上报

            2 -> {
                toast("反馈失败，${msg.data.getString("msg").nullToEmpty()}")
            } // 上报失败
        }
    }

    /**
     * type and summarize come from query parameters of the launching URI; tryOrNull leaves them at
     * -1 when a parameter is missing or not an integer.
     */
    override fun initData(bundle: Bundle?) {
        tryOrNull {
            type = intent.data!!.getQueryParameter("type")!!.toInt()
        }
        tryOrNull {
            summarize = intent.data!!.getQueryParameter("summarize")!!.toInt()
        }
        // initViews below calls setMode(0), so this value is replaced before it is read.
        mode = type
        initViews()
        // summarize 10 calls setMode(0), which stores mode 1; 11 calls setMode(1), which stores
        // mode 0. Any other value keeps the mode 1 set by initViews.
        when (summarize) {
            10 -> {
                (getContentView() as TitleBackBtnCenterTvView).setCenterText("上报违停")
                setMode(0)
            }
            11 -> {
                (getContentView() as TitleBackBtnCenterTvView).setCenterText("上报积压")
                setMode(1)
            }
        }
        // With ADJUST_PAN and isResizeOnInput false, the window is not resized for the keyboard;
        // listenKeyboardHeight does the scrolling itself.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    /**
     * 初始化页面UI
     */
    private fun initViews() {
        // The photo wall must exist before onActivityResult calls notifyDataSetChanged on
        // photoAdapter. setMode(0) also starts loading reasons, so summarize 10 loads them twice.
        initPhotoWall() // 初始化上传照片
        setMode(0)
        // The callback is registered under this activity's class name, and the location request
        // uses the same key; each outcome posts message 0 so the label updates.
        LocationHelper.addCallback(localClassName, getLocationHelper())
        LocationHelper.startLocationFor(localClassName)
        val mIvRefresh = findViewById<ImageView>(R.id.refresh_location_report)
        mIvRefresh.setOnClickListener { LocationHelper.startLocationFor(localClassName) }

        val btnSubmit = findViewById<TextView>(R.id.bike_report_tv_submit)
        btnSubmit.setDebouncedClickListener { checkAndSubmitForm() }

        val mLinScan = findViewById<LinearLayout>(R.id.bike_report_lin_scan)
        // Opens the scanner only after camera permission is granted; the stock id comes back in
        // onActivityResult under requestCodeC.
        mLinScan.setOnClickListener {
            // 权限处理
            PermissionUtil.requestPermissions(this, AppConstants.resultCodeC, arrayOf(Manifest.permission.CAMERA), true,
                    object : PermissionUtil.PermissionGrantedListener {
                        override fun onGranted() {
                            openPageForResult("WorkOrderScanActivity", AppConstants.requestCodeC)
                        }
                    })
        }

        val mContentEdt = findViewById<EditText>(R.id.bike_report_content_edt)
        mContentEdt.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Keeps description in step with the box and shows the remaining count over the limit;
            // with a limit of 200 and 15 characters typed, the label reads "185/200".
            override fun afterTextChanged(s: Editable?) {
                val desc = findViewById<EditText>(R.id.bike_report_content_edt)
                description = desc.text.toString()

                val mTvLength = findViewById<TextView>(R.id.bike_report_tv_length)
                mTvLength.text = (AppConfig.getMaxTextLength() - description.length).toString() + "/" + AppConfig.getMaxTextLength()

            }
        })
        val mContentEdt2 = findViewById<EditText>(R.id.bike_report_content_edt)
        mContentEdt2.setOnTouchListener(this)
    }

    /**
     * 初始化上传照片列表
     */
    private fun initPhotoWall() {
        // Four columns, matching the four-photo limit in onItemClick; taps on a slot come back to
        // onItemClick.
        photoAdapter = PhotoWallAdapter(this, getPhotoList(), 4)
        val photoReport = findViewById<RecyclerView>(R.id.help_center_photo_report)
        photoReport.layoutManager = GridLayoutManager(this, 4)
        val photoReport2 = findViewById<RecyclerView>(R.id.help_center_photo_report)
        photoReport2.adapter = photoAdapter
        photoAdapter!!.setListener(this)
    }

    /**
     * Created once and reused. A result with errorCode 0 stores the coordinates and address; any
     * other result, or a failure, clears the address so message 0 shows the retry text.
     */
    private fun getLocationHelper(): LocationCallback {
        if (locationHelper == null) {
            locationHelper = object : LocationCallback {
                override fun onLocationSuccess(locationInfo: AMapLocation?) {
                    if (locationInfo != null && locationInfo.errorCode == 0) {
                        location[1] = locationInfo.latitude
                        location[0] = locationInfo.longitude
                        address = locationInfo.address
                        sendEmptyMessage(0)
                    } else {
                        address = ""
                        sendEmptyMessage(0)
                    }
                }

                override fun onLocationFailed() {
                    address = ""
                    sendEmptyMessage(0)
                }
            }
        }
        return locationHelper!!
    }

    /**
     * 切换上报违停或堆积
     */
    private fun setMode(mode: Int) {
        when (mode) {
            /* 上报违停 */
            0 -> {
                loadRandomStops()
                this.mode = 1
                val mTvCap3 = findViewById<TextView>(R.id.bike_report_cap_3)
                mTvCap3.text = "请拍摄乱停放车辆照片（包括周围环境）"
                findViewById<LinearLayout>(R.id.bike_report_lin_6).setViewVisible(true)
                findViewById<LinearLayout>(R.id.bike_report_lin_5).setViewVisible(false)
                findViewById<LinearLayout>(R.id.bike_problem_lin_1).setViewVisible(true)
            }
            /* 上报堆积 */
            1 -> {
                this.mode = 0
                val mTvCap3 = findViewById<TextView>(R.id.bike_report_cap_3)
                mTvCap3.text = "请拍摄堆积车辆照片（包括周围环境）"
                findViewById<LinearLayout>(R.id.bike_report_lin_6).setViewVisible(false)
                findViewById<LinearLayout>(R.id.bike_report_lin_5).setViewVisible(true)
                findViewById<LinearLayout>(R.id.bike_problem_lin_1).setViewVisible(false)
            }
        }
    }

    /**
     * 原因列表适配器
     */
    private val reasonAdapterOf: ReasonAdapter
        get() {
            if (reasonAdapter == null) {
                reasonAdapter = ReasonAdapter()
            }
            return this!!.reasonAdapter!!
        }


    @SuppressLint("SetTextI18n")
    private inner class ReasonAdapter : BaseAdapter() {

        override fun getCount(): Int = reasonList.size

        override fun getView(b: Int, view: View?, viewGroup: ViewGroup?) = View.inflate(this@ReportActivity, R.layout.item_recharge_t_20r, null).apply {
            val reason = reasonList[b]
            findViewById<ShapeView>(R.id.recharge_tv_t).apply {
                text = reason
                setColor(if (selectedReason == null || selectedReason!! != b) Color.parseColor("#f2f2f2") else Color.parseColor("#fedc00"))
                setDebouncedClickListener {
                    selectedReason = b
                    randomStopType = b
                    reasonAdapterOf.notifyDataSetInvalidated()
                    if(b==5){
                        this@ReportActivity.findViewById<LinearLayout>(R.id.bike_report_lin_2).setViewVisible(true)
                    }else{
                        this@ReportActivity.findViewById<LinearLayout>(R.id.bike_report_lin_2).setViewVisible(false)
                    }
                }
            }
        }

        override fun getItem(position: Int) = reasonList[position]

        override fun getItemId(position: Int) = position.toLong()

    }

    /**
     * Created on first read, so the same instance is used as the adapter for the grid and for its
     * redraws.
     */
    private val randomStopAdapterOf: RandomStopAdapter
        get() {
            if (randomStopAdapter == null) {
                randomStopAdapter = RandomStopAdapter()
            }
            return this!!.randomStopAdapter!!
        }

    @SuppressLint("SetTextI18n")
    private inner class RandomStopAdapter : BaseAdapter() {
        override fun getCount() = (getWorkOrderService().damage.illegalParkingFeedback
                ?: DamageBean.IllegalParkingFeedback::class.java.newInstance()).randomStop.orEmptyList().size

        override fun getItem(position: Int) = (getWorkOrderService().damage.illegalParkingFeedback
                ?: DamageBean.IllegalParkingFeedback::class.java.newInstance()).randomStop.orEmptyList()[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(b: Int, view: View?, viewGroup: ViewGroup?) = View.inflate(this@ReportActivity, R.layout.item_recharge_t_20r, null).apply {
            val reason = (getWorkOrderService().damage.illegalParkingFeedback
                    ?: DamageBean.IllegalParkingFeedback::class.java.newInstance()).randomStop.orEmptyList()[b]
            findViewById<ShapeView>(R.id.recharge_tv_t).apply {
                text = Constants.IllegalParkingLocation.getENUMStr(reason.type)
                setColor(if (selectedReason == null || selectedReason!! != b) Color.parseColor("#f2f2f2") else Color.parseColor("#fedc00"))
                setDebouncedClickListener {
                    selectedReason = b
                    // The highlight uses the row position and the submitted randomStopType uses
                    // reason.type, while the extra-text row is shown when reason.type is 5.
                    randomStopType = reason.type
                    randomStopAdapterOf.notifyDataSetInvalidated()
                    if(reason.type == 5){
                        this@ReportActivity.findViewById<LinearLayout>(R.id.bike_report_lin_2).setViewVisible(true)
                    }else{
                        this@ReportActivity.findViewById<LinearLayout>(R.id.bike_report_lin_2).setViewVisible(false)
                    }
                }
            }
        }

    }

    /**
     * 检查并提交表单
     */
    private fun checkAndSubmitForm() {
        if (stockId.isEmpty() && mode == 1) {
            Toast.makeText(this@ReportActivity, "车辆编号不能为空", Toast.LENGTH_SHORT).show()
        } else if (randomStopType == null && mode == 1) {
            Toast.makeText(this, "请选择乱停乱放位置", Toast.LENGTH_SHORT).show()
        } else {
            submitReport(mode)
        }
    }

    // 上传信息
    private fun submitReport(b: Int) {
        showWaiting()
        // With no photos, 0 <= retryCount holds at once and the work order is created without
        // uploads.
        val canSubmitAll = getPhotoPaths().orEmptyList().size <= retryCount
        if (!canSubmitAll) {
            getPhotoUploader().uploadPhoto(object : SessionErrorHandler() {
                override fun onFinish() {
                    runOnUiThread {
                        retryCount++
                        submitReport(b)
                    }
                }

                override fun handleError(reason: String, code: Int) {
                    runOnUiThread {
                        retryCount++
                        submitReport(b)
                    }
                }
            }, getPhotoPaths()[retryCount])
        } else {
            // lngLat is sent as [longitude, latitude], following the order in the location array.
            val list2 = mutableListOf<Number>()
            list2.add(location[0])
            list2.add(location[1])
            val locationTemp = BodyCreateWorkOrderNew.Location().apply {
                city = UserSession.getCityName()
                address = this@ReportActivity.address
                lngLat = list2
            }
            // Success posts message 1 and failure posts message 2 with the reason, so onMessage
            // handles both on the handler's thread.
            getWorkOrderService().createWorkOrderNew(object : SessionErrorHandler() {
                override fun onFinish() {
                    sendEmptyMessage(1)
                }

                override fun handleError(reason: String, code: Int) {
                    sendMessage(2, reason)
                }
            }, BodyCreateWorkOrderNew().apply {
                type = this@ReportActivity.type
                summarize = this@ReportActivity.summarize
                stock = stockId
                photos = getPhotoUploader().photoUrls
                randomStopType = this@ReportActivity.randomStopType
                this@apply.location = locationTemp
                description = this@ReportActivity.description
            })
        }
    }

    /**
     * Created on first read, so message 10002 and ReasonAdapter work on the same list.
     */
    private val reasonList: MutableList<String>
        get() {
            if (reasons == null) {
                reasons = mutableListOf()
            }
            return this.reasons!!
        }

    private fun getPhotoPaths(): MutableList<String> {
        if (photoPaths == null) {
            photoPaths = mutableListOf()
        }
        return this.photoPaths!!
    }

    private fun getPhotoList(): MutableList<String> {
        if (photoList == null) {
            photoList = mutableListOf()
        }
        return this.photoList!!
    }

    /**
     * Opens the picker only while fewer than four photos are held; at four it shows a toast
     * instead.
     */
    override fun onItemClick(view: View?, position: Int) {
        if (getPhotoList().size < 4) {
            showPhotoDialog()
        } else {
            toast("最多可提供四张")
        }
    }

    private fun getPhotoUploader(): ImageUploader {
        if (photoUploader == null) {
            photoUploader = ImageUploader()
        }
        return this.photoUploader!!
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_report
    }

    /**
     * Turns off window resizing for input; keyboard avoidance is handled by listenKeyboardHeight.
     */
    override fun isResizeOnInput() = false

    /**
     * Created on first use and then reused, because the loaded damage data and the created
     * workOrder are read back from this same object.
     */
    private fun getWorkOrderService(): WorkOrderApi2 {
        if (workOrderService == null) {
            workOrderService = WorkOrderService()
        }
        return this.workOrderService!!
    }

    /**
     * Loads the work-order data that the reason lists are read from; the outcome is passed on as
     * message 10002 or 10003.
     */
    private fun loadRandomStops() {
        getWorkOrderService().loadWorkOrder(object : RequestCallback {
            override fun onFinish() {
                sendEmptyMessage(10002)
            }

            override fun onError(reason: String, code: Int) {
                sendMessage(10003, reason)
            }
        })
    }

    /**
     * getPhotoUploader creates an uploader if none exists yet, so closeFields always gets an
     * instance; the field is then dropped and the photo lists are emptied.
     */
    override fun onDestroy() {
        super.onDestroy()
        NetworkUtils.closeFields(getPhotoUploader())
        photoUploader = null
        getPhotoPaths().clear()
        getPhotoList().clear()
    }

    /**
     * Creates the photo directory first, because the compressed copy is written into photoPath
     * inside it. Gallery (A) and camera (B) results append the same photoPath to both photo lists,
     * which keeps them aligned. The photo wall is refreshed for every request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ensureDirectory(photoDir)
        when (requestCode) {
            // Works out the file path behind the picked content URI, then compresses it to
            // 1080×720 into this.photoPath; nothing is added if compression fails.
            AppConstants.requestCodeA -> if (resultCode != Activity.RESULT_CANCELED) {
                if (DeviceUtils.isSdCardMounted()) {
                    if (data != null) {
                        val uri = data.data
                        if (uri != null) {
                            val photoPath = BitmapCompressor.getRealPathFromUri(this, uri)
                            val success = BitmapCompressor.compress(File(photoPath), this.photoPath,
                                    1080, 720)
                            if (success) {
                                getPhotoList().add(Uri.fromFile(File(this.photoPath)).toString())
                                getPhotoPaths().add(this.photoPath)
                            }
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
            AppConstants.requestCodeB -> {
                // The camera writes straight to photoPath, and showPhotoDialog deletes any old
                // file there, so a missing file means no picture was taken. The photo is then
                // compressed in place.
                val tempFile = File(photoPath)
                if (tempFile.exists()) {
                    val uri = Uri.parse(photoPath)
                    val path = uri.path
                    val success = BitmapCompressor.compress(File(path), this.photoPath, 1080, 720)
                    if (success) {
                        getPhotoList().add(Uri.fromFile(File(this.photoPath)).toString())
                        getPhotoPaths().add(this.photoPath)
                    }
                } else {
                    toast("未选择图片，请重试！")
                }
            }
            AppConstants.requestCodeC -> {
                // Only resultCodeA counts as a scan; an empty stockId shows a retry toast, and the
                // number label shows only when stockNumber is present.
                if (resultCode == AppConstants.resultCodeA) {
                    if (data != null) {
                        val stockID = data.getStringExtra("stockId")
                        val stockNumber = data.getStringExtra("stockNumber")
                        if (stockID.isNullOrEmpty()) {
                            toast("请求失败，请重新扫码")
                        } else {
                            stockId = stockID
                            if (!stockNumber.isNullOrEmpty()) {
                                val portNumber = findViewById<TextView>(R.id.bike_port_tv_number)
                                portNumber.text = stockNumber
                                portNumber.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
        }
        photoAdapter!!.notifyDataSetChanged()
    }

    /**
     * Each opening gets a new timestamped file name, so every photo has its own file, and any
     * stale file at that path is removed first.
     */
    private fun showPhotoDialog() {
        photoDir = (Environment.getExternalStorageDirectory().toString() + File.separator
                + AppConfig.getCacheFileName())
        photoPath = (photoDir + File.separator + System.currentTimeMillis()
                + "bike_problem.jpg")
        val cache = File(photoPath)
        if (cache.exists()) {
            cache.delete()
        }
        AlertDialog.Builder(this).setItems(arrayOf("选择图片", "拍照"),
                DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        0 -> {
                            val intent = Intent("android.intent.action.PICK", null)
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                            startActivityForResult(intent, AppConstants.requestCodeA)
                        }
                        1 -> {
                            if (DeviceUtils.isSdCardMounted()) {
                                ensureDirectory(photoDir)
                                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                                if (Build.VERSION.SDK_INT >= 24) {
                                    val uri = FileProvider.getUriForFile(this, "$packageName.fileProvider", File(photoPath))
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                                } else {
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(photoPath)))
                                }
                                startActivityForResult(intent, AppConstants.requestCodeB)
                            } else {
                                toast("未找到存储卡，无法存储照片。")
                            }
                        }
                    }
                }).show()
    }

    /**
     * 目录不存在时创建
     */
    private fun ensureDirectory(photoDir: String) {
        val dir = File(photoDir)
        if (!dir.exists()) {
            dir.mkdir()
        }
    }

    /**
     * Forwards permission results to PermissionUtil, so the scan's granted listener can run after
     * the user allows the camera.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {

        PermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    /**
     * 获取软键盘高度
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (v) {
            is EditText -> {
                v.isFocusable = true
                v.isFocusableInTouchMode = true
                v.requestFocus()
                v.isCursorVisible = true
            }
        }
        listenKeyboardHeight()
        // Returning false lets the EditText still handle the touch itself, so the cursor and
        // keyboard work. A touch adds a layout listener only when none is registered.
        return false
    }

    /**
     * Starts and ends the analytics session along with the activity's resume and pause.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * 监听软键盘的显示和隐藏
     */
    private fun listenKeyboardHeight() {
        if (keyboardListening) {
            return
        }
        keyboardListening = true
        rootLayout!!.getViewTreeObserver().addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val softIntputHeight = KeyboardUtils.getKeyboardHeight(rootLayout!!)
                        DebugLog.logTagged("------------Keyboard mSoftInputHeight: "
                                + softInputHeight
                                + ", softIntputHeight: " + softIntputHeight, className)
                        if (softInputHeight == softIntputHeight) {
                            return
                        }
                        softInputHeight = softIntputHeight
                        val focus = currentFocus
                        val localLocation = IntArray(2)
                        focus!!.getLocationInWindow(localLocation) // 获取在当前窗口内的绝对坐标
                        val focusBottom = localLocation[1] + focus.height // focus底部的y坐标
                        // delta is the room below the focused field, counted in content scroll
                        // terms. Example: root height 1800, field bottom 1500, scrolledY 0,
                        // scrollY 0 gives delta 300. With an 800 keyboard, finalY is 500, so the
                        // scroll moves 500 and the field sits just above the keyboard.
                        val delta = rootLayout!!.height - focusBottom +
                                (findViewById<View>(R.id.osl_report) as ObserveScrollView).scrolledY -
                                findViewById<ObserveScrollView>(R.id.osl_report).scrollY // 焦点获得的y坐标差
                        val finalY = (findViewById<View>(R.id.osl_report) as ObserveScrollView).scrolledY + softInputHeight - delta // 最后小键盘弹起来时应该移动到的高度
                        val softInputStopView = findViewById<LinearLayout>(R.id.ll_report)
                                .findViewById<View>(R.id.v_report_soft_input_stop_view)
                        // The spacer takes the keyboard's height so the scroll view has enough
                        // content to scroll that far; it drops back to 0 when the keyboard closes.
                        val params = softInputStopView.layoutParams as LinearLayout.LayoutParams
                        if (softInputHeight > 0) {
                            params.height = softInputHeight
                            softInputStopView.layoutParams = params
                            if (finalY > 0) {
                                //输入框在键盘下时，滑到输入框刚好在键盘上
                                findViewById<LinearLayout>(R.id.ll_report).post(
                                        object : Runnable {
                                            override fun run() {

                                                findViewById<ObserveScrollView>(R.id.osl_report).smoothScrollTo(0, finalY) //改finalY的值即可控制滑多少
                                                findViewById<LinearLayout>(R.id.ll_report).removeCallbacks(this)
                                            }
                                        }
                                )
                            }
                        } else {
                            params.height = 0
                            softInputStopView.layoutParams = params
                        }
                        // The listener is removed after the first change in height, and the flag
                        // is cleared so the next touch registers a new one; on API 16 and below it
                        // stays registered and the flag stays true.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                            rootLayout!!.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                            keyboardListening = false
                        }
                    }
                }
        )
    }
}
