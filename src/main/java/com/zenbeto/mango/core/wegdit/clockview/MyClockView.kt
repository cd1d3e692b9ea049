/*
 * Shows a countdown as four child views (days, hours, minutes, seconds) and ticks it once a second
 * on the Handler created at construction. Attributes from R.styleable.MyClock set the size, color
 * and background shared by all four views, plus an optional caption. setDownCountTime or
 * setTimeRange stores a total in milliseconds and stops any ticking; startCountDown then draws
 * that total once, and after that only the per-second runnable changes the views. The runnable,
 * the running flag and the Handler are shared with resetClock and the attach/detach callbacks.
 * When no unit can count down further, the listener's onFinish fires and ticking stops.
 */
package com.zenbeto.mango.core.wegdit.clockview

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import com.zenbeto.mango.core.R
import com.zenbeto.mango.core.app.tryQuietly
import com.zenbeto.mango.core.util.DisplayUtil
import kotlinx.android.synthetic.main.view_clock_custom.view.*

/**
 * 剩余时间控件
 */
class MyClockView : RelativeLayout {

    private var screenWidth = 0
    private var clockTextSize = 0f
    // Starts as true, so onAttachedToWindow also checks that timerRunnable is non-null before any
    // start. resetClock and the finish branch of the tick set it to false.
    private var running = true
    private var remainingTime: Long = 0
    private var clockText: String = ""  //时分秒后面的备注字符串

    private var handler: Handler? = null
    private var timerRunnable: Runnable? = null
    private var listener: DownCountListener? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        initAttrs(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initAttrs(context, attrs)
    }

    // Both constructors call this. It inflates the layout into this view before touching the child
    // views, then reads the attributes and recycles them before styling the views.
    fun initAttrs(context: Context, attrs: AttributeSet?) {
        View.inflate(context, R.layout.view_clock_custom, this)
        screenWidth = getScreenWidth(context)
        val ta = context.obtainStyledAttributes(attrs, R.styleable.MyClock)

        // The default of 26 is in pixels; each child receives this size after it passes through
        // DisplayUtil.pxToDp.
        clockTextSize =
            ta.getDimension(R.styleable.MyClock_clockTextSize, 26f)
        // getString returns null when the attribute is absent, and assigning that null to the
        // non-null clockText throws, so the assignment runs inside tryQuietly. If it does not
        // complete, clockText keeps "".
        tryQuietly {
            clockText =
                ta.getString(R.styleable.MyClock_clockText)
        }
        val clockTextColor =
            ta.getColor(R.styleable.MyClock_clockTextColor, 0xFFFFFFFF.toInt())
        // -1 is the same ARGB int as 0xFFFFFFFF, so both color defaults are opaque white.
        val clockTextBackground =
            ta.getColor(R.styleable.MyClock_clockTextBackground, -1)
        ta.recycle()


        dayTextView.id = R.id.dayTextView
        hourTextView.id = R.id.hourTextView
        minTextView.id = R.id.minTextView
        secTextView.id = R.id.secTextView

        dayTextView.setClockBackground(clockTextBackground)
        dayTextView.setClockTextSize(DisplayUtil.pxToDp(context, clockTextSize))
        dayTextView.setClockTextColor(clockTextColor)

        hourTextView.setClockBackground(clockTextBackground)
        hourTextView.setClockTextSize(DisplayUtil.pxToDp(context, clockTextSize))
        hourTextView.setClockTextColor(clockTextColor)


        minTextView.setClockBackground(clockTextBackground)
        minTextView.setClockTextSize(DisplayUtil.pxToDp(context, clockTextSize))
        minTextView.setClockTextColor(clockTextColor)


        secTextView.setClockBackground(clockTextBackground)
        secTextView.setClockTextSize(DisplayUtil.pxToDp(context, clockTextSize))
        secTextView.setClockTextColor(clockTextColor)


        // Every view shows "00" until a countdown is drawn; the caption replaces content's text
        // only when one was configured.
        dayTextView.setClockTime("00")
        hourTextView.setClockTime("00")
        minTextView.setClockTime("00")
        secTextView.setClockTime("00")
        if (clockText.isNotEmpty()) {
            content.text = clockText
        }
        handler = Handler()
    }

    private var downCountTime: Long = 0

    fun getDownCountTime() = downCountTime

    /**
     * 设置倒计时的总时间
     *
     * @param downCountTime
     */
    fun setDownCountTime(downCountTime: Long) {
        this.downCountTime = downCountTime
        resetClock()
    }

    // Does nothing until startCountDown has created timerRunnable. After that it cancels queued
    // ticks, clears running and zeroes the display, but keeps downCountTime for the next start.
    fun resetClock() {
        if (timerRunnable != null) {
            handler!!.removeCallbacks(timerRunnable)
            running = false
            dayTextView.setClockTime("00")
            hourTextView.setClockTime("00")
            minTextView.setClockTime("00")
            secTextView.setClockTime("00")
        }
    }


    /**
     * 设置定时器监听器
     *
     * @param timerListener
     */
    fun setDownCountTimerListener(timerListener: DownCountListener) {
        this.listener = timerListener
    }


    /**
     * 设置时间区间
     *
     * @param beginTime 开始时间
     * @param endTime   结束时间
     */
    fun setTimeRange(beginTime: Long, endTime: Long) {
        downCountTime = endTime - beginTime
        resetClock()
    }

    /**
     * 开始倒计时
     */
    fun startCountDown() {

        // The old runnable is removed first so a restart does not leave two chains ticking. Then
        // the full total is drawn, and the first tick comes one second later.
        running = true
        handler!!.removeCallbacks(timerRunnable)
        setTime2Text(getDownCountTime())

        timerRunnable = object : Runnable {
            override fun run() {
                //剩余秒数
                val sec = secTextView.currentValue
                // Nothing shown assigns remainingTime except this decrement, so it goes negative
                // from 0 and the block below runs on every tick; only the displayed values decide
                // the branch.
                remainingTime--
                if (remainingTime <= 0) {
                    // Branches are checked from the smallest unit up. With seconds above zero,
                    // only the seconds view flips. For 00 00 01 00, the minute branch flips
                    // minutes and reloads seconds with "60" before flipping them.
                    if (sec > 0) {   //秒表
                        secTextView.flipDown()
                    } else if (getClockMinValue() - 1 >= 0 && sec == 0) {
                        minTextView.flipDown()
                        secTextView.setClockTime("60")
                        secTextView.flipDown()
                    } else if (getClockHourValue() - 1 >= 0 && getClockMinValue() - 1 < 0 && sec == 0) {
                        hourTextView.flipDown()
                        minTextView.setClockTime("60")
                        minTextView.flipDown()
                        secTextView.setClockTime("60")
                        secTextView.flipDown()
                    } else if (getClockDayValue() - 1 < 0) {
                        //停止timer
                        running = false
                        if (null != listener) {
                            listener!!.onFinish()
                        }
                    } else {
                        // Only days remain here. Hours restart from "24", minutes and seconds from
                        // "60", and the day view is rewritten with its current value (day + 1);
                        // then all four flip.
                        val day = getClockDayValue() - 1

                        Log.e("day----->", "$day    ")
                        secTextView.setClockTime("60")
                        minTextView.setClockTime("60")
                        hourTextView.setClockTime("24")
                        dayTextView.setClockTime("" + (day + 1))
                        secTextView.flipDown()
                        minTextView.flipDown()
                        hourTextView.flipDown()
                        dayTextView.flipDown()
                    }
                }

                // Reposting itself keeps the one-second cadence; after the finish branch running
                // is false and the chain ends.
                if (running) {
                    handler!!.postDelayed(this, 1000)
                } else {
                    handler!!.removeCallbacks(this)

                }
            }
        }
        handler!!.postDelayed(timerRunnable, 1000)
    }

    // Resumes a started countdown one second after reattachment; it removes the runnable first so
    // it is not queued twice.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (running && timerRunnable != null) {
            handler!!.removeCallbacks(timerRunnable)
            handler!!.postDelayed(timerRunnable, 1000)
        }
    }

    // Stops ticks while detached without clearing running, so that reattaching resumes the
    // countdown.
    override fun onDetachedFromWindow() {
        handler!!.removeCallbacks(timerRunnable)
        super.onDetachedFromWindow()
    }

    fun getScreenWidth(context: Context): Int {
        val resources = context.resources
        val dm = resources.displayMetrics
        return dm.widthPixels
    }


    /**
     * 接口
     */
    interface DownCountListener {
        fun onFinish()
    }

    // Example: 90061000 ms is 86400000 + 3600000 + 60000 + 1000, which gives "01" for each unit.
    // Values below 10 get a leading zero.
    private fun setTime2Text(remainingTime: Long) {
        val days = remainingTime / (1000 * 60 * 60 * 24)
        val hourt = (remainingTime - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60)
        val minte =
            (remainingTime - days * (1000 * 60 * 60 * 24) - hourt * (1000 * 60 * 60)) / (1000 * 60)
        val secon =
            (remainingTime - days * (1000 * 60 * 60 * 24) - hourt * (1000 * 60 * 60) - minte * (1000 * 60)) / 1000
        val day = if (days < 10) {   //天
            "0$days"
        } else {
            "$days"
        }
        val hour = if (hourt < 10) {
            "0$hourt"
        } else {
            "$hourt"
        }
        val min = if (minte < 10) {
            "0$minte"
        } else {
            "$minte"
        }
        val sec = if (secon < 10) {
            "0$secon"
        } else {
            "$secon"
        }

        Log.e("时间----》", "${day}  ${hour}  ${min}  ${sec}")

        dayTextView.setClockTime(day)
        hourTextView.setClockTime(hour)
        minTextView.setClockTime(min)
        secTextView.setClockTime(sec)

    }

    /**
     * 获取day
     */
    fun getClockDayValue() = dayTextView.currentValue

    /**
     * 获取hour
     */
    fun getClockHourValue() = hourTextView.currentValue

    /**
     * 获取min
     */
    fun getClockMinValue() = minTextView.currentValue

    /**
     * 获取sec
     */
    fun getClockSecValue() = secTextView.currentValue

    // Values come straight from each view's currentValue via toString, in the order day, hour,
    // minute, second.
    fun getClockRestTime() =
        arrayOf(
            getClockDayValue().toString(),
            getClockHourValue().toString(),
            getClockMinValue().toString(),
            getClockSecValue().toString()
        )
}
