/*
 * Shrinks the activity's content view to the visible window area while the soft keyboard is up.
 * with() creates an instance, and init() puts a global layout listener on the first child of the
 * content frame. On each layout pass the listener sets the child's height, but only when the
 * visible height has changed. onPause works on its own and hides the keyboard for the focused
 * view.
 */
package com.zenbeto.mango.util

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout

/**
 * 网页页面：软键盘弹出时把页面高度缩到可见区域，输入框不被键盘挡住
 */
class ActivityHelper private constructor(private val activity: Activity) {

    private var usableHeight = 0

    fun init() {
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        // With no child view, init does nothing.
        val child: View = content.getChildAt(0) ?: return
        child.viewTreeObserver.addOnGlobalLayoutListener {
            val rect = Rect()
            child.getWindowVisibleDisplayFrame(rect)
            val height = rect.bottom - rect.top
            // Skipping an unchanged height stops requestLayout from setting the listener off again
            // in a loop.
            if (height > 0 && height != usableHeight) {
                usableHeight = height
                val params = child.layoutParams
                val full = child.rootView.height
                // 可见高度比整屏少四分之一以上时认为键盘弹出
                params.height = if (full - height > full / 4) height else FrameLayout.LayoutParams.MATCH_PARENT
                child.requestLayout()
            }
        }
    }

    companion object {

        fun with(activity: Activity): ActivityHelper = ActivityHelper(activity)

        /**
         * 离开页面时收起软键盘
         */
        fun onPause(activity: Activity) {
            val focus = activity.currentFocus ?: return
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(focus.windowToken, 0)
        }
    }
}
