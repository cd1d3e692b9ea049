/*
 * Draws its text normally, then paints a light gray filled band across its vertical middle with
 * one anti-aliased Paint that initPaint builds from the constructors.
 */
package com.zenbeto.mango.core.wegdit.clockview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

class MyTextView : AppCompatTextView {

    private lateinit var paint: Paint


    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initPaint()
    }

    constructor(context: Context) : this(context, null) {
        initPaint()
    }


    /**
     * measuredHeight / 2 is integer division done before the float offset is applied, so a height
     * of 41 gives a band from 19 to 21 across the full width.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(
            0f,
            measuredHeight / 2 - 1.toFloat(),
            measuredWidth.toFloat(),
            measuredHeight / 2 + 1.toFloat(),
            paint
        )
    }

    private fun initPaint() {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.LTGRAY
        paint.style = Paint.Style.FILL


    }
}
