package com.zenbeto.mango.core.wegdit.banner

import android.content.Context
import android.support.annotation.LayoutRes
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zenbeto.mango.core.R

/**
 * 轮播图：每页由同一个布局生成，Adapter 填充，Delegate 响应点击；多于一页时可自动轮播。
 */
class BGABanner @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** Fills one page's view with its model. */
    fun interface Adapter {
        fun fillBannerItem(banner: BGABanner, itemView: View, model: Any?, position: Int)
    }

    /** A tap on one page. */
    fun interface Delegate {
        fun onBannerItemClick(banner: BGABanner, itemView: View, model: Any?, position: Int)
    }

    private val pager = ViewPager(context)
    private val indicator: LinearLayout
    private val dots: LinearLayout

    private var adapter: Adapter? = null
    private var delegate: Delegate? = null
    private var models: List<Any?> = emptyList()
    private var autoPlayAble = true
    private var autoPlayInterval = 3000

    private val autoPlay = object : Runnable {
        override fun run() {
            if (models.size > 1) pager.setCurrentItem((pager.currentItem + 1) % models.size, true)
            postDelayed(this, autoPlayInterval.toLong())
        }
    }

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        indicator = LayoutInflater.from(context).inflate(R.layout.widget_banner_indicator, this, false) as LinearLayout
        dots = indicator.findViewById(R.id.widget_banner_dots)
        addView(indicator)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                showIndicator(position)
            }
        })
    }

    fun setAutoPlayAble(autoPlayAble: Boolean) {
        this.autoPlayAble = autoPlayAble
        restartAutoPlay()
    }

    fun setAutoPlayInterval(interval: Int) {
        autoPlayInterval = interval
        restartAutoPlay()
    }

    fun setAdapter(adapter: Adapter?) {
        this.adapter = adapter
    }

    fun setDelegate(delegate: Delegate?) {
        this.delegate = delegate
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        pager.addOnPageChangeListener(listener)
    }

    /**
     * One page per model, each inflated from layoutResId.
     */
    fun setData(@LayoutRes layoutResId: Int, models: List<Any?>, tips: List<String>?) {
        this.models = models
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = models.size

            override fun isViewFromObject(view: View, obj: Any) = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val itemView = LayoutInflater.from(context).inflate(layoutResId, container, false)
                adapter?.fillBannerItem(this@BGABanner, itemView, models[position], position)
                itemView.setOnClickListener {
                    delegate?.onBannerItemClick(this@BGABanner, itemView, models[position], position)
                }
                container.addView(itemView)
                return itemView
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
        dots.removeAllViews()
        if (models.size > 1) {
            repeat(models.size) {
                dots.addView(LayoutInflater.from(context).inflate(R.layout.widget_banner_dot, dots, false))
            }
        }
        showIndicator(0)
        restartAutoPlay()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Holding a page pauses the play; letting go starts it again.
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> removeCallbacks(autoPlay)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> restartAutoPlay()
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restartAutoPlay()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(autoPlay)
        super.onDetachedFromWindow()
    }

    private fun restartAutoPlay() {
        removeCallbacks(autoPlay)
        if (autoPlayAble && models.size > 1) postDelayed(autoPlay, autoPlayInterval.toLong())
    }

    private fun showIndicator(position: Int) {
        for (i in 0 until dots.childCount) {
            dots.getChildAt(i).isSelected = i == position
        }
        indicator.visibility = if (dots.childCount > 0) View.VISIBLE else View.GONE
    }
}
