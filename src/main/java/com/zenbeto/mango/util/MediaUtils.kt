/*
 * Groups helpers for loading images and GIFs through Glide 3, reading screen size and GPS state,
 * and formatting durations and ISO dates. Each image method builds one Glide request and hands it
 * to a GlideDrawableImageViewTarget subclass. loadGifWithCallback pairs ImageTarget with
 * GlideLoadListener, so its callback runs once the GIF's frames have played. Date text goes from
 * formatIsoDate through convertDateFormat to parseDate, which parses in the zone built from
 * timeZoneOffset. The only shared members are that constant offset and the instance reference, so
 * calls need no particular order.
 */
package com.zenbeto.mango.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget
import com.bumptech.glide.request.target.Target
import com.zenbeto.mango.core.app.BaseApp
import com.zenbeto.mango.core.component.glide.GlideRoundTransform
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlin.jvm.internal.Ref

/**
 * 放一些图片加载、屏幕、日期相关的 util function.
 */
object MediaUtils {
    /**
     * Gives Java callers the singleton as a plain static field named instance.
     */
    @JvmField
    val instance: MediaUtils = this



    /**
     * 不足两位时补零
     */
    private fun toTwoDigits(l: Long): String {
        // Pads to two digits: 7 gives "07", 123 gives "123", and zero or any negative value gives
        // "00".
        return if (l <= 0) "00" else if (l < 10) "0$l" else "" + l.toString()
    }

    /**
     * 将毫秒转化成时间
     */
    fun formatDuration(duration: Long): String {

        val MILLIS_IN_SECOND = (1000).toLong()
        val SECONDS_IN_MINUTE = (60).toLong()
        val MINUTES_IN_HOUR = (60).toLong()

        val MILLIS_IN_MINUTE = MILLIS_IN_SECOND * SECONDS_IN_MINUTE
        val MILLIS_IN_HOUR = MILLIS_IN_MINUTE * MINUTES_IN_HOUR


        // Picks the format by size, and only the seconds-only branch skips padding. For example,
        // 45300 ms gives "45秒", while 3725000 ms gives 1 hour, then 125000 left gives 2 minutes,
        // then 5000 left gives 5 seconds: "01小时02分05秒".
        return when {
            // 小于1分钟
            duration < MILLIS_IN_MINUTE -> {
                ((duration % MILLIS_IN_MINUTE) / MILLIS_IN_SECOND).toString() + "秒"
            }
            // 大于1分钟  小于1小时
            duration in MILLIS_IN_MINUTE..MILLIS_IN_HOUR - 1 -> {
                // Here duration is under an hour, so the hour modulo leaves it unchanged; 125000
                // ms gives "02分05秒".
                toTwoDigits((duration % MILLIS_IN_HOUR) / MILLIS_IN_MINUTE) +
                        "分" + toTwoDigits((duration % MILLIS_IN_MINUTE) / MILLIS_IN_SECOND) + "秒"
            }
            // 大于1小时
            else -> {
                // Hours are not folded into days, so 90000000 ms gives "25小时00分00秒".
                toTwoDigits(duration / MILLIS_IN_HOUR) + "小时" +
                        toTwoDigits((duration % MILLIS_IN_HOUR) / MILLIS_IN_MINUTE) +
                        "分" + toTwoDigits((duration % MILLIS_IN_MINUTE) / MILLIS_IN_SECOND) + "秒"
            }
        }
    }

    /**
     * 参数说明：
     * @param Image 展示的 imageView
     * @param radius 圆角角度
     */
    fun loadRoundedImage(context: Context, src: String, Image: ImageView,
                         radius: Int, width: Int? = null, height: Int? = null) {
        // CenterCrop runs before GlideRoundTransform, so the corners are rounded on the already
        // cropped bitmap. DiskCacheStrategy.ALL stores both the source and the transformed result.
        Glide.with(context)
                .load(src)
                .transform(CenterCrop(context), GlideRoundTransform(context, radius))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .crossFade()
                .apply {
                    // The size override applies only when both width and height are given; if
                    // either is null, Glide sizes the image from the view.
                    if (width != null && height != null) {
                        override(width, height)
                    }
                }
                .into(Image)
    }

    /**
     * 加载、设置 placeholder
     */
    fun loadImageWithPlaceholder(context: Context, src: String, view: ImageView, placeHolder: Int) {
        // 加载完成后由 DrawableTarget 替换为已加载的 drawable
        val drawable = Ref.ObjectRef<Drawable?>()
        // The holder starts with the placeholder drawable, which Glide also shows until the load
        // finishes; DrawableTarget later puts the loaded drawable into this same holder.
        drawable.element = ContextCompat.getDrawable(context, placeHolder)
        Glide.with(context)
                .load(src)
                .placeholder(drawable.element)
                .crossFade()
                .into(DrawableTarget(drawable, view, view))
    }

    /**
     * Shows the result through the parent target, which draws into the view argument, and then
     * records it in the shared holder.
     */
    class DrawableTarget(private val holder: Ref.ObjectRef<Drawable?>,
                         private val  imageView: ImageView,
                         view: ImageView)
        : GlideDrawableImageViewTarget(view) {

        override fun onResourceReady(resource: GlideDrawable?,
                                     animation: GlideAnimation<in GlideDrawable>?) {
            super.onResourceReady(resource, animation)
            // Runs after super, so the holder changes only once the view already shows the
            // resource.
            holder.element = resource
        }


    }
    /**
     * 获取屏幕宽度
     */
    fun getScreenWidth(context: Context): Int {
        // Reads the default display's metrics in pixels; getScreenHeight repeats this and returns
        // the height instead.
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val outMetrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(outMetrics)
        return outMetrics.widthPixels
    }

    /**
     * 获取屏幕高度
     */
    fun getScreenHeight(context: Context): Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val outMetrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(outMetrics)
        return outMetrics.heightPixels
    }

    /**
     * 判断 GPS 是否开启
     */
    fun isGpsEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Checks only the GPS provider, so network-based location being on does not make this
        // true.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * 加载 GIF 并添加回调
     */
    fun loadGifWithCallback(resId: Int, img: ImageView, func: () -> Unit = {}) {
        // Uses the application context from BaseApp, so the request does not follow an activity
        // lifecycle. NONE turns off disk caching, and dontAnimate shows the result without a
        // cross-fade.
        Glide.with(BaseApp.context)
                .load(resId)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .listener(GlideLoadListener(func))
                .into(ImageTarget(img, img, 1))
    }


    /**
     * 将 UTC 格式的日期格式转化为普通格式
     */
    fun formatIsoDate(timeStr: String): String {
        // Parses the UTC text as GMT and reformats it as a calendar day in the device's default
        // time zone, so the day can differ from the one written in the input.
        return convertDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd", timeStr)
    }


    private fun convertDateFormat(
            formFormat: String,
            toFormat: String,
            timeStr: String
    ): String {
        // toSdf keeps the default time zone, unlike the parser built in parseDate.
        val toSdf = SimpleDateFormat(toFormat)
        val date = parseDate(formFormat, timeStr)
        return toSdf.format(date)
    }

    /**
     * parseDate appends this to "GMT" to form the ID of the time zone used for parsing.
     */
    private val timeZoneOffset: Int = 0


    private fun parseDate(
            format: String,
            timeStr: String
    ): Date {
        val formater = SimpleDateFormat(format)
        // The pattern quotes 'Z' as literal text, so this zone, not the input, decides which
        // instant the parsed fields mean.
        formater.timeZone = TimeZone.getTimeZone("GMT" + timeZoneOffset)
        try {
            return formater.parse(timeStr)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // On a ParseException, the stack trace is printed and the current time is returned, so bad
        // input yields today's date instead of an error.
        return Date()
    }

    /**
     * Passes the loop count to the parent target; loadGifWithCallback uses it to play the GIF
     * once.
     */
    class ImageTarget(private val imageView: ImageView, view2: ImageView, i: Int)
        : GlideDrawableImageViewTarget(view2, i)

    /**
     * Gif 加载回调
     */
    class GlideLoadListener(private val callback: () -> Unit) : RequestListener<Int, GlideDrawable> {
        override fun onException(
                e: Exception?,
                p1: Int?,
                p2: Target<GlideDrawable>?,
                p3: Boolean
        ): Boolean {
            // Returning false lets Glide run the target's normal failure handling; the callback
            // never runs when loading fails.
            return false
        }

        override fun onResourceReady(p0: GlideDrawable?, p1: Int?, p2: Target<GlideDrawable>?, p3: Boolean, p4: Boolean): Boolean {

            // The loaded resource must be a GifDrawable, since any other drawable makes this cast
            // throw.
            val gifDrawable = p0 as GifDrawable
            val gifDecoder = gifDrawable.decoder
            val frameCount = gifDrawable.frameCount
            var totalDuration: Long = 0
            // Adds up each frame's delay in milliseconds; for example, 10 frames of 100 ms give
            // 1000, which is one full playback.
            for (i in 0 until frameCount) {
                val duration = gifDecoder.getDelay(i)
                totalDuration += duration.toLong()
            }
            // 所有帧播放完后执行回调
            Handler().postDelayed({
                callback()
            }, totalDuration)
            // Returning false lets the target still display the drawable and start the animation.
            return false
        }


    }
}
