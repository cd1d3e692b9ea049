package com.zenbeto.mango.core.wegdit.list

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.zenbeto.mango.core.R

/**
 * 星级评分条：点击第 n 颗星评 n 分，isClickable 为 false 时不响应
 */
class RatingBarView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    interface OnRatingChangeListener {
        fun onRatingChanged(rating: Float)
    }

    private var listener: OnRatingChangeListener? = null
    private val emptyRes: Int
    private val fillRes: Int

    init {
        orientation = HORIZONTAL
        val ta = context.obtainStyledAttributes(attrs, R.styleable.RatingBarView)
        val count = ta.getInt(R.styleable.RatingBarView_rb_starCount, 5)
        val size = ta.getDimensionPixelSize(R.styleable.RatingBarView_rb_starSize, LayoutParams.WRAP_CONTENT)
        val gap = ta.getDimensionPixelSize(R.styleable.RatingBarView_rb_starGap, 0)
        emptyRes = ta.getResourceId(R.styleable.RatingBarView_rb_starEmpty, R.drawable.widget_star_empty)
        fillRes = ta.getResourceId(R.styleable.RatingBarView_rb_starFill, R.drawable.widget_star_fill)
        ta.recycle()

        for (i in 0 until count) {
            val star = ImageView(context)
            star.setImageResource(emptyRes)
            val lp = LayoutParams(size, size)
            if (i > 0) lp.leftMargin = gap
            star.setOnClickListener {
                if (isClickable) {
                    setRating(i + 1)
                    listener?.onRatingChanged((i + 1).toFloat())
                }
            }
            addView(star, lp)
        }
    }

    fun setOnRatingChangeListener(listener: OnRatingChangeListener?) {
        this.listener = listener
    }

    private fun setRating(stars: Int) {
        for (i in 0 until childCount) {
            (getChildAt(i) as ImageView).setImageResource(if (i < stars) fillRes else emptyRes)
        }
    }
}
