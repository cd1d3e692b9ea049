/*
 * Builds and shows the app's modal dialogs. Each is a fresh AlertDialog whose window content is
 * replaced by a custom layout after show(), then filled from the arguments and wired to the
 * caller's callbacks. No dialog state is kept between calls: each method's views, flags and
 * current choice live only in the closures of its own click listeners. Results go back through
 * lambdas or a PayStateListener, usually right after the dialog is dismissed. A few methods also
 * read UserSession or a shared-preferences list cache. buildMainTips only returns legend data, and
 * PhotoGridAdapter supplies image URLs to the photo picker grid.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.zenbeto.mango.R
import com.pelmebex.app.AppConstants
import com.zenbeto.mango.app.bean.TipHighLightBean
import com.pelmebex.app.formatYuan
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.app.bean.Constants
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.tryQuietly
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.loadingview.RoundProgressBar
import com.zenbeto.mango.service.network.bean.CreateOrderContentOrder
import com.zenbeto.mango.service.network.bean.FinishOrderStatusBean
import com.zenbeto.mango.service.network.bean.MainTipBean
import com.zenbeto.mango.service.network.bean.Price
import com.zenbeto.mango.service.network.bean.ScanStockDetail
import com.zenbeto.mango.service.network.bean.StockInDetail

import java.text.MessageFormat

import org.jetbrains.anko.backgroundResource
import kotlin.jvm.internal.Ref

/**
 * A Kotlin object, so there is one instance per process. Every method is self-contained apart from
 * what its listeners capture.
 */
object DialogUtils {
    /**
     * Exposes the singleton as a static field, so Java callers can write DialogUtils.instance
     * instead of DialogUtils.INSTANCE.
     */
    @JvmField
    val instance: DialogUtils = this

    fun showShareImageDialog(imgurl: String, context: Context) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        // The dialog is shown before the window content is set because AlertDialog installs its
        // own layout when it is first created during show(). A setContentView on the window before
        // show() would be overwritten, and every method below follows this order.
        dialog.show()
        val window = dialog.window
        window.setContentView(R.layout.dialog_share_qcore)
        window.setWindowAnimations(R.style.ShareDialogAnim)
        // The close image only dismisses the dialog; no callback is reported back to the caller.
        val cancle = window.findViewById<ImageView>(R.id.cancle)
        val qcore = window.findViewById<ImageView>(R.id.qcore)
        // DiskCacheStrategy.ALL keeps both the source and the transformed image on disk, so
        // reopening the same URL can skip the network. The loading drawable shows until the image
        // arrives.
        Glide.with(context).load(imgurl)
                .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.loading).into(qcore)
        cancle.setOnClickListener { dialog.dismiss() }
    }

    /**
     * Same setup as the share dialog, but no button is wired. The dialog keeps the default
     * cancelable setting, so the back key is what closes it.
     */
    fun showScalePhotoDialog(imgurl: String, context: Context) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        val window = dialog.window
        window.setContentView(R.layout.dialog_scale_photo)
        window.setWindowAnimations(R.style.ShareDialogAnim)
        // This layout reuses the id qcore for the enlarged photo.
        val photo = window.findViewById<ImageView>(R.id.qcore)
        Glide.with(context).load(imgurl)
                .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.loading).into(photo)
    }


    /**
     * Shows why a scan failed. The title, an optional message and an icon are chosen from the
     * coupon flag first and then from the numeric state. The confirm button closes the dialog and
     * calls check, while retry is only passed to the countdown listener in state 4.
     */
    fun showScanErrorDialog(
            context: Context?,
            stock: ScanStockDetail,
            check: () -> Unit = {},
            retry: () -> Unit = {}
    ) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        // The dialog is not cancelable, so the confirm button, or whatever the countdown listener
        // does, is the only way out.
        dialog.setCancelable(false)
        val window = dialog.window
        window.setContentView(R.layout.dialog_normal_notify)
        window.setWindowAnimations(R.style.ShareDialogAnim)
        val btn1 = window.findViewById<ShapeView>(R.id.confirm)
        val img = window.findViewById<ImageView>(R.id.img)
        val title = window.findViewById<TextView>(R.id.title)
        val msg = window.findViewById<ShapeView>(R.id.msg)
        // The error text is the default title. The message view stays hidden until a branch fills
        // it.
        title.text = stock.error
        msg.visibility = View.GONE

        // A coupon result takes precedence over the state code, and every coupon case uses the
        // coupon icon.
        val icon = if (stock.issuedCoupon) {
                // The description is split on "-". "A-B" gives title A and message B. "A" or
                // "A-B-C" do not give exactly two parts, so the title falls back to the error text
                // and the message stays hidden. A null description splits to one empty part and
                // takes the fallback.
                val removes = (stock.issuedCouponDescription ?: "").split("-")
                if (removes.size == 2) {
                    title.text = removes[0]
                    msg.text = removes[1]
                    msg.visibility = View.VISIBLE
                } else {
                    title.text = stock.error
                }

                R.drawable.error_coupon
            } else
                when (stock.state.toInt()) {
                    0 -> R.drawable.error_ride
                    1 -> R.drawable.error_damage
                    2 -> R.drawable.error_scan
                    3 -> R.drawable.error_battery
                    4 -> {
                        // A null time counts as 0, which skips the countdown entirely. Otherwise
                        // 10000 is added to the time: a time of 5000 starts a countdown of 15000.
                        if ((stock.time ?: 0).toLong() != 0L) {
                            msg.visibility = View.VISIBLE
                            msg.startCountDown((stock.time ?: 0).toLong() + 10000)
                            // The listener gets the message view, the confirm button, the dialog
                            // and both callbacks. Any retry behaviour comes from it, not from this
                            // method.
                            msg.setOnCountDownListener(CountdownOrRetryListener(msg, btn1, dialog, retry, check))
                        }
                        R.drawable.error_timeout
                    }
                    // State 5 and every unlisted state produce the same output: the fixed failure
                    // title, the error text as message, and the scan icon.
                    5 -> {
                        msg.visibility = View.VISIBLE
                        title.text = "扫码失败"
                        msg.text = stock.error
                        R.drawable.error_scan
                    }

                    // Same two-part split as the coupon case, but applied to the error text
                    // itself.
                    6 -> {
                        val removes = (stock.error ?: "").split("-")
                        if (removes.size == 2) {
                            title.text = removes[0]
                            msg.text = removes[1]
                            msg.visibility = View.VISIBLE
                        } else {
                            title.text = stock.error
                        }

                        R.drawable.error_scan
                    }
                    else -> {
                        msg.visibility = View.VISIBLE
                        title.text = "扫码失败"
                        msg.text = stock.error
                        R.drawable.error_scan
                    }
                }
        // The icon is set as the view background, not as its image source.
        img.backgroundResource = icon
        btn1.setOnClickListener {
            // Stops any animation on the message view before dismissing, then calls check once the
            // dialog is closed.
            msg.clearAnimation()
            dialog.dismiss()

            check.invoke()
        }
    }

    /**
     * Returns the four map-zone legend entries in display order: service area, no-riding zone,
     * no-parking zone and parking zone. A new list is built on each call, so callers may change it
     * freely.
     */
    fun buildMainTips(): ArrayList<MainTipBean> {
        val arrayList = ArrayList<MainTipBean>()
        // A new bean is created for each entry. Reusing one instance would put the same object
        // into all four slots.
        var bean = MainTipBean()
        bean.title = "服务范围"
        bean.subTitle = "请在服务范围内骑行"
        arrayList.add(bean)

        bean = MainTipBean()
        bean.title = "禁行区"
        bean.subTitle = "禁止骑行穿越的区域"
        arrayList.add(bean)

        bean = MainTipBean()
        bean.title = "禁停区"
        bean.subTitle = "小区等封闭区域无法停车"
        arrayList.add(bean)

        bean = MainTipBean()
        bean.title = "停车区"
        bean.subTitle = "停在停车区内，文明出行"
        arrayList.add(bean)
        return arrayList
    }

    /**
     * Returns the dialog so the caller can dismiss it when the payment flow ends. It is not
     * cancelable, so the user cannot close it early.
     */
    fun showFinishOrderProgress(context: Context, listen: PayStateListener): AlertDialog {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        window.setContentView(R.layout.dialog_finish_order_progress)
        val progressBar = window.findViewById<RoundProgressBar>(R.id.progressBar)

        // Runs the round progress over 3920 ms with a linear interpolator. The listener receives
        // the bar and the pay listener, so anything reported at the end comes from it.
        progressBar.startProgress(3920L, LinearInterpolator(),
                ProgressAnimationListener(progressBar, listen)
        )
        return dialog
    }

    /**
     * Shows the pricing rules for the current city as a full-width, non-cancelable sheet. The body
     * text depends on two things: whether the balance-coin mode is enabled, and whether the price
     * has a mileage part.
     */
    fun showPriceRules(context: Context, stock: StockInDetail) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        // Clearing the decor padding, then setting width to MATCH_PARENT, lets the layout span the
        // whole screen width. The same block recurs in the other full-width dialogs below.
        window.decorView.setPadding(0, 0, 0, 0)
        val attributes = window.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = attributes
        window.setContentView(R.layout.dialog_invoicing)
        window.setWindowAnimations(R.style.ShareDialogAnim)

        // A non-empty discountRateTrans X becomes the label "(已X)". Null or empty leaves the label
        // blank, so the price line just ends with a space.
        var discountLabel = ""
        val discountRateTrans = stock.discountRateTrans ?: ""
        if (discountRateTrans.isNotEmpty()) {
            discountLabel = "(已${discountRateTrans})"
        }
        val cancel = window.findViewById<ImageView>(R.id.close)
        cancel.setDebouncedClickListener {  dialog.dismiss() }
        val title = window.findViewById<TextView>(R.id.title)
        title.text =
                "计价规则-" + UserSession.getCityName().replace("市", "")
        val content1 = window.findViewById<TextView>(R.id.content1)
        // This flag chooses the unit suffix (coins or 元) and which format resource is used for
        // mileage pricing.
        val isBalance = UserSession.isEnableMangoBalance()
        // A null price falls back to a default Price(), so the text is always built.
        content1.text = (stock.price ?: Price()).let {
            if (isBalance) {
                // A mileage unit of zero means time-only pricing, where the shown rate is timeUnit
                // multiplied by baseTimeUnit. For example, a timeUnit of 0.5 with a baseTimeUnit
                // of 15 gives 7.5 per 15 minutes, passed through formatYuan. Otherwise the mileage
                // and time units are filled into the string resource with MessageFormat.
                if (it.mileageUnit.toInt() == 0) {
                    val baseTimeUnit = it.baseTimeUnit
                    "每${baseTimeUnit}分钟${(it.timeUnit.toDouble() * baseTimeUnit.toInt()).toString().formatYuan()}果币 $discountLabel\n不足${baseTimeUnit}分钟按${baseTimeUnit}分钟计算\n最低消费${it.floorCost.toString()
                            .formatYuan()}果币"
                } else
                    "里程费 + 时间费\n" + MessageFormat.format(context.getString(R.string.main_price_d_gb),
                            it.mileageUnit.toString().formatYuan(), it.timeUnit.toString().formatYuan()
                    ) + " $discountLabel" + "\n最低消费${it.floorCost.toString().formatYuan()}果币"
            } else {
                // Same two layouts as the balance branch, but with yuan units and the non-coin
                // format resource.
                if (it.mileageUnit.toInt() == 0) {
                    val baseTimeUnit = it.baseTimeUnit
                    "每${baseTimeUnit}分钟${(it.timeUnit.toDouble() * baseTimeUnit.toInt()).toString().formatYuan()}元 $discountLabel\n不足${baseTimeUnit}分钟按${baseTimeUnit}分钟计算\n最低消费${it.floorCost.toString()
                            .formatYuan()}元"
                } else
                    "里程费 + 时间费\n" + MessageFormat.format(context.getString(R.string.main_price_d), it.mileageUnit.toString().formatYuan(), it.timeUnit.toString().formatYuan()) + " $discountLabel" + "\n最低消费${it.floorCost.toString().formatYuan()}元"
            }
        }
    }

    /**
     * Explains the parking-region situation when finishing a ride. Title, body and button labels
     * come from data.parkingInfo.info, and each button reports its uri through onPayState. A
     * non-zero downCount starts a countdown on the time view.
     */
    fun showRegionInfo(
            context: Context,
            data: FinishOrderStatusBean,
            listener: PayStateListener
    ) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        window.decorView.setPadding(0, 0, 0, 0)
        val attributes = window.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = attributes
        window.setContentView(R.layout.dialog_region_info)
        window.setWindowAnimations(R.style.ShareDialogAnim)

        val title = window.findViewById<TextView>(R.id.title)
        // Each nested field that may be null falls back to a default ParkingInfo or INFO, so the
        // chain always yields a value to display.
        title.text = ((data.parkingInfo ?: FinishOrderStatusBean.ParkingInfo()).info
                ?: FinishOrderStatusBean.ParkingInfo.INFO()).bubbleContent

        val content1 = window.findViewById<TextView>(R.id.content1)
        content1.text = ((data.parkingInfo ?: FinishOrderStatusBean.ParkingInfo()).info
                ?: FinishOrderStatusBean.ParkingInfo.INFO()).alertContent

        val time = window.findViewById<ShapeView>(R.id.time)
        val btn1 = window.findViewById<ShapeView>(R.id.btn1)
        val btn2 = window.findViewById<ShapeView>(R.id.btn2)
        val img = window.findViewById<ImageView>(R.id.img)
        // The first button always takes its label and uri from the first entry of the button list.
        btn1.text = ((data.parkingInfo ?: FinishOrderStatusBean.ParkingInfo()).info
                ?: FinishOrderStatusBean.ParkingInfo.INFO()).buttons.orEmptyList()[0].label
        btn1.setDebouncedClickListener {
            listener.onPayState(((data.parkingInfo ?: FinishOrderStatusBean.ParkingInfo()).info
                    ?: FinishOrderStatusBean.ParkingInfo.INFO()).buttons.orEmptyList()[0].uri)
            dialog.dismiss()
        }
        // States 0 to 4 each load a matching region icon through Glide. Any other state leaves the
        // image view as the layout defines it.
        when ((data.parkingInfo ?: FinishOrderStatusBean.ParkingInfo()).state.toInt()) {
            0 ->
                Glide.with(context).load(R.drawable.icon_region_out_service).into(img)
            1 ->
                Glide.with(context).load(R.drawable.icon_region_in_norunning).into(img)
            2 ->
                Glide.with(context).load(R.drawable.icon_region_no_park).into(img)
            3 ->
                Glide.with(context).load(R.drawable.icon_region_in_park).into(img)
            4 ->
                Glide.with(context).load(R.drawable.icon_region_out_park).into(img)
            else -> {

            }
        }


        // The second button is shown and wired only when the list has exactly two entries.
        // Otherwise it keeps its layout visibility.
        if (((data.parkingInfo ?: FinishOrderStatusBean.ParkingInfo()).info
                        ?: FinishOrderStatusBean.ParkingInfo.INFO()).buttons
                        .orEmptyList().size == 2
        ) {
            btn2.setViewVisible(true)
            btn2.text = ((data.parkingInfo ?: FinishOrderStatusBean.ParkingInfo()).info
                    ?: FinishOrderStatusBean.ParkingInfo.INFO()).buttons.orEmptyList()[1].label
            btn2.setDebouncedClickListener {
                listener.onPayState(((data.parkingInfo ?: FinishOrderStatusBean.ParkingInfo()).info
                        ?: FinishOrderStatusBean.ParkingInfo.INFO()).buttons.orEmptyList()[1].uri)
                dialog.dismiss()
            }
        }
        // downCount is a count of seconds. For example, 30 shows "30s" in the text and starts a
        // countdown of 30000 (1000 × 30), and the listener holds both the view and the dialog.
        if (((data.parkingInfo ?: FinishOrderStatusBean.ParkingInfo())
                        .info ?: FinishOrderStatusBean.ParkingInfo.INFO()).downCount.toInt() != 0
        ) {
            time.text = "计费已暂停，${((data.parkingInfo ?: FinishOrderStatusBean.ParkingInfo()).info
                    ?: FinishOrderStatusBean.ParkingInfo.INFO()).downCount}s后继续"
            time.startCountDown(1000 * ((data.parkingInfo ?: FinishOrderStatusBean.ParkingInfo()).info
                    ?: FinishOrderStatusBean.ParkingInfo.INFO()).downCount.toLong())
            time.setOnCountDownListener(CountdownDialogListener(time, dialog))
        }
    }

    /**
     * Offers a retry after finishing a ride fails. Both actions dismiss first and then run their
     * callback: retry calls func, and close calls close.
     */
    fun showFinishRetry(
            context: Context,
            content: String? = "",
            func: () -> Unit = {},
            close: () -> Unit = {}
    ) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        window.decorView.setPadding(0, 0, 0, 0)
        val attributes = window.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = attributes
        window.setContentView(R.layout.dialog_finish_retry)
        window.setWindowAnimations(R.style.ShareDialogAnim)

        val content1 = window.findViewById<TextView>(R.id.content1)
        content1.text = content
        val retry = window.findViewById<View>(R.id.retry)
        // Dismissing before func runs means any new dialog func opens does not sit on top of this
        // one.
        retry.setDebouncedClickListener {
            dialog.dismiss()
            func.invoke()
        }


        val cancel = window.findViewById<ImageView>(R.id.close)
        cancel.setOnClickListener {
            dialog.dismiss()
            close.invoke()
        }
    }

    /**
     * Asks why a subscription is being cancelled. Each of the three buttons reports a code from 1
     * to 3 together with its reason constant from Constants.CancelSubscribeReason, then dismisses.
     * The close image dismisses without reporting anything.
     */
    fun showCancelSubscribe(
            context: Context,
            param: PayStateListener
    ) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        window.decorView.setPadding(0, 0, 0, 0)
        val attributes = window.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = attributes
        window.setContentView(R.layout.dialog_cancel_subscribe)
        window.setWindowAnimations(R.style.ShareDialogAnim)
        val cancle = window.findViewById<ImageView>(R.id.close)
        cancle.setDebouncedClickListener {
            dialog.dismiss()
        }
        val btn1 = window.findViewById<ShapeView>(R.id.btn1)
        btn1.setDebouncedClickListener {
            param.onSelected(1, Constants.CancelSubscribeReason.reasonPlan)
            dialog.dismiss()
        }

        val btn2 = window.findViewById<ShapeView>(R.id.btn2)
        btn2.setDebouncedClickListener {
            param.onSelected(2, Constants.CancelSubscribeReason.reasonPrice)
            dialog.dismiss()
        }

        val btn3 = window.findViewById<ShapeView>(R.id.btn3)
        btn3.setDebouncedClickListener {
            param.onSelected(3, Constants.CancelSubscribeReason.reasonTool)
            dialog.dismiss()
        }
    }

    /**
     * Shows the temporary-lock tips, with some lines coloured, and runs func when the user
     * confirms. Tips come from the argument and are saved to the cache. When no argument is given
     * they are read back from the cache, and when nothing is cached four string resources are
     * used.
     */
    fun showTemporaryLockBike(
            context: Context,
            list: List<CreateOrderContentOrder.LockOrderContent>? = null,
            func: () -> Unit = {}
    ) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        window.decorView.setPadding(0, 0, 0, 0)
        val attributes = window.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = attributes
        window.setContentView(R.layout.dialog_temporary_lock_bike)
        window.setWindowAnimations(R.style.ShareDialogAnim)

        val content = window.findViewById<TextView>(R.id.content1)

        var tipList = ArrayList<String>()
        var tipHighLightList = ArrayList<TipHighLightBean>()
        // A non-empty list replaces the cached tips. Each entry's content becomes one line, and
        // entries flagged bright become highlight records.
        if (list != null && list.isNotEmpty()) {
            for (i in 0..list.size - 1) {
                val lockOrderContent = list[i]
                if (lockOrderContent.bright) {
                    val tipHighLightBean = TipHighLightBean()
                    // A highlight record stores the line index and the text length. Its start
                    // offset inside the joined text is only filled in by the join loop below.
                    tipHighLightBean.highLightLineIndex = i
                    tipHighLightBean.length = lockOrderContent.content.length
                    tipHighLightList.add(tipHighLightBean)
                }
                tipList.add(lockOrderContent.content)
            }
            SharedPrefListCache.saveList(AppConstants.lockOrderTipList, tipList)
            SharedPrefListCache.saveList(AppConstants.lockOrderTipHighLightList, tipHighLightList)
        } else {
            // With no list given, the tips and highlights saved by an earlier call are used.
            tipList = SharedPrefListCache.getStringList(AppConstants.lockOrderTipList)
            tipHighLightList = SharedPrefListCache.getObjectList(
                    AppConstants.lockOrderTipHighLightList,
                    TipHighLightBean::class.java
            )
        }

        // When there are still no tips, the four built-in lines are used and only the second line
        // (index 1) is highlighted.
        if (tipList.size == 0) {
            tipList.add(context.getString(R.string.str_temporary_lock_bike_tip_1))
            tipList.add(context.getString(R.string.str_temporary_lock_bike_tip_2))
            tipList.add(context.getString(R.string.str_temporary_lock_bike_tip_3))
            tipList.add(context.getString(R.string.str_temporary_lock_bike_tip_4))
            val tipHighLightBean = TipHighLightBean()
            tipHighLightBean.highLightLineIndex = 1
            tipHighLightBean.length = tipList[1].length
            tipHighLightList.add(tipHighLightBean)
        }


        val builder = StringBuffer()
        var tipHighLightBeanIndex = 0
        for (i in 0..tipList.size - 1) {
            val str = tipList[i]

            // Highlights are consumed in list order, so each record's line index must be higher
            // than the one before it for all of them to get a start offset.
            if (tipHighLightBeanIndex < tipHighLightList.size && i == tipHighLightList[tipHighLightBeanIndex].highLightLineIndex) {
                tipHighLightList[tipHighLightBeanIndex].startIndex = builder.length
                tipHighLightBeanIndex++
            }

            builder.append(str)
            if (i < tipList.size - 1) {
                builder.append("\n")
            }
        }

        // Each highlight is coloured with the accent colour over the range from startIndex to
        // startIndex plus length.
        val color = ContextCompat.getColor(context, R.color.colorAccent)
        content.setText(
                SpannableStringBuilder(builder).apply {
                    for (o in tipHighLightList) {
                        setSpan(
                                ForegroundColorSpan(color),
                                o.startIndex,
                                o.startIndex + o.length,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                        )
                    }
                })


        // The lock button dismisses and runs func. The close image below only dismisses.
        val btn1 = window.findViewById<View>(R.id.lock_bike)
        btn1.setDebouncedClickListener {
            dialog.dismiss()
            func.invoke()
        }

        val cancel = window.findViewById<ImageView>(R.id.close)
        cancel.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Shows four lines of fill-light advice, where the third line is a link that runs
     * onTextClicked through AgreementLinkSpan. The open button runs onLeftBtnCLicked and the
     * cancel button runs onRightBtnClicked, both after dismissing.
     */
    fun showFillLightTip(
            context: Context,
            onTextClicked: () -> Unit,
            onLeftBtnCLicked: () -> Unit,
            onRightBtnClicked: () -> Unit
    ) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        window.decorView.setPadding(0, 0, 0, 0)
        // Width and height are changed on the window's attribute object, which is then assigned
        // back to the window so the change takes effect.
        window.attributes.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = this
        }
        window.setContentView(R.layout.dialog_fill_light_tip)
        window.setWindowAnimations(R.style.ShareDialogAnim)

        val content = window.findViewById<TextView>(R.id.content1)

        val tipList = ArrayList<String>()
        tipList.add(context.getString(R.string.str_fill_light_tip_1))
        tipList.add(context.getString(R.string.str_fill_light_tip_2))
        tipList.add(context.getString(R.string.str_fill_light_tip_3))
        tipList.add(context.getString(R.string.str_fill_light_tip_4))


        val buffer = StringBuffer()
        var hightLightStartRange = 0
        var hightLightEndRange = 0
        for (i in 0..tipList.size - 1) {
            val str = tipList[i]
            if (i == 2) {
                hightLightStartRange = buffer.length
                buffer.append(str)
                hightLightEndRange = buffer.length

            } else {
                buffer.append(str)
                if (i == 0) {
                    buffer.append("\n")
                }
            }
        }

        val spannableString = SpannableString(buffer)
        // The span is given the dialog, the callback and the context, so any dismissal on click is
        // handled by that class.
        spannableString.setSpan(
                AgreementLinkSpan(dialog, onTextClicked, context),
                hightLightStartRange,
                hightLightEndRange,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )

        content.text = spannableString
        // LinkMovementMethod is what routes touches on the text to clickable spans. Without it the
        // link would not react.
        content.movementMethod = LinkMovementMethod.getInstance()

        // The open button and the cancel button each dismiss and then call their own callback.
        val btn1 = window.findViewById<View>(R.id.dialog_fill_light_open)
        btn1.setDebouncedClickListener {
            dialog.dismiss()
            onLeftBtnCLicked.invoke()
        }

        val cancel = window.findViewById<ShapeView>(R.id.dialog_fill_light_cancel)
        cancel.setOnClickListener {
            dialog.dismiss()
            onRightBtnClicked.invoke()
        }
    }

    private var cachedAdapter: PhotoGridAdapter? = null
    /**
     * Asks for an amount to move into the balance, prefilled with money. The amount is reported in
     * hundredths through onValueSelected. The keyboard is hidden before the dialog closes, on both
     * submit and close.
     */
    fun showTransferMoney(context: Context, money: String, listener: PayStateListener) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText inside the dialog bring up the soft
        // keyboard. SOFT_INPUT_STATE_ALWAYS_VISIBLE shows the keyboard when the window gains
        // focus.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        window.decorView.setPadding(0, 0, 0, 0)
        val attributes = window.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = attributes
        window.setContentView(R.layout.dialog_transfer_money)
        window.setWindowAnimations(R.style.ShareDialogAnim)

        val edittext = window.findViewById<EditText>(R.id.edittext)
        val title = window.findViewById<TextView>(R.id.title)
        val content1 = window.findViewById<TextView>(R.id.content1)
        // When balance-coin mode is off, the title and the explanation are replaced with the
        // red-packet-to-gift-balance wording.
        if (!UserSession
                        .isEnableMangoBalance()
        ) {
            title.text = "红包转余额"
            content1.text = "红包转成赠送余额，无法撤回"
        }
        // The watcher is attached before setText, so the prefilled amount passes through it as
        // well.
        edittext.addTextChangedListener(DecimalInputWatcher(edittext, 6, 2)
        )
        edittext.setText(money)
        // Puts the cursor after the prefilled text.
        edittext.setSelection(edittext.text.length)

        val submit = window.findViewById<View>(R.id.check)
        submit.setDebouncedClickListener {
            // An empty field is rejected, then any value below 0.01, each with a toast that leaves
            // the dialog open.
            if (edittext.length() == 0) {
                Toast.makeText(context, "请输入要转余额的红包金额", Toast.LENGTH_SHORT).show()
                return@setDebouncedClickListener
            }
            if (edittext.text.toString().toFloat() < 0.01f) {
                Toast.makeText(context, "请输入合法的红包转余额金额", Toast.LENGTH_SHORT).show()
                return@setDebouncedClickListener
            }
            // Converts to hundredths with rounding. For example, "12.34" becomes 12.34 × 100,
            // which rounds to 1234, so binary fractions like 1233.9999 do not cut off a unit.
            listener.onValueSelected(Math.round(edittext.text.toString().toDouble() * 100).toInt())

            (edittext.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(edittext.windowToken, 0)
            // The keyboard is hidden with the EditText's window token before dismissing, while
            // that token is still attached.
            dialog.dismiss()

        }

        val cancel = window.findViewById<View>(R.id.close)
        // Closing hides the keyboard and dismisses without calling the listener.
        cancel.setDebouncedClickListener {
            (edittext.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(edittext.windowToken, 0)

            dialog.dismiss()
        }
    }

    /**
     * A one- or two-button notice whose content depends on type, one of the
     * Constants.PassCardRefundPopup values. A type matching none of the three cases keeps the
     * layout's defaults. Both buttons dismiss and then call their callback.
     */
    fun showCardDefault(
            context: Context,
            type: Int,
            btn1: () -> Unit = {},
            btn2: () -> Unit = {}
    ) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        window.setContentView(R.layout.dialog_card_defult)
        window.setWindowAnimations(R.style.ShareDialogAnim)

        val img = window.findViewById<ImageView>(R.id.img_notice)
        val title = window.findViewById<TextView>(R.id.title)
        val detial1 = window.findViewById<TextView>(R.id.detial1)
        val btnOne = window.findViewById<ShapeView>(R.id.btn1)
        val btnTwo = window.findViewById<ShapeView>(R.id.btn2)
        val cancel = window.findViewById<ImageView>(R.id.close)
        when (type) {
            // Deposit case: no title, a fixed explanation, a single button labelled for paying
            // now, and a close image that only dismisses.
            Constants.PassCardRefundPopup.跳转保证金 -> {
                title.setViewVisible(false)
                detial1.text = "您尚未满足畅行保证金的要求\n请先交纳畅行保证金"
                btnTwo.setViewVisible(false)
                // The ShapeView config is read, changed and assigned back to btnOne, so the view
                // picks up the new corners, gradient, stroke and pressed colour.
                val config = btnOne.config
                config.setCornerRadius(6)
                config.setStartColor(
                        Color.parseColor("#ffffeb0d")
                )
                config.setStrokeWidth(0)
                config.setEndColor(
                        Color.parseColor("#ffffd301")
                )
                config.setPressedColor(Color.parseColor("#ffeba123"))
                btnOne.config = config
                btnOne.text = "立即交纳"
                // Only this case shows the close image and wires it; the refund cases leave it as
                // the layout has it.
                cancel.setViewVisible(true)
                cancel.setDebouncedClickListener {
                    dialog.dismiss()
                }
            }

            // Refund-success case: an OK icon, a success title, no detail text, and a single
            // styled button without a pressed colour.
            Constants.PassCardRefundPopup.退款成功 -> {
                img.backgroundResource = R.drawable.icon_notice_ok
                title.text = "退款成功"
                detial1.setViewVisible(false)
                btnTwo.setViewVisible(false)
                val config = btnOne.config
                config.setCornerRadius(6)
                config.setStartColor(
                        Color.parseColor("#ffffeb0d")
                )
                config.setStrokeWidth(0)
                config.setEndColor(
                        Color.parseColor("#ffffd301")
                )
                btnOne.config = config
            }

            // Refund-failure case: a failure icon and title, otherwise styled like the success
            // case.
            Constants.PassCardRefundPopup.退款失败 -> {
                img.backgroundResource = R.drawable.icon_notice_no
                title.text = "退款失败"
                detial1.setViewVisible(false)
                btnTwo.setViewVisible(false)
                val config = btnOne.config
                config.setCornerRadius(6)
                config.setStartColor(
                        Color.parseColor("#ffffeb0d")
                )
                config.setStrokeWidth(0)
                config.setEndColor(
                        Color.parseColor("#ffffd301")
                )
                btnOne.config = config
            }
        }
        // btnTwo is hidden in all three listed cases, but its listener is still set for layouts
        // where it stays visible.
        btnOne.setDebouncedClickListener {
            dialog.dismiss()
            btn1.invoke()
        }

        btnTwo.setDebouncedClickListener {
            dialog.dismiss()
            btn2.invoke()
        }
    }


    /**
     * A bottom sheet for choosing balance, WeChat or Alipay payment. The chosen type is reported
     * through onPayState. amount and balance are only used for the displayed texts.
     */
    fun showPayDialog(
            context: Context,
            listener: PayStateListener,
            canUseBalance: Boolean = false,
            amount: Float = 0f,
            balance: Float = 0f
    ) {
        val dialog =
                AlertDialog.Builder(context, R.style.Dialog_Trans).create()

        // Unlike most dialogs here, this one can be cancelled with back or by touching outside, in
        // which case nothing is reported.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

        val window = dialog.window
        window.setGravity(Gravity.BOTTOM)
        window.decorView.setPadding(0, 0, 0, 0)
        val attributes = window.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = attributes
        window.setContentView(R.layout.dialog_pay)
        window.setWindowAnimations(R.style.Dialog_Trans)
        //多种支付方式
        val bond_balance_alipay = window.findViewById<LinearLayout>(R.id.bond_balance_alipay)//支付宝支付
        val bond_balance_more = window.findViewById<LinearLayout>(R.id.bond_balance_more)
        val bond_balance_vx = window.findViewById<LinearLayout>(R.id.bond_balance_vx)//微信支付
        val bond_balance_recharge = window.findViewById<LinearLayout>(R.id.bond_balance_recharge)
        val cb_balance = window.findViewById<CheckBox>(R.id.cb_balance)
        val wx_ck = window.findViewById<CheckBox>(R.id.cb_wx)
        val ali_ck = window.findViewById<CheckBox>(R.id.cb_ali_pay)
        val tv_balance = window.findViewById<TextView>(R.id.tv_balance)
        val tv_price = window.findViewById<TextView>(R.id.tv_price)
        val pay = window.findViewById<ShapeView>(R.id.card_recharge)
        tv_price.text = "￥$amount"
        // The balance label asks the user to top up only when the amount is larger than the
        // balance.
        if (amount > balance) tv_balance.text = "余额支付(余额${balance}元，请先充值）"
        else tv_balance.text =
                "余额支付(${balance}元）"
        // Without balance payment, the balance row is hidden, its box unchecked and Alipay
        // preselected, so the pay button always has a choice.
        if (!canUseBalance) {
            bond_balance_recharge.setViewVisible(false)
            cb_balance.isChecked = false
            ali_ck.isChecked = true
            pay.text = "立即支付"
        }
        // The first checked box wins, in the order balance, WeChat, Alipay. If none is checked,
        // the literal "ali" is reported.
        pay.setDebouncedClickListener {
            listener.onPayState(
                    when {
                        cb_balance.isChecked -> Constants.PayType.BALANCE
                        wx_ck.isChecked -> Constants.PayType.WX
                        ali_ck.isChecked -> Constants.PayType.ALIPAY
                        else -> "ali"
                    }
            )
            dialog.dismiss()
        }
        // PayTypeSelector holds the three boxes. Each row returns early if its box is already
        // checked, and otherwise asks the selector to check that box exclusively.
        val selector = PayTypeSelector(cb_balance, wx_ck, ali_ck)
        bond_balance_recharge.setDebouncedClickListener {
            if (cb_balance.isChecked) return@setDebouncedClickListener
            selector.checkExclusively(cb_balance)
        }

        bond_balance_vx.setDebouncedClickListener {
            if (wx_ck.isChecked) return@setDebouncedClickListener
            selector.checkExclusively(wx_ck)
        }

        bond_balance_alipay.setDebouncedClickListener {
            if (ali_ck.isChecked) return@setDebouncedClickListener
            selector.checkExclusively(ali_ck)
        }

        // The "more" row only toggles the visibility of the WeChat row.
        bond_balance_more.setDebouncedClickListener {
            if (bond_balance_vx.visibility == View.VISIBLE) {
                bond_balance_vx.visibility = View.GONE
            } else {
                bond_balance_vx.visibility = View.VISIBLE
            }
        }

    }

    /**
     * A two-button confirmation on the card_defult layout. btn1 dismisses and runs func, while
     * btn2 only dismisses. The title defaults to the prompt word 提示.
     */
    fun showConfirmDialog(
            context: Context,
            func: () -> Unit, contentStr: String, titStr: String = "提示"
    ) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        window.setContentView(R.layout.dialog_card_defult)
        window.setWindowAnimations(R.style.ShareDialogAnim)
        val title = window.findViewById<TextView>(R.id.title)
        title.text = titStr
        val detial1 = window.findViewById<TextView>(R.id.detial1)
        detial1.text = contentStr
        val btn2 = window.findViewById<ShapeView>(R.id.btn2)
        val btn1 = window.findViewById<ShapeView>(R.id.btn1)
        btn2.setDebouncedClickListener {
            dialog.dismiss()
        }

        btn1.setDebouncedClickListener {
            dialog.dismiss()
            func.invoke()
        }
    }

    /**
     * Like showConfirmDialog, but cancelable and with caller-supplied labels. An empty label hides
     * its button.
     */
    fun showTwoButtonDialog(
            context: Context, titStr: String = "提示", contentStr: String, btn1Str: String, btn2Str: String,
            funa: () -> Unit, funb: () -> Unit
    ) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(true)
        val window = dialog.window
        window.setContentView(R.layout.dialog_card_defult_new)
        window.setWindowAnimations(R.style.ShareDialogAnim)
        val title = window.findViewById<TextView>(R.id.title)
        title.text = titStr
        val detial1 = window.findViewById<TextView>(R.id.detial1)
        detial1.text = contentStr
        val btn1 = window.findViewById<ShapeView>(R.id.btn1)
        val btn2 = window.findViewById<ShapeView>(R.id.btn2)

        // The text is assigned whether or not the button ends up visible.
        btn1.setViewVisible(btn1Str.isNotEmpty()).also { btn1.text = btn1Str }
        btn2.setViewVisible(btn2Str.isNotEmpty()).also { btn2.text = btn2Str }
        btn1.setDebouncedClickListener {
            dialog.dismiss()
            funa.invoke()
        }

        btn2.setDebouncedClickListener {
            dialog.dismiss()
            funb.invoke()
        }
    }

    /**
     * A single-button notice that is not cancelable. The button takes the given name, dismisses
     * and runs func.
     */
    fun showDispatchingDialog(
            context: Context,
            contentStr: String,
            titStr: String = "提示",
            btnName: String,
            func: () -> Unit
    ) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        window.setContentView(R.layout.dialog_dispatching)
        window.setWindowAnimations(R.style.ShareDialogAnim)
        val title = window.findViewById<TextView>(R.id.title)
        title.text = titStr
        val detial1 = window.findViewById<TextView>(R.id.detial1)
        detial1.text = contentStr


        val btn1 = window.findViewById<ShapeView>(R.id.btn1)
        btn1.text = btnName
        btn1.setDebouncedClickListener {
            dialog.dismiss()
            func.invoke()
        }
    }

    /**
     * Asks for an exchange code. The keyboard flags match the transfer dialog so the field can
     * receive input. Confirm is blocked with a toast while the field is empty.
     */
    fun showChangeCoupon(context: Context, listener: PayStateListener) {
        val dialog = AlertDialog.Builder(context, R.style.ScaleDialogAnim).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        window.setContentView(R.layout.dialog_change_coupon)
        window.setWindowAnimations(R.style.ShareDialogAnim)
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        window.decorView.setPadding(0, 0, 0, 0)
        val btn1 = window.findViewById<ShapeView>(R.id.confirm)
        val edittext = window.findViewById<EditText>(R.id.edittext)
        val cancel = window.findViewById<ImageView>(R.id.close)
        // The EditText and the dialog are wrapped in Ref.ObjectRef holders, so the listener reads
        // them through element.
        btn1.setDebouncedClickListener {
            if (edittext.length() == 0) {
                Toast.makeText(context, "请输入兑换码", Toast.LENGTH_SHORT).show()
                return@setDebouncedClickListener
            }
            // Trims the code, refuses one of blanks only, then hands it on and closes the dialog.
            ExchangeCodeConfirmListener(Ref.ObjectRef<EditText>().apply { element = edittext }, context, listener,
                    Ref.ObjectRef<AlertDialog>().apply { element = dialog }).invoke()
         }

        // Cancel dismisses first and then hides the keyboard. No callback runs.
        cancel.setDebouncedClickListener {
            dialog.dismiss()
            (edittext.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(edittext.windowToken, 0)
        }

    }

    /**
     * Plays a looping video in a dialog that is not cancelable. The close image stops playback and
     * dismisses.
     */
    fun showOpenVideo(context: Context) {
        val dialog = AlertDialog.Builder(context, R.style.ScaleDialogAnim).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        window.setContentView(R.layout.dialog_open_video)
        window.setWindowAnimations(R.style.ShareDialogAnim)
        window.decorView.setPadding(0, 0, 0, 0)
        val cancel = window.findViewById<ImageView>(R.id.close)
        // The ObjectRef holder lets the prepared listener, the completion listener and the setup
        // action share one VideoView reference.
        val vd = Ref.ObjectRef<VideoView>().apply { element = window.findViewById<VideoView>(R.id.vd) }
        //判断视频播放完成，准备，多次循环播放
        vd.element.setOnPreparedListener(VideoLoopPreparedListener(vd))
        vd.element.setOnCompletionListener(VideoLoopCompletionListener(vd))
        // The setup action runs inside tryQuietly, given the context and the holder.
        tryQuietly(VideoSetupAction(context, vd))
        // Playback is stopped before the dialog goes away, so the video does not keep running
        // behind it.
        cancel.setDebouncedClickListener {
            vd.element.stopPlayback()
            dialog.dismiss()
        }

    }

    /**
     * A non-cancelable notice whose only wired button dismisses and shows a toast saying the
     * unsubscribe request was sent. The toast uses the dialog's own context.
     */
    fun showSubscribe(context: Context, stock: String) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        window.setContentView(R.layout.dialog_subscribe)
        window.setWindowAnimations(R.style.ShareDialogAnim)
        val btn2 = window.findViewById<ShapeView>(R.id.btn2)
        btn2.setDebouncedClickListener {

            dialog.dismiss()
            Toast.makeText(dialog.context, "已发送退订申请，请等待处理", Toast.LENGTH_SHORT).show()
         }

    }

    /**
     * Asks why the ride is ending, with three radio-style rows. finish_cause is 0 until a row is
     * picked, and the button does nothing while it is 0.
     */
    fun showFinishCause(
            context: Context,
            data: FinishOrderStatusBean,
            param: PayStateListener
    ) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        window.decorView.setPadding(0, 0, 0, 0)
        val attributes = window.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = attributes
        window.setContentView(R.layout.dialog_finish_cause)
        window.setWindowAnimations(R.style.ShareDialogAnim)
        val finish_check_lin_no = window.findViewById<LinearLayout>(R.id.finish_check_lin_no)
        val finish_check_lin_location = window.findViewById<LinearLayout>(R.id.finish_check_lin_location)
        val finish_check_lin_out = window.findViewById<LinearLayout>(R.id.finish_check_lin_out)
        val finish_check_bt = window.findViewById<ShapeView>(R.id.finish_check_bt)
        val finish_check_check_no = window.findViewById<ImageView>(R.id.finish_check_check_no)
        val finish_check_check_location = window.findViewById<ImageView>(R.id.finish_check_check_location)
        val finish_check_check_out = window.findViewById<ImageView>(R.id.finish_check_check_out)
        var finish_cause = 0

        finish_check_lin_no.setDebouncedClickListener {
            // Picking the row that is already selected changes nothing. Otherwise this row's icon
            // is set to chosen, the other two to not chosen, and the button label is updated.
            if (finish_cause != 1) {
                finish_cause = 1
                finish_check_check_no.setImageResource(R.drawable.icon_is_chose)
                finish_check_check_location.setImageResource(R.drawable.icon_no_chose)
                finish_check_check_out.setImageResource(R.drawable.icon_no_chose)
                finish_check_bt.text = "结束行程"
            }
        }
        finish_check_lin_location.setDebouncedClickListener {
            if (finish_cause != 2) {
                finish_cause = 2
                finish_check_check_no.setImageResource(R.drawable.icon_no_chose)
                finish_check_check_location.setImageResource(R.drawable.icon_is_chose)
                finish_check_check_out.setImageResource(R.drawable.icon_no_chose)
                finish_check_bt.text = "返回"
            }
        }
        finish_check_lin_out.setDebouncedClickListener {
            if (finish_cause != 3) {
                finish_cause = 3
                finish_check_check_no.setImageResource(R.drawable.icon_no_chose)
                finish_check_check_location.setImageResource(R.drawable.icon_no_chose)
                finish_check_check_out.setImageResource(R.drawable.icon_is_chose)
                finish_check_bt.text = "结束行程"
            }
        }
        // Causes 1 and 3 report their number through onValueSelected and dismiss. Cause 2
        // dismisses without reporting, matching its back label.
        finish_check_bt.setDebouncedClickListener {
            when (finish_cause) {
                1 -> {
                    param.onValueSelected(1)
                    dialog.dismiss()
                }
                2 -> {
                    dialog.dismiss()
                }
                3 -> {
                    param.onValueSelected(3)
                    dialog.dismiss()
                }
                else -> {

                }
            }
        }
    }

    /**
     * Like showFinishCause, but with caller-supplied title, message and labels for rows 2 and 3,
     * plus a fourth "other" row that shows a free-text field. The close image hides the keyboard
     * and dismisses.
     */
    fun showCancelUseBike(
            context: Context,
            title: String,
            msg: String,
            choose2: String,
            choose3: String,
            param: PayStateListener
    ) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        window.decorView.setPadding(0, 0, 0, 0)
        val attributes = window.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = attributes
        window.setContentView(R.layout.dialog_cancel_use_bike)
        window.setWindowAnimations(R.style.ShareDialogAnim)
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the free-text field open the soft keyboard inside
        // this dialog.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        val finish_check_lin_no = window.findViewById<LinearLayout>(R.id.finish_check_lin_no)
        val finish_check_lin_location = window.findViewById<LinearLayout>(R.id.finish_check_lin_location)
        val finish_check_lin_out = window.findViewById<LinearLayout>(R.id.finish_check_lin_out)
        val finish_check_lin_other = window.findViewById<LinearLayout>(R.id.finish_check_lin_other)
        val finish_check_bt = window.findViewById<ShapeView>(R.id.finish_check_bt)
        val finish_check_check_no = window.findViewById<ImageView>(R.id.finish_check_check_no)
        val finish_check_check_location = window.findViewById<ImageView>(R.id.finish_check_check_location)
        val finish_check_check_out = window.findViewById<ImageView>(R.id.finish_check_check_out)
        val finish_check_check_other = window.findViewById<ImageView>(R.id.finish_check_check_other)
        val cancel_use_bike_edit = window.findViewById<EditText>(R.id.cancel_use_bike_edit)
        val cancel = window.findViewById<ImageView>(R.id.close)
        val cancel_use_bike_title = window.findViewById<TextView>(R.id.cancel_use_bike_title)
        cancel_use_bike_title.text = title
        val cancel_use_bike_msg = window.findViewById<TextView>(R.id.cancel_use_bike_msg)
        cancel_use_bike_msg.text = msg
        val cancel_use_bike_choose2 = window.findViewById<TextView>(R.id.cancel_use_bike_choose2)
        cancel_use_bike_choose2.text = choose2
        val cancel_use_bike_choose3 = window.findViewById<TextView>(R.id.cancel_use_bike_choose3)
        cancel_use_bike_choose3.text = choose3

        // Holds the selected row: 0 for none, then 1 to 4. Every row listener updates all four
        // icons and the text field's visibility so they stay consistent.
        var finish_cause = 0

        finish_check_lin_no.setDebouncedClickListener {
            if (finish_cause != 1) {
                finish_cause = 1
                finish_check_check_no.setImageResource(R.drawable.icon_is_chose)
                finish_check_check_location.setImageResource(R.drawable.icon_no_chose)
                finish_check_check_out.setImageResource(R.drawable.icon_no_chose)
                finish_check_check_other.setImageResource(R.drawable.icon_no_chose)
                cancel_use_bike_edit.visibility = View.GONE
                finish_check_bt.text = "结束行程"
            }
        }
        finish_check_lin_location.setDebouncedClickListener {
            if (finish_cause != 2) {
                finish_cause = 2
                finish_check_check_no.setImageResource(R.drawable.icon_no_chose)
                finish_check_check_location.setImageResource(R.drawable.icon_is_chose)
                finish_check_check_out.setImageResource(R.drawable.icon_no_chose)
                finish_check_check_other.setImageResource(R.drawable.icon_no_chose)
                cancel_use_bike_edit.visibility = View.GONE
                finish_check_bt.text = "返回"
            }
        }
        finish_check_lin_out.setDebouncedClickListener {
            if (finish_cause != 3) {
                finish_cause = 3
                finish_check_check_no.setImageResource(R.drawable.icon_no_chose)
                finish_check_check_location.setImageResource(R.drawable.icon_no_chose)
                finish_check_check_out.setImageResource(R.drawable.icon_is_chose)
                finish_check_check_other.setImageResource(R.drawable.icon_no_chose)
                cancel_use_bike_edit.visibility = View.GONE
                finish_check_bt.text = "结束行程"
            }
        }
        // Only the "other" row shows the text field; all the other rows hide it again.
        finish_check_lin_other.setDebouncedClickListener {
            if (finish_cause != 4) {
                finish_cause = 4
                finish_check_check_no.setImageResource(R.drawable.icon_no_chose)
                finish_check_check_location.setImageResource(R.drawable.icon_no_chose)
                finish_check_check_out.setImageResource(R.drawable.icon_no_chose)
                finish_check_check_other.setImageResource(R.drawable.icon_is_chose)
                cancel_use_bike_edit.visibility = View.VISIBLE
                finish_check_bt.text = "结束行程"
            }
        }
        // Rows 1 to 3 report their number with the same Constants.CancelUseBikeReason.rent reason.
        // Row 4 reports the typed text instead.
        finish_check_bt.setDebouncedClickListener {
            when (finish_cause) {
                1 -> {
                    param.onSelected(1,
                            Constants.CancelUseBikeReason.rent
                    )
                    dialog.dismiss()
                }
                2 -> {
                    param.onSelected(2,
                            Constants.CancelUseBikeReason.rent
                    )
                    dialog.dismiss()
                }
                3 -> {
                    param.onSelected(3,
                            Constants.CancelUseBikeReason.rent
                    )
                    dialog.dismiss()
                }
                4 -> {
                    // An empty field is rejected with a toast and the dialog stays open. Text made
                    // only of spaces is not empty and passes.
                    if (cancel_use_bike_edit.text.isNullOrEmpty()) {
                        Toast.makeText(context, "请输入具体原因", Toast.LENGTH_SHORT).show()
                        return@setDebouncedClickListener
                    }
                    param.onSelected(4,
                                    cancel_use_bike_edit.text.toString())
                    dialog.dismiss()

                }
                else -> {

                }
            }
        }
        cancel.setDebouncedClickListener {
            (cancel_use_bike_edit.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(cancel_use_bike_edit.windowToken, 0)
            dialog.dismiss()

        }
    }

    /**
     * Warns how many days remain before the deposit-free benefit expires. The text is built from
     * coloured segments of size 14, and the button dismisses and runs func. The dialog is
     * cancelable.
     */
    fun showFinishAfter(context: Context, day: String, func: () -> Unit) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(true)
        val window = dialog.window
        window.setContentView(R.layout.dialog_finish_after)
        window.setWindowAnimations(R.style.ShareDialogAnim)

        val finish_check_after_bt = window.findViewById<ShapeView>(R.id.finish_check_after_bt)
        val msg = window.findViewById<ShapeView>(R.id.detial1)
        // appendText is called in display order, so reordering these calls changes the sentence.
        msg.appendText("您的免押权益将在", R.color.color_666666, 14)
        msg.appendText("${day}天", R.color.color_fd4d00, 14)
        msg.appendText("后失效\n失效后您的", R.color.color_666666, 14)
        msg.appendText("新人优惠、会员、优惠券、芒果币", R.color.color_fd4d00, 14)
        msg.appendText("权益将全部失效，请及时续卡", R.color.color_666666, 14)

        finish_check_after_bt.setDebouncedClickListener {
            dialog.dismiss()
            func.invoke()
        }

    }

    /**
     * A brake-check reminder with one coloured phrase. The only button just dismisses.
     */
    fun showStopBike(context: Context) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        window.setContentView(R.layout.dialog_stop_bike)
        window.setWindowAnimations(R.style.ShareDialogAnim)

        val btn = window.findViewById<ShapeView>(R.id.iknow)
        val msg = window.findViewById<ShapeView>(R.id.detial1)
        msg.appendText("    为了您的骑行安全，请在骑行前仔细\n", R.color.color_666666, 14)
        msg.appendText("检查刹车功能", R.color.color_fd4d00, 14)
        msg.appendText("是否完好，祝您一路平安！", R.color.color_666666, 14)

        btn.setDebouncedClickListener {
            dialog.dismiss()
        }


    }

    /**
     * Confirms going back from the photo step. btn1 only dismisses, while btn2 dismisses and runs
     * func.
     */
    fun showGobackPicture(context: Context, func: () -> Unit) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        window.setContentView(R.layout.dialog_goback_picture)
        window.setWindowAnimations(R.style.ShareDialogAnim)

        val btn1 = window.findViewById<ShapeView>(R.id.btn1)
        val btn2 = window.findViewById<ShapeView>(R.id.btn2)
        btn1.setDebouncedClickListener {
            dialog.dismiss()

        }

        btn2.setDebouncedClickListener {
            dialog.dismiss()
            func.invoke()
        }
    }

    /**
     * Announces num dispatch-fee coupons. The inline clickable phrase dismisses and runs funb, and
     * the bottom button dismisses and runs func. It keeps the default cancelable setting.
     */
    fun showDispatchCard(
            context: Context,
            num: String,
            funb: () -> Unit,
            func: () -> Unit
    ) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        val window = dialog.window
        window.setContentView(R.layout.dialog_dispatch_card)
        window.setWindowAnimations(R.style.ShareDialogAnim)
        val btn1 = window.findViewById<ShapeView>(R.id.finish_check_after_bt)
        val msg = window.findViewById<ShapeView>(R.id.detial1)
        msg.appendText("恭喜您获得", R.color.color_666666, 14)
        msg.appendText("${num}张调度费抵扣券", R.color.color_fd4d00, 14)
        msg.appendText("，您可以到", R.color.color_666666, 14)
        // The message view is passed to appendClickableText so the phrase can be made clickable
        // inside that same view.
        msg.appendClickableText("我的卡券>调度费抵用券", R.color.color_0f9cf1, 14, msg) {
            dialog.dismiss()
            funb.invoke()
        }
        msg.appendText("查看快去解锁新的骑行体验吧！", R.color.color_666666, 14)

        btn1.setDebouncedClickListener {
            dialog.dismiss()
            func.invoke()

        }
    }

    /**
     * Shows a coupon image. Tapping it runs func and then dismisses. skipMemoryCache(true) makes
     * Glide bypass its memory cache for this load.
     */
    fun showCouponImage(context: Context, img_url: String, func: () -> Unit) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(true)
        val window = dialog.window
        window.setContentView(R.layout.dialog_coupon)
        window.setWindowAnimations(R.style.ShareDialogAnim)
        val img = window.findViewById<ImageView>(R.id.img_coupon)
        Glide.with(context).load(img_url).skipMemoryCache(true).into(img)
        // Here the callback runs before dismiss, the reverse of most dialogs in this object.
        img.setDebouncedClickListener {
            func.invoke()
            dialog.dismiss()
        }

    }

    /**
     * An arrears warning built from three size-16 segments. The button runs func and then
     * dismisses, and back can cancel it.
     */
    fun showNotEnough(context: Context, func: () -> Unit) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(true)
        val window = dialog.window
        window.setContentView(R.layout.dialog_not_enough)
        window.setWindowAnimations(R.style.ShareDialogAnim)
        val btn1 = window.findViewById<ShapeView>(R.id.btn2)
        val msg = window.findViewById<ShapeView>(R.id.detial1)
        msg.appendText("骑行中", R.color.gra33, 16)
        msg.appendText("欠费10元以上将断电并结束行程\n", R.color.color_fd4d00, 16)
        msg.appendText("请提前充值车费", R.color.gra33, 16)
        btn1.setDebouncedClickListener {
            func.invoke()
            dialog.dismiss()

        }

    }

    /**
     * A cancelable notice with a pay button that runs func and then dismisses, and an image that
     * only dismisses.
     */
    fun showNotPay(context: Context, func: () -> Unit) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(true)
        val window = dialog.window
        window.setContentView(R.layout.dialog_not_pay)
        window.setWindowAnimations(R.style.ShareDialogAnim)
        val btn1 = window.findViewById<ShapeView>(R.id.btn2)
        val btn2 = window.findViewById<ImageView>(R.id.img_cancel)

        btn2.setDebouncedClickListener {
            dialog.dismiss()

        }
        btn1.setDebouncedClickListener {
            func.invoke()
            dialog.dismiss()

        }

    }

    /**
     * Confirms early termination of a rental; the text notes the penalty percentage. btnOne is
     * bound to the view with id btn2 and only dismisses. btnTwo is bound to id btn1, dismisses and
     * runs func.
     */
    fun showApplyTerminate(context: Context, func: () -> Unit) {
        val dialog = AlertDialog.Builder(context, R.style.ShareDialogAnim).create()
        dialog.show()
        dialog.setCancelable(false)
        val window = dialog.window
        window.setContentView(R.layout.dialog_apply)
        window.setWindowAnimations(R.style.ShareDialogAnim)

        val content1 = window.findViewById<ShapeView>(R.id.detial1)
        content1.appendText("提前退租，需支付违约金，违约金为乙方\n已支付租金的", R.color.gra33, 14)
        content1.appendText("50%", R.color.color_fd4d00, 14)
        content1.appendText("，确定退租吗？", R.color.gra33, 14)
        val btnOne = window.findViewById<ShapeView>(R.id.btn2)
        val btnTwo = window.findViewById<ShapeView>(R.id.btn1)
        btnOne.setDebouncedClickListener {
            dialog.dismiss()
        }

        btnTwo.setDebouncedClickListener {
            dialog.dismiss()
            func.invoke()
        }
    }

    /**
     * A bottom sheet grid of image URLs. Picking one is handled by ListItemPickListener, which
     * receives the list, the callback and the dialog holder. Back or an outside touch cancels
     * without a pick.
     */
    fun showPhotoPicker(context: Context, list: ArrayList<String>, func: (String) -> Unit) {
        val photoDialog = AlertDialog.Builder(context, R.style.Dialog_Trans).create()
        photoDialog.setCancelable(true)
        photoDialog.setCanceledOnTouchOutside(true)
        photoDialog.show()
        val window = photoDialog.window
        window.setGravity(Gravity.BOTTOM)
        window.decorView.setPadding(0, 0, 0, 0)
        var attributes = window.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = attributes
        window.setContentView(R.layout.dialog_photo)
        window.setWindowAnimations(R.style.Dialog_Trans)
        val grid = window.findViewById<GridView>(R.id.gview)
        // A new adapter is built for each call from the given list.
        grid.adapter = PhotoGridAdapter(context, list)

        grid.onItemClickListener = ListItemPickListener(
                list, func, Ref.ObjectRef<AlertDialog>().apply { element = photoDialog })
    }

    /**
     * A bottom sheet confirming invoice details. The tax-number row is shown only for type 0, and
     * OK dismisses and runs func.
     */
    fun showReceiptDialog(
            context: Context,
            receipt_title: String,
            taxnumber: String,
            email: String,
            type: Int,
            func: () -> Unit
    ) {
        val dialog = AlertDialog.Builder(context, R.style.Dialog_Trans).create()
        dialog.setCancelable(true)
        dialog.show()
        val window = dialog.window
        window.setGravity(Gravity.BOTTOM)
        window.decorView.setPadding(0, 0, 0, 0)
        val attributes = window.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = attributes
        window.setContentView(R.layout.dialog_receipt)
        window.setWindowAnimations(R.style.Dialog_Trans)
        val tv_receipt_title = window.findViewById<TextView>(R.id.tv_receipt_title)
        val tv_taxnumber = window.findViewById<TextView>(R.id.tv_taxnumber)
        val tv_email = window.findViewById<TextView>(R.id.tv_email)
        val btn_ok = window.findViewById<ShapeView>(R.id.btn_ok)
        val ll_taxnumber = window.findViewById<LinearLayout>(R.id.ll_taxnumber)
        // Any type other than 0 hides the tax-number row, although its text is still filled.
        ll_taxnumber.setViewVisible(type == 0)
        tv_receipt_title.text = receipt_title
        tv_taxnumber.text = taxnumber
        tv_email.text = email

        btn_ok.setDebouncedClickListener {
            dialog.dismiss()
            func.invoke()

        }
    }

    /**
     * 适配器
     */
    class PhotoGridAdapter(val context: Context, val items: ArrayList<String>) : BaseAdapter() {

        /**
         * Inflates a new item view with no parent on every call and loads the URL at position into
         * its image through Glide.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val photoShow = LayoutInflater.from(context).inflate(R.layout.item_photo, null)
            val image = photoShow.findViewById<ImageView>(R.id.image)
            Glide.with(context).load(items[position]).into(image)
            return photoShow
        }

        /**
         * The item is the URL string at that position.
         */
        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getCount(): Int {
            return items.size
        }

        /**
         * The position doubles as the id, so ids are only stable while the list is unchanged.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }
}
