/*
 * Shows a list of strings one at a time in a ViewFlipper with animated transitions, an optional
 * icon and a custom background. The attribute-set constructor reads styled attributes into the
 * fields, then parseAttributes calls initViews, which inflates the layout, applies those values
 * and starts flipping. setTexts passes the strings to fillFlipper, which rebuilds one TextView per
 * string inside the flipper, so initViews must run first.
 */
package com.zenbeto.mango.core.wegdit.marquee

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import com.zenbeto.mango.core.R
import com.zenbeto.mango.core.util.DisplayUtil

class MarqueeTextView : LinearLayout {

    /**
     * Only stores the context; no attributes are parsed and initViews is not called, so the caller
     * must call initViews before setTexts.
     */
    constructor(context: Context) : super(context, null) {
        this.mContext = context
    }

    @Throws(IllegalAccessException::class, InstantiationException::class)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.mContext = context
        parseAttributes(attrs)
    }

    private var contentView: View? = null//LayoutInflater拿到的根布局View
    private var rootLayout: LinearLayout? = null//根布局
    private var flipper: ViewFlipper? = null//滚动器
    private var textList: ArrayList<String>? = null
    private var clickListener: OnTextClickListener? = null//点击事件
    private var mContext: Context? = null

    private var bgColor = 0// 背景颜色
    private var textColor = -0x1// 滚动文字颜色
    private var textSize = 0f// 滚动文字尺寸
    private var drawableRes: Int? = null// 滚动图标
    private var drawablePadding = 0f// 距左侧图标间距
    private var flipInterval = 3000// 滚动间距

    /** 初始化view  */
    @Throws(IllegalAccessException::class, InstantiationException::class)
    fun initViews() {
        // Inflated with no parent, so the layout's root params are dropped; addView below supplies
        // MATCH_PARENT ones.
        contentView = LayoutInflater.from(this.mContext).inflate(R.layout.marquee_textview_layout, null)

        // 初始化参数
        addView(contentView, LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        //布局View
        val image = contentView!!.findViewById(R.id.image) as ImageView

        // getResourceId returns 0 when marquee_drawable is absent, which skips the icon setup.
        if (drawableRes != null && drawableRes != 0) {
            val draw = this.resources.getDrawable(drawableRes!!)
            draw.setBounds(0, 0, draw.minimumWidth, draw.minimumHeight)
            image.setBackgroundResource(drawableRes ?: Int::class.javaObjectType.newInstance())
            // 右间距
            val params = image.layoutParams as LayoutParams
            // Left margin is 19dp in pixels; right margin is drawablePadding, already pixels from
            // getDimension and truncated, so 10.6f gives 10 px.
            params.setMargins(DisplayUtil.dpToPx(context, 19f), 0, drawablePadding.toInt(), 0)
            image.layoutParams = params
        }

        rootLayout = contentView!!.findViewById(R.id.root) as LinearLayout
        // 自定义背景色
        rootLayout!!.setBackgroundColor(bgColor)

        flipper = contentView!!.findViewById(R.id.viewFlipper) as ViewFlipper
        // 出现动画
        flipper!!.inAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_bottom)
        // 消失动画
        flipper!!.outAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_top)
        // 动画间隔(ms)
        flipper!!.flipInterval = flipInterval
        //开始滚动
        flipper!!.startFlipping()
    }

    /** 解析Attributes  */
    @Throws(IllegalAccessException::class, InstantiationException::class)
    private fun parseAttributes(attrs: AttributeSet) {
        // Each getter falls back to its default when the attribute is missing; dimensions come
        // back in pixels, so the 12dp text size default is converted with DisplayUtil and
        // fillFlipper applies it as COMPLEX_UNIT_PX.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MarqueeTextView)
        // 背景颜色
        bgColor = typedArray.getColor(R.styleable.MarqueeTextView_marquee_bg_color, -0x1)
        // 滚动文字颜色
        textColor = typedArray.getColor(R.styleable.MarqueeTextView_marquee_textColor, -0x1)
        // 滚动文字尺寸
        textSize = typedArray.getDimension(R.styleable.MarqueeTextView_marquee_textSize, DisplayUtil.dpToPx(context, 12f).toFloat())
        // 滚动图标
        drawableRes = typedArray.getResourceId(R.styleable.MarqueeTextView_marquee_drawable, 0)
        // 距右侧图标间距
        drawablePadding = typedArray.getDimension(R.styleable.MarqueeTextView_marquee_drawable_padding, 0f)
        // 滚动间距
        flipInterval = typedArray.getInt(R.styleable.MarqueeTextView_marquee_flipTime, 3000)
        typedArray.recycle()


        initViews()
    }

    /** 设置滚动数据  */
    fun setTexts(textArrays: ArrayList<String>, clickListener: OnTextClickListener? = null) {
        //处理数据集
        this.textList = textArrays
        this.clickListener = clickListener
        // 动态设置ViewFlipper
        fillFlipper(textArrays, clickListener)
    }

    /** 动态设置ViewFlipper  */
    fun fillFlipper(textArrays: ArrayList<String>, clickListener: OnTextClickListener? = null) {
        // An empty list returns before removeAllViews, so the previous texts keep cycling.
        if (textArrays.isEmpty()) {
            return
        }
        // Clears old children so each call replaces the items instead of appending.
        flipper!!.removeAllViews()
        for (i in textArrays.indices) {
            val top_news = TextView(this.mContext)
            top_news.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            top_news.gravity = Gravity.CENTER_VERTICAL
            top_news.setTextColor(textColor)
            top_news.text = textArrays[i]
            // All TextViews share one listener; onClick receives the clicked TextView, so a
            // handler can tell items apart by its text.
            if (clickListener != null) {
                top_news.setOnClickListener(clickListener)
            }
            flipper!!.addView(top_news, LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    /** 释放资源  */
    fun release() {
        // Returns early when initViews never ran or release already ran; nulling contentView below
        // makes a second call do nothing.
        if (contentView == null) {
            return
        }

        if (flipper != null) {
            //停掉轮播
            flipper!!.stopFlipping()
            //移除子View
            flipper!!.removeAllViews()
            //释放资源
            flipper = null
        }
        contentView = null
    }

    /** 自定义点击事件接口 **/
    interface OnTextClickListener : View.OnClickListener {
        /**
         * Redeclares onClick with a non-null View, so implementers receive v without a null check.
         */
        override fun onClick(v: View)
    }
}
