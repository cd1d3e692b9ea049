/*
 * A GridView that measures its height against a very large AT_MOST limit, so it sizes to all its
 * rows.
 */
package com.zenbeto.mango.core.wegdit.scrollgridview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.GridView

class ScrollGridView : GridView {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    // constructor (build a view from java code)
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet,
                defStyle: Int) : super(context, attrs, defStyle) {
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // MAX_VALUE shr 2 fits the 30 size bits of a MeasureSpec, whose top two bits hold the
        // mode.
        val expandSpec = View.MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE shr 2, View.MeasureSpec.AT_MOST)
        // 高度以 AT_MOST 和最大尺寸测量，使所有行都能展开
        super.onMeasure(widthMeasureSpec, expandSpec)
    }
}
