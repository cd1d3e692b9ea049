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

    init {
        orientation = HORIZONTAL
        for (i in 0 until 5) {
            val star = ImageView(context)
            star.setImageResource(R.drawable.widget_star_empty)
            star.setOnClickListener {
                if (isClickable) {
                    setRating(i + 1)
                    listener?.onRatingChanged((i + 1).toFloat())
                }
            }
            addView(star, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
    }

    fun setOnRatingChangeListener(listener: OnRatingChangeListener?) {
        this.listener = listener
    }

    private fun setRating(stars: Int) {
        for (i in 0 until childCount) {
            (getChildAt(i) as ImageView).setImageResource(if (i < stars) R.drawable.widget_star_fill else R.drawable.widget_star_empty)
        }
    }
}
