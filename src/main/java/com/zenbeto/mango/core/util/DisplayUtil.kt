package com.zenbeto.mango.core.util

import android.content.Context
import android.view.View
import android.widget.RelativeLayout

/**
 * Display-related utilities
 */
object DisplayUtil {
    @JvmField
    val instance: DisplayUtil = this

    /**
     * dp -> px
     *
     * @param context context used to read the display density
     * @param dpValue DP
     * @return PX
     */
    fun dpToPx(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to nearest for non-negative values. For example,
        // 10dp at density 2.75 gives 27.5 + 0.5, which is 28px.
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * px -> dp
     *
     * @param context context used to read the display density
     * @param pxValue PX
     * @return dp
     */
    fun pxToDp(context: Context, pxValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Same rounding. For example, 100px at density 3.0 gives 33.33 + 0.5, which is 33dp.
        return (pxValue / scale + 0.5f).toInt()
    }

    /**
     * Gets the height of the status bar
     * @param context context used to read the resources
     * @return Status bar height, or 0 if unknown
     */
    fun getStatusBarHeight(context: Context): Int {
        var statusBarHeight = 0
        val resourceId = context.resources
                .getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the resource does not exist, which leaves the 0 default.
        if (resourceId > 0) {
            statusBarHeight = context.resources
                    .getDimensionPixelSize(resourceId)
        }
        return statusBarHeight
    }


    /**
     * Gets the height of the navigation bar
     * @param context context used to read the resources
     * @return Navigation bar height, or 0 if unknown
     */
    fun getNavigationBarHeight(context: Context): Int {
        var navigationBarHeight = 0
        val resourceId = context.resources.getIdentifier(
                "navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            navigationBarHeight = context.resources
                    .getDimensionPixelSize(resourceId)
        }
        return navigationBarHeight
    }

    /** Sets the size of a view inside a RelativeLayout; a null dimension is left unchanged. */
    fun setSize(view: View, width: Int?= null, height: Int?= null) {
        // Throws if the view has no layout params or they are not RelativeLayout.LayoutParams.
        val params: RelativeLayout.LayoutParams = view.layoutParams as RelativeLayout.LayoutParams
        if (null != width) { params.width = width }
        if (null != height) { params.height = height }
        // Reassigning the params makes the view request a new layout.
        view.layoutParams = params
    }
}
