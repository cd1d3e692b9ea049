package com.zenbeto.mango.core.util

import android.view.animation.Animation
import android.view.animation.TranslateAnimation

/**
 * 平移进出场动画
 */
object AnimHelper {
    private const val DEFAULT_DURATION = 500L

    fun slideInFromTop(duration: Long = DEFAULT_DURATION, end: () -> Unit = {}) = slide(0f, 0f, -1f, 0f, duration, end)
    fun slideOutUp(duration: Long = DEFAULT_DURATION, end: () -> Unit = {}) = slide(0f, 0f, 0f, -1f, duration, end)
    fun slideInFromBottom(duration: Long = DEFAULT_DURATION, end: () -> Unit = {}) = slide(0f, 0f, 1f, 0f, duration, end)
    fun slideOutDown(duration: Long = DEFAULT_DURATION, end: () -> Unit = {}) = slide(0f, 0f, 0f, 1f, duration, end)
    fun slideInFromRight(duration: Long = DEFAULT_DURATION, end: () -> Unit = {}) = slide(1f, 0f, 0f, 0f, duration, end)
    fun slideOutLeft(duration: Long = DEFAULT_DURATION, end: () -> Unit = {}) = slide(0f, -1f, 0f, 0f, duration, end)

    // Values are fractions of the view's own size.
    private fun slide(fromX: Float, toX: Float, fromY: Float, toY: Float, duration: Long, end: () -> Unit): Animation {
        val animation = TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY)
        animation.duration = duration
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) = end()
        })
        return animation
    }
}
