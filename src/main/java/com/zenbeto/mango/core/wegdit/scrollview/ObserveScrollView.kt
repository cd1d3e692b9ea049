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

    val scrolledY: Int get() = scrollY
}
