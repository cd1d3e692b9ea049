package com.zenbeto.mango.core.wegdit.percentlayout

import android.content.Context
import android.util.AttributeSet

/**
 * 支持百分比尺寸的 RelativeLayout
 */
class PercentRelativeLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : android.support.percent.PercentRelativeLayout(context, attrs, defStyleAttr)
