package com.zenbeto.mango.core.wegdit.scrollview

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * 记录滚动距离的 ScrollView
 */
class ObserveScrollView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    /**
     * The vertical offset as of the last scroll change.
     */
    var scrolledY = 0
        private set

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        scrolledY = t
    }
}
