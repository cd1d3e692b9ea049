/*
 * Collects a user's problem report for a vehicle, an order, an account or a general suggestion,
 * and submits it as a work order. initData reads the orderId, stockNumber, stockId, type and
 * summarize query parameters from the launching intent's data URI. Order problems load the order
 * detail first, and every other type goes straight to showProblemType. Network callbacks post
 * numbered messages that onMessage turns into screen changes, and the four grid adapters share
 * selectedIndex, damagePartId and the visibility of the free-text row bike_problem_lin_2. Photos
 * from the album or camera are compressed into photoDir and tracked in photoUris and photoFiles,
 * and submitWorkOrder picks a service call by whether any photo exists.
 */
package com.zenbeto.mango.activity.help

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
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
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.pelmebex.log.DateUtils
import com.umeng.analytics.MobclickAgent
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.pelmebex.app.formatMileage
import com.pelmebex.app.formatYuan
import com.pelmebex.app.openWebPage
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
import com.zenbeto.mango.core.app.tryQuietly
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqActivity
import com.zenbeto.mango.core.component.glide.GlideRoundTransform
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.util.BitmapCompressor
import com.zenbeto.mango.core.util.DebugLog
import com.zenbeto.mango.core.util.DeviceUtils
import com.zenbeto.mango.core.util.KeyboardUtils
import com.zenbeto.mango.core.wegdit.scrollgridview.ScrollGridView
import com.zenbeto.mango.core.wegdit.scrollview.ObserveScrollView
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.OrderDetailApi
import com.zenbeto.mango.service.network.api.WorkOrderApi2
import com.zenbeto.mango.service.network.bean.DamageBean
import com.zenbeto.mango.service.network.bean.Lease
import com.zenbeto.mango.service.network.bean.Order
import com.zenbeto.mango.service.network.bean.OrderDetail
import com.zenbeto.mango.service.network.bean.PayInfo
import com.zenbeto.mango.service.network.bean.ResourcesDamageBean
import com.zenbeto.mango.service.network.bean.Route
import com.zenbeto.mango.service.network.body.BodyCreateWorkOrderNew
import com.zenbeto.mango.service.network.impl.OrderDetailLoader
import com.zenbeto.mango.service.network.impl.WorkOrderService
import com.zenbeto.mango.util.PermissionUtil
import com.zenbeto.mango.util.PhotoWallAdapter
import org.jetbrains.anko.startActivityForResult
import java.io.File

/**
 * 创建问题列表
 */
class WorkOrderCreateActivity : WqActivity(), View.OnTouchListener, PhotoWallAdapter.OnItemClickListener {
    /**
     * Each adapter below uses the same pattern: the nullable field caches the instance and the
     * non-null getter creates it on first read. Every later call to damageAdapter therefore
     * reaches the one adapter already bound to the grid, whose rows come from damages.
     */
    private var damageAdapterOrNull: DamageAdapter?=null
    private val damageAdapter: DamageAdapter
    get() = damageAdapterOrNull ?: DamageAdapter().also { damageAdapterOrNull = it }
    private var resourceAdapterOrNull: ResourceAdapter?=null
    private val resourceAdapter: ResourceAdapter
    get() = resourceAdapterOrNull ?: ResourceAdapter().also { resourceAdapterOrNull = it }
    private var journeyAdapterOrNull: JourneyAdapter?=null
    private val journeyAdapter: JourneyAdapter
    get() = journeyAdapterOrNull ?: JourneyAdapter().also { journeyAdapterOrNull = it }
    private var reasonAdapterOrNull: ReasonAdapter?=null
    private val reasonAdapter: ReasonAdapter
    get() = reasonAdapterOrNull ?: ReasonAdapter().also { reasonAdapterOrNull = it }
    /**
     * reasonTexts and reasonTypes are parallel lists filled by initReasons, so index i of one
     * belongs with index i of the other; "其他" at index 3 pairs with type 4.
     */
    val reasonTexts = arrayListOf<String>()
    val reasonTypes = arrayListOf<Int>()


    /**
     * Makes a touched EditText focusable with a visible cursor, then arms the keyboard listener.
     * It returns false so the touch is not consumed and the field still handles it itself, for
     * example to place the cursor.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if(v is EditText){
            v.isFocusable = true
            v.isFocusableInTouchMode = true
            v.requestFocus()
            v.isCursorVisible=true
        }

        listenKeyboard()
        return false
    }
    /**
     * Last keyboard height that listenKeyboard acted on; 0 means no keyboard was measured or it is
     * hidden. keyboardListener is kept only so the next listenKeyboard call can detach it.
     */
    private var softInputHeight = 0
    private var keyboardListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var waitingResult = false

    /**
     * Same caching pattern as the adapters. Messages 0 and 10 read workOrder and damage from this
     * instance, so they must see the same object that made the request. onDestroy nulls the
     * holder, and any read after that builds a fresh WorkOrderService.
     */
    private var orderServiceOrNull : WorkOrderApi2? = null
    private val orderService : WorkOrderApi2
    get() = orderServiceOrNull ?: WorkOrderService().also { orderServiceOrNull = it }
        /**
         * Created once on first use; message 2 reads orderDetail from this same instance after
         * loadOrderDetail finishes.
         */
        private val orderDetailService : OrderDetailApi by lazy {
            OrderDetailLoader()
        }


    /**
     * Stays null until initPhotoRecycler runs, and is replaced with a new adapter on every call to
     * it.
     */
    private var photoAdapter: PhotoWallAdapter? = null
    /**
     * photoUris holds file URIs shown in the photo wall, and photoFiles holds the matching plain
     * paths uploaded by createWorkOrder. onActivityResult appends to both together, so index i
     * names the same photo in each, and message 0 clears both.
     */
    private val photoUris: MutableList<String> by lazy {
        ArrayList<String>()
    }
    private val photoFiles : MutableList<String> by lazy {
        ArrayList<String>()
    }
    /**
     * Local eight-part damage list built by initDamageParts. Each call appends eight more entries,
     * and only onDestroy clears the list.
     */
    private val resourceDamages : MutableList<ResourcesDamageBean> by lazy {
        ArrayList<ResourcesDamageBean>()
    }

    /**
     * Position of the selected cell, shared by all four adapters; null means nothing is selected
     * yet. Since there is one index, a click in any grid sets the highlighted position for every
     * grid that reads it.
     */
    private var selectedIndex : Int ?= null
    /**
     * 0 means the affects-ride question is unanswered, 1 means yes and 2 means no, as set by the
     * two checkbox rows. Submit insists on a non-zero value when workOrderType is 8, and the body
     * path sends affectRide==1 as isAffectRide.
     */
    private var affectRide=0
    /**
     * 9 marks "no part picked": submit refuses subType 6 while it is still 9. The damage adapters
     * overwrite it with the clicked grid position, so the local grid yields 0 to 7.
     */
    private var damagePartId=9

    /**
     * Server-supplied lists behind DamageAdapter and JourneyAdapter, appended in message 10.
     */
    private var damages = arrayListOf<DamageBean.Damage>()
    private var journeyFeedbacks = arrayListOf<DamageBean.JourneyFeedback>()

    /**
     * Default type, replaced by the "type" query parameter in initData. When parsing throws, the
     * assignment never happens and this default stays.
     */
    private var workOrderType = Constants.OP_WORK_ORDER_TYPE_MAP.车辆问题
    /**
     计费不准——>0
     无法停车——>1
     无法启动——>2
     中途断电——>3
     车速慢——>4
     站架打不开——>5
     车辆损坏——>6
     余额问题——>8
     押金问题——>9
     */
    private var subType = -1
    /**
     * All empty until initData or a scan or selection result fills them. An empty stockId blocks
     * submit for every type other than suggestions and account problems.
     */
    private var orderId = ""
    private var stockId = ""
    private var stockNo = ""
    private var description = ""
    /**
     * photoDir is fixed in initData. photoPath is regenerated each time the chooser opens, and it
     * is both the camera's output file and the compression target.
     */
    private var photoDir = ""
    private var photoPath = ""
    private val logTag = javaClass.simpleName

    /**
     * Supplies the title bar that showProblemType later reaches through getContentView() to set
     * the title and the right-hand button.
     */
    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvRightTvView(this)
    }

    override fun createHandler(): ActivityHandler<WorkOrderCreateActivity> {
        return ActivityHandler(this)
    }



    override fun getLayoutId(): Int {
        return R.layout.activity_create_workorder
    }

    /**
     * Message codes: 0 means submit succeeded and 1 means it failed, with the reason under the
     * "msg" key of the data bundle. 2 means the order detail loaded and 3 means that load failed.
     * 10 means feedback options loaded and 11 means that load failed.
     */
    override fun onMessage(msg: Message) {
            when (msg.what) {
                0 -> {
                    toast(this, "您的反馈已收到，我们会尽快处理！")
                    // The new work order's id comes from orderService.workOrder, which the
                    // successful create call left on the service. An id of null becomes an empty
                    // string.
                    openPage(this, "WorkOrderDetailActivity?workOrderId=" +
                            nullToEmpty(orderService.workOrder._id))
                    // finish() only schedules the activity to close, so the clears below still run
                    // and drop the photo lists.
                    finish()
                    photoUris.clear()
                    photoFiles.clear()
                }
                1 -> {
                    toast(this, "反馈失败，" + nullToEmpty(msg.data.getString("msg")))
                }
                2 -> {
                    // The page is revealed first, then filled with order info. The type layout is
                    // applied only once the detail exists, so order problems do no layout work
                    // before this message.
                    showPage()
                    showOrderInfo(orderDetailService.orderDetail)
                    showProblemType(workOrderType)
                }
                3 -> {
                    showError()
                    // The retry handler shows the loader and repeats the request, which ends in
                    // message 2 or 3 again.
                    setErrorClickListener(View.OnClickListener {
                        showLoading()
                        loadOrderDetail()
                    })

                }
                10->{
                    // The server's damage grid replaces the local one only for vehicle problems
                    // when stockFeedback is non-empty. Otherwise showLocalDamageGrid keeps the
                    // local grid that initDamageParts already filled. damages is never cleared, so
                    // each message 10 appends the server list again.
                    if(orEmptyList(orderService.damage.stockFeedback).isNotEmpty()&&
                            workOrderType== Constants.OP_WORK_ORDER_TYPE_MAP.车辆损坏){
                        setViewVisible(findViewById<ScrollGridView>(R.id.worker_order_flex_damage_layout),true)
                        setViewVisible(findViewById<ScrollGridView>(R.id.worker_order_flex_re_layout),false)
                        damages.addAll(orEmptyList(orderService.damage.stockFeedback))
                        findViewById<ScrollGridView>(R.id.worker_order_flex_damage_layout).adapter = damageAdapter
                        damageAdapter.notifyDataSetChanged()
                    }else{
                        showLocalDamageGrid()
                    }
                    // The same choice is made for trip feedback: the server list is shown when it
                    // is non-empty for order problems, and showLocalQuestionGrid restores the local
                    // reason grid otherwise.
                    if(orEmptyList(orderService.damage.journeyFeedback).isNotEmpty()&&
                            workOrderType== Constants.OP_WORK_ORDER_TYPE_MAP.订单问题){

                        journeyFeedbacks.addAll(orEmptyList(orderService.damage.journeyFeedback))
                        setViewVisible(findViewById<ScrollGridView>(R.id.report_flex_question_res_layout),false)
                        setViewVisible(findViewById<ScrollGridView>(R.id.report_flex_question_layout),true)
                        findViewById<ScrollGridView>(R.id.report_flex_question_layout).adapter = journeyAdapter
                        journeyAdapter.notifyDataSetChanged()
                    }else{
                        showLocalQuestionGrid()
                    }
                }
                // When options fail to load, the local grid of the current type is shown. Other
                // types need no grid and change nothing.
                11->{
                    if(workOrderType== Constants.OP_WORK_ORDER_TYPE_MAP.车辆损坏){
                        showLocalDamageGrid()
                    }else if(workOrderType== Constants.OP_WORK_ORDER_TYPE_MAP.订单问题){
                        showLocalQuestionGrid()
                    }
                }



                else -> Unit
            }
    }

    /**
     * Builds the photo folder path under external storage, using the cache name from AppConfig.
     */
    override fun initData(state: Bundle?) {
        photoDir = Environment.getExternalStorageDirectory().toString() + File.separator + AppConfig.instance.getCacheFileName()
        val file = File(photoPath)
        if (file.exists()) file.delete()

        // Each query parameter is read in its own block, so a failure reading one, such as a
        // missing data URI, stays in that block and the field keeps its empty default.
        tryQuietly {
            orderId = intent.data.getQueryParameter("orderId")
        }
        tryQuietly { stockNo = intent.data.getQueryParameter("stockNumber")  }
        tryQuietly { stockId = intent.data.getQueryParameter("stockId")   }

        // Integer.parseInt throws on a null or non-numeric value, which skips the assignment, so
        // workOrderType and subType (-1) keep their defaults.
        tryOrNull {  workOrderType = Integer.parseInt(intent.data.getQueryParameter("type")) }

        tryOrNull {  subType = Integer.parseInt(intent.data.getQueryParameter("summarize")) }
        // The vehicle number row is shown only when the caller passed a stockNumber.
        if (stockNo.isNotEmpty()) {
            findViewById<TextView>(R.id.bike_problem_tv_number).visibility = View.VISIBLE
            findViewById<TextView>(R.id.bike_problem_tv_number).text = stockNo
        } else {
            findViewById<TextView>(R.id.bike_problem_tv_number).visibility = View.GONE
        }
        // The scan row is disabled when the page arrived with an orderId or a stockId. For
        // example, orderId "abc" with an empty stockId gives !(true||false), which is false.
        findViewById<LinearLayout>(R.id.bike_problem_lin_scan).setEnabled(!(orderId.isNotEmpty()||stockId.isNotEmpty()))

        // Listeners are attached before any type layout, so submit and the photo button work
        // whichever branch follows.
        initListeners()

        // Order problems first show a loader and wait for the detail, and showProblemType then
        // runs from message 2. Every other type lays out at once.
        if (workOrderType == Constants.OP_WORK_ORDER_TYPE_MAP.订单问题) {
            showLoading()
            loadOrderDetail()
        } else {
            showProblemType(workOrderType)
        }
    }

    /**
     * 车辆损坏
     */
    private fun initDamageParts(){
        // Three index-aligned lists describe the eight parts, and the loop runs over
        // afterDamageIcons.indices, so all three must keep the same length. Each bean's before
        // field takes the after_damage_* drawable and its after field takes the damage_* drawable.
        // ResourceAdapter shows after when a cell is unselected and before when it is selected.
        val afterDamageIcons = ArrayList<Int>()
        afterDamageIcons.add(R.drawable.after_damage_cheba_iv)
        afterDamageIcons.add(R.drawable.after_damage_shache_iv)
        afterDamageIcons.add(R.drawable.after_damage_chekuang_iv)
        afterDamageIcons.add(R.drawable.after_damage_zuodian_iv)
        afterDamageIcons.add(R.drawable.after_damage_ma_iv)
        afterDamageIcons.add(R.drawable.after_damage_jiaodeng_iv)
        afterDamageIcons.add(R.drawable.after_damage_liantiao_iv)
        afterDamageIcons.add(R.drawable.after_damage_other_iv)
        val damageIcons = ArrayList<Int>()
        damageIcons.add(R.drawable.damage_cheba_iv)
        damageIcons.add(R.drawable.damage_shache_iv)
        damageIcons.add(R.drawable.damage_chekuang_iv)
        damageIcons.add(R.drawable.damage_zuodian_iv)
        damageIcons.add(R.drawable.damage_ma_iv)
        damageIcons.add(R.drawable.damage_jiaodeng_iv)
        damageIcons.add(R.drawable.damage_liantiao_iv)
        damageIcons.add(R.drawable.damage_other_iv)


        val damageNames = ArrayList<String>()
        damageNames.add("车把")
        damageNames.add("刹车")
        damageNames.add("车框")
        damageNames.add("坐垫")
        damageNames.add("二维码")
        damageNames.add("脚蹬")
        damageNames.add("链条")
        damageNames.add( "其他")
        for (i in afterDamageIcons.indices) {
            resourceDamages.add(ResourcesDamageBean().apply{
                name = damageNames[i]
                after = damageIcons[i]
                before = afterDamageIcons[i]
            })
        }
        // The local grid gets its adapter here, but whether it is visible is decided later by
        // message 10 or 11.
        if(resourceDamages.isNotEmpty()){
            findViewById<ScrollGridView>(R.id.worker_order_flex_re_layout).adapter=resourceAdapter
            resourceAdapter.notifyDataSetChanged()
        }

    }
    /**
     * 订单问题
     */
    private fun initReasons(){
        // In ReasonAdapter the free-text row opens for position 3, which is the "其他" entry, paired
        // here with type 4.
        reasonTexts.add("未享受优惠")
        reasonTexts.add("结束后多计费")
        reasonTexts.add("调度费问题")
        reasonTexts.add("其他")

        reasonTypes.add(0)
        reasonTypes.add(2)
        reasonTypes.add(3)
        reasonTypes.add(4)

        findViewById<ScrollGridView>(R.id.report_flex_question_res_layout).adapter=reasonAdapter
        reasonAdapter.notifyDataSetChanged()

    }



    /**
     * Walks the keys and returns the first one whose value equals v, as its toString form, or null
     * when none matches. The lookup uses that string form as the key. HashMap order is not fixed,
     * so with duplicate values the key returned can differ.
     */
    fun findKeyByValue(map: HashMap<Any, Any>, v: String): Any? {
            for (key in map.keys) {
                val name = key.toString()
                if (map[name] == v)
                    return name
            }

        return null
    }
    /**
     * A null order is replaced by a reflectively built empty Order so the id check can still run;
     * this needs a no-argument constructor. An empty _id hides the whole order block. The lease,
     * route and payInfo fallbacks below work the same way, so missing parts show formatted
     * defaults instead of failing.
     */
    private fun showOrderInfo(detail: OrderDetail) {
        val order = detail.order ?: Order::class.java.newInstance()

        if (order._id.isEmpty()) {
            // Visibility is written only when it differs from the current value, so repeated calls
            // cause no extra layout change.
            if (findViewById<LinearLayout>(R.id.order_problem_lin_order).visibility != View.GONE)
                findViewById<LinearLayout>(R.id.order_problem_lin_order).visibility = View.GONE
        } else {
            if (findViewById<LinearLayout>(R.id.order_problem_lin_order).visibility != View.VISIBLE)
                findViewById<LinearLayout>(R.id.order_problem_lin_order).visibility = View.VISIBLE

            findViewById<TextView>(R.id.order_problem_tv_number).text =
                    nullToEmpty(order.stockNo)

            findViewById<TextView>(R.id.order_problem_tv_time_start).text =
                    DateUtils.formatDate(nullToEmpty((order.lease ?: Lease::class.java.newInstance()).startTime))

            // The distance is formatted by formatMileage and given the "公里" unit, and the cost is
            // formatted by formatYuan and given "元".
            findViewById<TextView>(R.id.order_problem_tv_distance).text =
                    formatMileage((order.route?: Route::class.java.newInstance()).distance.toString()) + " " + "公里"

            findViewById<TextView>(R.id.order_problem_tv_time_end).text =
                    DateUtils.formatDate(nullToEmpty((order.lease ?: Lease::class.java.newInstance()).endTime))

            findViewById<TextView>(R.id.order_problem_tv_cost).text =
                    formatYuan((order.payInfo?: PayInfo::class.java.newInstance()).totalAmount.toString()) + " " + "元"

            findViewById<TextView>(R.id.order_problem_tv_time_start_3).text =
                    DateUtils.formatDate(nullToEmpty((order.lease ?: Lease::class.java.newInstance()).startTime))

            findViewById<TextView>(R.id.order_problem_tv_cost_3).text =
                    formatYuan((order.payInfo?: PayInfo::class.java.newInstance()).totalAmount.toString()) + " " + "元"

            // A state above 0 counts as finished and shows rows 1 and 2, while 0 or below shows
            // row 3. The start time and cost are written to both sets of fields, so whichever rows
            // are visible already hold data.
            if (order.state > 0) {
                findViewById<TextView>(R.id.order_problem_tv_state).text = "已完成"
                findViewById<LinearLayout>(R.id.order_problem_lin_1).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.order_problem_lin_2).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.order_problem_lin_3).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.order_problem_tv_state).text = "进行中"
                findViewById<LinearLayout>(R.id.order_problem_lin_1).visibility = View.GONE
                findViewById<LinearLayout>(R.id.order_problem_lin_2).visibility = View.GONE
                findViewById<LinearLayout>(R.id.order_problem_lin_3).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Sets the title from subType and toggles the layout rows for the given type. Every branch
     * ends by calling initPhotoRecycler. A subType not listed in a branch leaves the title as it
     * was, and an unknown type only gets the photo grid.
     */
    private fun showProblemType(type: Int) {
        if (type == Constants.OP_WORK_ORDER_TYPE_MAP.订单问题) { // 订单问题
            findViewById<LinearLayout>(R.id.order_problem_lin_order).visibility = View.VISIBLE

            // Sub-types 0 to 4 are the order-problem titles; the right-hand title button is hidden
            // for each of them.
            if (subType == 0) {
                (getContentView() as TitleBackBtnCenterTvRightTvView).setCenterText("计费不准").setRightVisibility(View.GONE)
            } else if (subType == 1) {
                (getContentView() as TitleBackBtnCenterTvRightTvView).setCenterText("无法停车").setRightVisibility(View.GONE)
            } else if (subType == 2) {
                (getContentView() as TitleBackBtnCenterTvRightTvView).setCenterText("无法启动").setRightVisibility(View.GONE)
            } else if (subType == 3) {
                (getContentView() as TitleBackBtnCenterTvRightTvView).setCenterText("中途断电").setRightVisibility(View.GONE)
            } else if (subType == 4) {
                (getContentView() as TitleBackBtnCenterTvRightTvView).setCenterText("车速慢").setRightVisibility(View.GONE)
            }

            findViewById<LinearLayout>(R.id.bike_problem_lin_1).visibility = View.GONE
            findViewById<TextView>(R.id.bike_problem_cap_2).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.bike_problem_lin_3).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.bike_problem_lin_5).visibility = View.GONE
            findViewById<LinearLayout>(R.id.bike_problem_lin_7).visibility = View.GONE
            findViewById<TextView>(R.id.bike_problem_cap_0).visibility = View.GONE
            findViewById<TextView>(R.id.bike_problem_cap_2).text = "请描述您遇到的问题"
            findViewById<EditText>(R.id.bike_problem_content_edt).hint="详细描述"
            initPhotoRecycler()
        }
        else if (type == Constants.OP_WORK_ORDER_TYPE_MAP.车辆损坏) { // 车辆损坏
            findViewById<LinearLayout>(R.id.order_problem_lin_order).visibility = View.GONE
            // The local part grid is built before the options request starts, so it already has
            // data if message 11, or the fallback in message 10, shows it.
            initDamageParts()
            loadFeedbackOptions()



            findViewById<LinearLayout>(R.id.bike_problem_lin_2).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.bike_problem_lin_1).visibility = View.VISIBLE
            findViewById<TextView>(R.id.bike_problem_cap_2).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.bike_problem_lin_3).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.bike_problem_lin_5).visibility = View.VISIBLE

            findViewById<TextView>(R.id.bike_problem_cap_0).visibility = View.GONE
            findViewById<TextView>(R.id.tv_no_remember_stock).visibility = View.VISIBLE
            // Assigning flags replaces every paint flag, anti-aliasing included, so the next line
            // turns anti-aliasing back on.
            findViewById<TextView>(R.id.tv_no_remember_stock).paint.flags= Paint.UNDERLINE_TEXT_FLAG
            findViewById<TextView>(R.id.tv_no_remember_stock).paint.isAntiAlias=true
            (findViewById<TextView>(R.id.bike_problem_cap_1)).text = "哪辆车有问题"
            (findViewById<TextView>(R.id.bike_problem_cap_2)).text = "请描述您遇到的问题"
            initPhotoRecycler()
            // Only sub-types 5 and 6 get extra setup. Each opens OrderSelectListActivity with its
            // own request code, G or I, so onActivityResult can tell which page asked.
            when (subType){
                5 -> {
                    findViewById<LinearLayout>(R.id.bike_problem_lin_7).visibility = View.GONE
                    (getContentView() as TitleBackBtnCenterTvRightTvView).setCenterText("站架打不开")
                    findViewById<TextView>(R.id.tv_no_remember_stock).setDebouncedClickListener {
                        startActivityForResult<OrderSelectListActivity>(AppConstants.requestCodeG, "from" to "work", "data" to this@WorkOrderCreateActivity.subType)
                    }
                    setViewVisible(findViewById<LinearLayout>(R.id.ll_vv_rack), true)
                    // Starting on prepared and again on completion loops the rack video until
                    // onPause stops playback.
                    findViewById<VideoView>(R.id.vv_rack).setOnPreparedListener{
                        findViewById<VideoView>(R.id.vv_rack).start()
                    }
                    findViewById<VideoView>(R.id.vv_rack).setOnCompletionListener{
                        findViewById<VideoView>(R.id.vv_rack).start()
                    }
                    tryQuietly{
                        // The clip is addressed as an android.resource URI built from the package
                        // name, and setup runs in its own block so an error there stays inside it.
                        val uri: Uri = Uri.parse("android.resource://" + packageName + "/raw/2131558400")
                        findViewById<VideoView>(R.id.vv_rack).setVideoURI(uri)
                    }
                }
                6-> {
                    // Sub-type 6 shows row 7 and adds a "如何报告" title button that opens the
                    // reporting web page.
                    findViewById<LinearLayout>(R.id.bike_problem_lin_7).visibility = View.VISIBLE
                    (getContentView() as TitleBackBtnCenterTvRightTvView).setCenterText("车辆损坏")
                            .setRightText("如何报告")
                            .setRightVisibility(View.VISIBLE)
                            .setRightClickListener(View.OnClickListener {
                                openWebPage(this, "客户服务", AppConstants.reportVehicleProblemUrl)
                            })
                    findViewById<TextView>(R.id.tv_no_remember_stock).setDebouncedClickListener {

                        startActivityForResult<OrderSelectListActivity>(AppConstants.requestCodeI, "from" to "work", "data" to this@WorkOrderCreateActivity.subType)
                    }
                }
            }
        }
        else if (type == Constants.OP_WORK_ORDER_TYPE_MAP.账户问题) { // 账户问题
            // Sub-types 8 and 9 are the account titles; any other value leaves the title as it
            // was.
            if (subType == 8) {
                (getContentView() as TitleBackBtnCenterTvRightTvView).setCenterText("余额问题").setRightVisibility(View.GONE)
            } else if (subType == 9) {
                (getContentView() as TitleBackBtnCenterTvRightTvView).setCenterText("押金问题").setRightVisibility(View.GONE)
            }



            findViewById<LinearLayout>(R.id.order_problem_lin_order).visibility = View.GONE
            findViewById<LinearLayout>(R.id.bike_problem_lin_1).visibility = View.GONE
            findViewById<TextView>(R.id.bike_problem_cap_2).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.bike_problem_lin_3).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.bike_problem_lin_5).visibility = View.GONE
            findViewById<LinearLayout>(R.id.bike_problem_lin_7).visibility = View.GONE
            findViewById<TextView>(R.id.bike_problem_cap_0).visibility = View.GONE
            findViewById<TextView>(R.id.bike_problem_cap_2).text = "请描述您遇到的问题"
            findViewById<EditText>(R.id.bike_problem_content_edt).hint = "意见和建议"
            initPhotoRecycler()
        }
        else if (type == Constants.OP_WORK_ORDER_TYPE_MAP.意见与建议) { // 意见与建议
            (getContentView() as TitleBackBtnCenterTvRightTvView).setCenterText("意见和建议").setRightVisibility(View.GONE)

            findViewById<LinearLayout>(R.id.order_problem_lin_order).visibility = View.GONE
            findViewById<LinearLayout>(R.id.bike_problem_lin_1).visibility = View.GONE
            findViewById<TextView>(R.id.bike_problem_cap_2).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.bike_problem_lin_3).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.bike_problem_lin_5).visibility = View.GONE
            findViewById<LinearLayout>(R.id.bike_problem_lin_7).visibility = View.GONE
            findViewById<TextView>(R.id.bike_problem_cap_0).visibility = View.GONE
            findViewById<TextView>(R.id.bike_problem_cap_2).text = "请写下您宝贵的意见和建议"
            findViewById<EditText>(R.id.bike_problem_content_edt).hint = "意见和建议"
            initPhotoRecycler()
        }
        else {
            initPhotoRecycler()
        }

    }

    /**
     * Shows the local eight-part grid and hides the server grid bound in message 10.
     */
    private fun showLocalDamageGrid() {
        setViewVisible(findViewById<ScrollGridView>(R.id.worker_order_flex_damage_layout),false)
        setViewVisible(findViewById<ScrollGridView>(R.id.worker_order_flex_re_layout),true)
    }
    /**
     * Shows the local reason grid and hides the server trip-feedback grid.
     */
    private fun showLocalQuestionGrid() {
        setViewVisible(findViewById<ScrollGridView>(R.id.report_flex_question_layout),false)
        setViewVisible(findViewById<ScrollGridView>(R.id.report_flex_question_res_layout),true)
    }

    /**
     * Each call creates a new adapter over the same photoUris list, so photos already picked stay
     * visible. showProblemType calls this for every type, so photoAdapter is set before
     * onActivityResult dereferences it with !!.
     */
    private fun initPhotoRecycler() {
        photoAdapter = PhotoWallAdapter(this, photoUris, 4)

        // The photo wall lays out four cells per row.
        val layoutManager = GridLayoutManager(this, 4)

        findViewById<RecyclerView>(R.id.help_center_photo_recy).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.help_center_photo_recy).adapter = photoAdapter

        photoAdapter!!.setListener(this)
    }

    /**
     * Opens the chooser while fewer than three photos are held, and at three shows the limit
     * toast. Unlike the bike_problem_img button, this path opens the chooser without asking for
     * camera permission first.
     */
    override fun onItemClick(view: View?, position: Int) {
        if (photoUris.size < 3) {
            showPhotoChooser()
        } else {
            toast(this, "最多可提供3张")
        }
    }
    /**
     * Passes the result to PermissionUtil first so it can run any pending grant listener, then to
     * the framework.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        PermissionUtil.instance.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    /**
     * Backs the local order-problem grid with reasonTexts. Each getView inflates a fresh cell and
     * ignores convertView.
     */
    private inner class ReasonAdapter :BaseAdapter(){

        override fun getItem(position: Int): Any {
            return reasonTexts[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return reasonTexts.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view=LayoutInflater.from(this@WorkOrderCreateActivity).inflate(R.layout.item_recharge_t_20r, null)
            var text=view .findViewById<ShapeView>(R.id.recharge_tv_t)
            text.text = reasonTexts[position]

            // The selected position gets the highlight colour and every other cell gets the grey
            // colour.
            text.setColor(if(selectedIndex == null ||selectedIndex != position) Color.parseColor("#f2f2f2") else Color.parseColor("#fedc00"))
            text.setDebouncedClickListener {
                selectedIndex=position
                // Invalidating makes the grid rebuild every cell, so the previous selection loses
                // its highlight.
                reasonAdapter.notifyDataSetInvalidated()
                if(position==3){
                    setViewVisible(findViewById<LinearLayout>(R.id.bike_problem_lin_2),true)
                }else{
                    setViewVisible(findViewById<LinearLayout>(R.id.bike_problem_lin_2),false)

                }
            }
            return view
        }

    }
    /**
     * Backs the server trip-feedback grid. Labels come from getENUMStr over IssueType, and the
     * free-text row depends on the item's type being 4, not on its position.
     */
    private inner class JourneyAdapter :BaseAdapter(){
        override fun getItem(position: Int): Any {
            return journeyFeedbacks[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return journeyFeedbacks.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view=LayoutInflater.from(this@WorkOrderCreateActivity).inflate(R.layout.item_recharge_t_20r, null)
            var text=view .findViewById<ShapeView>(R.id.recharge_tv_t)
            text.text = getENUMStr(Constants.IssueType,journeyFeedbacks[position].type)

            text.setColor(if(selectedIndex == null ||selectedIndex != position) Color.parseColor("#f2f2f2") else Color.parseColor("#fedc00"))
            text.setDebouncedClickListener {
                selectedIndex=position
                journeyAdapter.notifyDataSetInvalidated()
                if(journeyFeedbacks[position].type==4){
                    setViewVisible(findViewById<LinearLayout>(R.id.bike_problem_lin_2),true)
                }else{
                    setViewVisible(findViewById<LinearLayout>(R.id.bike_problem_lin_2),false)

                }
            }
            return view
        }

    }
    /**
     * Backs the server damage grid and loads its icons from URLs. A selected cell uses clickedIcon
     * and orange text, while other cells use normalIcon and grey text.
     */
    private inner class DamageAdapter :BaseAdapter(){
        override fun getItem(position: Int): Any {
            return damages[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return damages.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view=LayoutInflater.from(this@WorkOrderCreateActivity).inflate(R.layout.item_recharge_d, null)
            var text=view .findViewById<ShapeView>(R.id.recharge_tv_tv)
            var mLinear=view .findViewById<RelativeLayout>(R.id.recharge_tv_lin)
            var mIcon=view .findViewById<ImageView>(R.id.recharge_tv_t)
            val damage=damages[position]
            text.setText(getENUMStr(Constants.BikePart,damage.type))
            val icon=if(selectedIndex ==null || selectedIndex != position )damage.normalIcon else damage.clickedIcon
            loadImageUrl(icon,mIcon)
            text.setTextColor(if(selectedIndex == null ||selectedIndex != position) Color.parseColor("#666666") else Color.parseColor("#fd4d00"))
            mLinear.setDebouncedClickListener {
                selectedIndex=position
                // damagePartId stores the grid position, not damage.type: clicking a type-7 entry
                // at position 2 stores 2.
                damagePartId=position
                damageAdapter.notifyDataSetInvalidated()
                if(damage.type==7){
                    setViewVisible(findViewById<LinearLayout>(R.id.bike_problem_lin_2),true)
                }else{
                    setViewVisible(findViewById<LinearLayout>(R.id.bike_problem_lin_2),false)

                }
            }
            return view
        }

    }
    /**
     * Backs the local part grid with resourceDamages. The !! reads require both icons to be set,
     * as initDamageParts always does.
     */
    private inner class ResourceAdapter : BaseAdapter(){
        override fun getItem(position: Int): Any {
            return resourceDamages[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return resourceDamages.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view=LayoutInflater.from(this@WorkOrderCreateActivity).inflate(R.layout.item_recharge_d, null)
            var text=view .findViewById<ShapeView>(R.id.recharge_tv_tv)
            var mLinear=view .findViewById<RelativeLayout>(R.id.recharge_tv_lin)
            var mIcon=view .findViewById<ImageView>(R.id.recharge_tv_t)
            val damage=resourceDamages[position]
            text.text = damage.name
            loadImageRes(if(selectedIndex ==null || selectedIndex != position )damage.after!! else damage.before!!,mIcon)
            text.setTextColor(if(selectedIndex == null ||selectedIndex != position) Color.parseColor("#666666") else Color.parseColor("#fd4d00"))
            mLinear.setDebouncedClickListener {
                selectedIndex=position
                damagePartId=position
                resourceAdapter.notifyDataSetInvalidated()
                // Position 7 is "其他" in initDamageParts, so only that cell opens the free-text
                // row.
                if(position==7){
                    setViewVisible(findViewById<LinearLayout>(R.id.bike_problem_lin_2),true)
                }else{
                    setViewVisible(findViewById<LinearLayout>(R.id.bike_problem_lin_2),false)

                }
            }
            return view
        }

    }

    /**
     * Asks for camera permission, passing resultCodeC as the permission request code. Once it is
     * granted, the scan page opens under requestCodeC, whose result sets stockId in
     * onActivityResult.
     */
    private fun initListeners() {
        findViewById<LinearLayout>(R.id.bike_problem_lin_scan).setOnClickListener {
            PermissionUtil.instance.requestPermissions(this, AppConstants.resultCodeC,
                    arrayOf(Manifest.permission.CAMERA), true, object : PermissionUtil.PermissionGrantedListener {
                override fun onGranted() {
                    openPageForResult("WorkOrderScanActivity", AppConstants.requestCodeC)
                }
            })
        }
        // The description is trimmed only here, at submit. Suggestions and account problems need
        // just some text. Every other type, order problems included, needs a stockId, and type 8
        // also needs an answered affects-ride question. For type 8 with subType 6 a chosen part is
        // also required; with subType 5 and affectRide 0 the toast "请确认是否影响出行" appears.
        findViewById<TextView>(R.id.bike_problem_tv_submit).setDebouncedClickListener {
            description = findViewById<EditText>(R.id.bike_problem_content_edt).text.toString().trim()
            if (workOrderType == Constants.OP_WORK_ORDER_TYPE_MAP.意见与建议) {
                if (description.isEmpty()) {
                    toast(this, "请输入意见和建议")
                } else {
                    submitWorkOrder()
                }
            } else if (workOrderType == Constants.OP_WORK_ORDER_TYPE_MAP.账户问题) {
                if (description.isEmpty()) {
                    toast(this, "请输入意见和建议")
                } else {
                    submitWorkOrder()
                }
            } else {
                if (stockId.isEmpty()) {
                    toast(this, "请扫码或输入车辆编号")
                } else if (workOrderType==8&&damagePartId==9 && subType==6){
                    toast(this, "请选择损坏部位")
                }else if (workOrderType==8&&affectRide==0){
                    toast(this, "请确认是否影响出行")
                }else {
                    submitWorkOrder()
                }
            }
        }
        // The image button asks for camera permission before opening the chooser.
        findViewById<ImageView>(R.id.bike_problem_img).setOnClickListener {
            PermissionUtil.instance.requestPermissions(this, AppConstants.resultCodeC,
                    arrayOf(Manifest.permission.CAMERA), true, object : PermissionUtil.PermissionGrantedListener {
                override fun onGranted() {
                    showPhotoChooser()
                }
            })
        }

        findViewById<EditText>(R.id.bike_problem_content_edt).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            // Shows the characters left against the limit: with a limit of 200 and 35 characters
            // typed the counter reads "165/200". The stored description is untrimmed until submit
            // trims it.
            override fun afterTextChanged(editable: Editable?) {
                description = findViewById<EditText>(R.id.bike_problem_content_edt).text.toString()
                findViewById<TextView>(R.id.bike_problem_tv_length).text = (AppConfig.instance.getMaxTextLength() - description.length).toString() + "/" + AppConfig.instance.getMaxTextLength()
            }
        })
        findViewById<EditText>(R.id.bike_problem_content_edt).setOnTouchListener(this)
        // The yes and no rows act as a radio pair: checking one clears the other. affectRide is
        // set even when the row was already checked.
        findViewById<LinearLayout>(R.id.recharge_chk_yes_lin).setDebouncedClickListener {
            if(!findViewById<CheckBox>(R.id.recharge_chk_yes).isChecked){
                findViewById<CheckBox>(R.id.recharge_chk_yes).isChecked =true
                findViewById<CheckBox>(R.id.recharge_chk_no).isChecked =false
            }
            affectRide=1
        }
        findViewById<LinearLayout>(R.id.recharge_chk_no_lin).setDebouncedClickListener {
            if(!findViewById<CheckBox>(R.id.recharge_chk_no).isChecked){
                findViewById<CheckBox>(R.id.recharge_chk_no).isChecked =true
                findViewById<CheckBox>(R.id.recharge_chk_yes).isChecked =false
            }
            affectRide=2
        }
    }


    /**
     * Handles results from the album, the camera, scanning and both vehicle-selection pages, then
     * refreshes the photo wall whatever the request code was. The photo folder is created first,
     * since the compressor writes into it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        waitingResult = false

        ensureDir(photoDir)
        if (requestCode == AppConstants.requestCodeA) { // 选择图片
            if (resultCode != Activity.RESULT_CANCELED) {
                if (DeviceUtils.isSdCardMounted()) {
                    if (data != null) {
                        val photoUri = data.data
                        if (photoUri != null) {
                            val realPath = BitmapCompressor.getRealPathFromUri(this, photoUri)
                            // The picked image is compressed into photoPath, and both lists grow
                            // only when compress reports success; a failed compress adds nothing
                            // and shows no message.
                            if (BitmapCompressor.compress(File(realPath), photoPath, 1080, 720)) {
                                photoUris.add(Uri.fromFile(File(photoPath)).toString())
                                photoFiles.add(photoPath)
                            }
                        } else {
                            toast(this, "无法读取该图片，请选择其它图片！")
                        }
                    } else {
                        toast(this, "无法读取该图片，请选择其它图片！")
                    }
                } else {
                    toast(this, "未找到存储卡，无法存储照片！")
                }
            }
        } else if (requestCode == AppConstants.requestCodeB) { // 拍照
            // The camera wrote straight to photoPath through EXTRA_OUTPUT, so the file existing
            // signals a captured photo. resultCode is not checked here.
            val photoFile = photoPath
            if (!File(photoFile).exists()) {
                toast(this, "未选择图片，请重试！")
            } else {
                // For an ordinary absolute path, Uri.parse keeps the whole string as its path, so
                // the photo is compressed onto the same file it was read from.
                val photoUri = Uri.parse(photoFile)
                val path = photoUri.path

                if (BitmapCompressor.compress(File(path), photoPath, 1080, 720)) {
                    photoUris.add(Uri.fromFile(File(photoPath)).toString())
                    photoFiles.add(photoPath)
                }
            }
        } else if(requestCode == AppConstants.requestCodeC){
            // A scan result needs a non-empty stockId. The number text changes only when
            // stockNumber is also non-empty, and the stockNo field itself is left as it was.
            if (resultCode == AppConstants.resultCodeA && data != null) {
                val stockId = data.getStringExtra("stockId")
                val stockNo = data.getStringExtra("stockNumber")

                if (!stockId.isNullOrEmpty()) {
                    this.stockId = stockId
                    if (!stockNo.isNullOrEmpty()) {
                        findViewById<TextView>(R.id.bike_problem_tv_number).text = stockNo
                        findViewById<TextView>(R.id.bike_problem_tv_number).visibility = View.VISIBLE
                    }
                } else {
                    toast(this, "请求失败，请重新扫码")
                }
            }
        }else if(requestCode == AppConstants.requestCodeG){
            // This branch compares resultCode with requestCodeH, and the next one compares it with
            // requestCodeJ. The ids are stored before the check, so an empty stockNo still keeps
            // the returned stockId and only shows the toast.
            if (resultCode == AppConstants.requestCodeH && data != null) {
                val stockId = data.getStringExtra("stockId")
                val stockNo = data.getStringExtra("stockNo")
                    this.stockId = stockId
                    this.stockNo = stockNo
                if (stockNo.isNotEmpty()) {
                    findViewById<TextView>(R.id.bike_problem_tv_number).text = stockNo
                    findViewById<TextView>(R.id.bike_problem_tv_number).visibility = View.VISIBLE
                } else {
                    toast(this, "请重新选择车辆编号")
                }
            }
        }else if(requestCode == AppConstants.requestCodeI){
            if (resultCode == AppConstants.requestCodeJ && data != null) {
                val stockId = data.getStringExtra("stockId")
                val stockNo = data.getStringExtra("stockNo")
                this.stockId = stockId
                this.stockNo = stockNo
                if (stockNo.isNotEmpty()) {
                    findViewById<TextView>(R.id.bike_problem_tv_number).text = stockNo
                    findViewById<TextView>(R.id.bike_problem_tv_number).visibility = View.VISIBLE
                } else {
                    toast(this, "请重新选择车辆编号")
                }
            }
        }
        photoAdapter!!.notifyDataSetChanged()
    }

    /**
     * Every opening gets a new timestamped target, such as photoDir + "/12345bike_problem.jpg", so
     * each photo has its own file.
     */
    private fun showPhotoChooser() {
        val timeMillis = System.currentTimeMillis()

        photoPath = photoDir + File.separator + timeMillis.toString() + "bike_problem.jpg"

        AlertDialog.Builder(this)
                .setItems(arrayOf<CharSequence>("选择图片", "拍照")) { _, i ->

                    when (i) {
                        0 -> {// Photo album
                            val getAlbum = Intent(Intent.ACTION_PICK, null)
                            getAlbum.type = "image/*"

                            startActivityForResult(getAlbum, AppConstants.requestCodeA)
                        }
                        1 -> {// Camera
                            if (DeviceUtils.isSdCardMounted()) {
                                ensureDir(photoDir)

                                val getImageByCamera = Intent("android.media.action.IMAGE_CAPTURE")
                                getImageByCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                                // From Android N, file URIs passed to another app throw
                                // FileUriExposedException, so a FileProvider content URI is used
                                // instead. That needs a provider declared with the packageName +
                                // ".fileProvider" authority. Older versions pass the file URI
                                // directly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    val photoURI = FileProvider.getUriForFile(this, packageName+".fileProvider", File(photoPath))
                                    getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                                } else {
                                    getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(photoPath)))
                                }

                                startActivityForResult(getImageByCamera, AppConstants.requestCodeB)
                            } else {
                                toast( this, "未找到存储卡，无法存储照片。")
                            }
                        }
                    }
                }
                .show()
    }

    /**
     * Loads a server icon URL into the cell with rounded corners, caching it on disk. loadImageRes
     * does the same for local drawable ids.
     */
    private fun loadImageUrl(squareImage: String, imageView: ImageView): Boolean {
        Glide.with(this)
                .load(squareImage)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .transform(GlideRoundTransform(this, 8))
                .into(imageView)
        return true
    }
    private fun loadImageRes(squareImage: Int, imageView: ImageView): Boolean {
        Glide.with(this)
                .load( squareImage)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .transform(GlideRoundTransform(this, 8))
                .into(imageView)
        return true
    }

    /**
     * damagePart is non-empty only for the damage type with subType 6. With no photos the request
     * goes as a BodyCreateWorkOrderNew, where affects-ride becomes a boolean (affectRide==1). With
     * photos, createWorkOrder gets the photoFiles paths and the raw 0, 1 or 2 value. Both paths
     * post message 0 on success and message 1 with the reason on error.
     */
    private fun submitWorkOrder() {
        showWaiting()
        val damagePart=arrayListOf<Int>()
        val feedbacks=arrayListOf<String?>()
        if(workOrderType==Constants.OP_WORK_ORDER_TYPE_MAP.车辆损坏&&subType==6){
            damagePart.add(damagePartId)
        }
        if(photoUris.isEmpty()){
            val body = BodyCreateWorkOrderNew()
            body.type = workOrderType
            body.summarize = subType
            body.order = orderId
            body.stock = stockId
            body.description = description
            body.damagePart = damagePart
            body.isAffectRide = affectRide==1
            orderService.createWorkOrderNew(object : SessionErrorHandler() {
                override fun onFinish() {
                    sendEmptyMessage(0)
                }

                override fun handleError(reason: String, step: Int) {
                    sendMessage(1, reason)
                }
            },body)
        }else{
            orderService.createWorkOrder(object : SessionErrorHandler() {
                override fun onFinish() {
                    sendEmptyMessage(0)
                }

                override fun handleError(reason: String, step: Int) {
                    sendMessage(1, reason)
                }
            }, workOrderType, subType, orderId, stockId, description, photoFiles,damagePart,affectRide)
        }

    }

    /**
     * Fetches the order detail for orderId and posts message 2 on success or message 3 on failure.
     */
    private fun loadOrderDetail() {
        orderDetailService.loadOrderDetail(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(2)
            }

            override fun handleError(reason: String, step: Int) {
                sendMessage(3, reason)
            }
        }, orderId)
    }

    /**
     * Fetches the server feedback options into orderService.damage and posts message 10 on success
     * or message 11 on failure.
     */
    private fun loadFeedbackOptions() {
        orderService.loadWorkOrder(object : Callback {
            override fun onFinish() {
                sendEmptyMessage(10)
            }

            override fun onError(reason: String, step: Int) {

                sendMessage(11, reason)
            }
        })
    }

    /**
     * File.mkdir creates only the last folder level, so the parent folder must already exist. A
     * false result is ignored.
     */
    private fun ensureDir(dir: String) {
        val file = File(dir)
        if (!file.exists()) file.mkdir()
    }

    /**
     * Releases the service's resources through NetworkUtils and drops the cached instance. It also
     * empties the local part list so the appended entries are not kept.
     */
    override fun onDestroy() {
        super.onDestroy()
        NetworkUtils.closeFields(orderService)
        orderServiceOrNull = null
        resourceDamages.clear()
    }

    /**
     * Reports resume and pause to MobclickAgent in matching pairs.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        // Playback stops on every pause, whether or not the rack video was ever set up.
        findViewById<VideoView>(R.id.vv_rack).stopPlayback()
    }

    /**
     * Returns false; listenKeyboard makes room for the keyboard itself with a spacer view and a
     * scroll.
     */
    override fun isResizeOnInput(): Boolean {
        return false
    }

    /**
     * Every touch on the description field calls this, which replaces the previous global layout
     * listener with a new one.
     * Each listener compares the keyboard height against the shared softInputHeight, so only the
     * first listener to see a new height acts on it.
     */
    private fun listenKeyboard() {
        // The previous listener is detached first, so only the newest one is registered.
        keyboardListener?.let { rootLayout!!.viewTreeObserver.removeGlobalOnLayoutListener(it) }
        keyboardListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Listener Keyboard height
                val softIntputHeight = KeyboardUtils.getKeyboardHeight(rootLayout)
                DebugLog.logTagged("------------Keyboard mSoftInputHeight: " + softInputHeight + ", softIntputHeight: " + softIntputHeight, logTag)
                // An unchanged height needs no work, which also stops repeat layout passes from
                // scrolling again.
                if (softInputHeight == softIntputHeight) return
                softInputHeight = softIntputHeight
                // 输入框的位置
                val view=currentFocus
                val location=IntArray(2)
                view.getLocationInWindow(location)
                // locationY is the bottom edge of the focused view in window coordinates.
                val locationY=location[1]+view.height
                val rootViewHeight=rootLayout!!.height
                var scrollY = 0
                // 父布局底部距离键盘顶部距离
                val screenPointHeight = rootViewHeight - locationY
                // Worked example: root height 1600 and view bottom 1200 give 400 below the field.
                // With scrolledY 300 and scrollY 300, percine is 400. With a 700 keyboard,
                // percine1 is 300 + 700 - 400 = 600, the scroll target.
                val percine = screenPointHeight + findViewById<ObserveScrollView>(R.id.osl_create_work_order).scrolledY - findViewById<ObserveScrollView>(R.id.osl_create_work_order).scrollY
                val percine1 = findViewById<ObserveScrollView>(R.id.osl_create_work_order).scrolledY + softInputHeight - percine
                scrollY = percine1
                // The spacer takes the keyboard's height so the scroll view has enough content to
                // move the field above the keyboard. It shrinks back to 0 when the keyboard hides.
                val forbidding = findViewById<LinearLayout>(R.id.ll_create_work_order).findViewById<View>(R.id.v_work_order_soft_input_view)
                val forbiddingParam = forbidding.layoutParams
                val forbiddingParams = forbiddingParam as LinearLayout.LayoutParams
                if (softInputHeight > 0) {
                    forbiddingParams.height = softInputHeight
                    forbidding.layoutParams = forbiddingParams

                    if (scrollY > 0) {
                        // The scroll is posted so it runs after the layout pass that applies the
                        // new spacer height.
                        findViewById<LinearLayout>(R.id.ll_create_work_order).post(object:Runnable {
                            override fun run() {
                                findViewById<ObserveScrollView>(R.id.osl_create_work_order).smoothScrollTo(0, scrollY)
                                findViewById<LinearLayout>(R.id.ll_create_work_order).removeCallbacks(this)
                            }
                        })
                    }
                } else {
                    forbiddingParams.height = 0
                    forbidding.layoutParams = forbiddingParams
                }

                // removeOnGlobalLayoutListener exists only from API 16 on. Below API 16 the
                // listener stays attached until the next touch replaces it.
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    rootLayout!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        }
        // The new listener runs on the next layout pass, which opening the keyboard triggers.
        rootLayout!!.viewTreeObserver.addOnGlobalLayoutListener(keyboardListener)
    }
}
