package com.zenbeto.mango.core.wegdit.wheelview.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout
import android.widget.Scroller
import com.zenbeto.mango.core.wegdit.wheelview.adapters.AbstractWheelAdapter

/**
 * 滚轮选择器：竖直滚动，中间一项为当前项，松手后对齐到整项。
 * The adapter's item views for the visible rows (plus one above and below) are kept in a detached
 * LinearLayout and drawn shifted by the drag offset.
 */
class WheelView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /** How many rows show at once; odd, so one sits in the middle. */
    var visibleItems = 5
        set(value) {
            field = value
            rebuildItems()
            requestLayout()
        }

    var viewAdapter: AbstractWheelAdapter? = null
        set(value) {
            field = value
            // Views made by the old adapter are not reused for the new one.
            recycled.clear()
            itemsLayout.removeAllViews()
            val count = value?.getItemsCount() ?: 0
            if (current >= count) current = Math.max(0, count - 1)
            scrollingOffset = 0
            rebuildItems()
            requestLayout()
            invalidate()
        }

    private var current = 0

    fun getCurrentItem() = current

    private val changingListeners = ArrayList<OnWheelChangedListener>()
    private val scrollingListeners = ArrayList<OnWheelScrollListener>()

    private val itemsLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val recycled = ArrayList<View>()
    private var firstItem = 0
    private var itemHeight = 0

    // > 0 when the rows are dragged down (towards earlier items)
    private var scrollingOffset = 0
    private var scrolling = false
    private var justifying = false
    private var lastTouchY = 0f
    private var lastScrollerY = 0
    private val scroller = Scroller(context)
    private var velocityTracker: VelocityTracker? = null
    private val minFling = ViewConfiguration.get(context).scaledMinimumFlingVelocity

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#DDDDDD")
        strokeWidth = resources.displayMetrics.density
    }

    fun setCurrentItem(index: Int) {
        val count = viewAdapter?.getItemsCount() ?: 0
        if (index < 0 || index >= count) return
        scrollingOffset = 0
        changeCurrent(index)
        invalidate()
    }

    fun addChangingListener(listener: OnWheelChangedListener) {
        changingListeners.add(listener)
    }

    fun addScrollingListener(listener: OnWheelScrollListener) {
        scrollingListeners.add(listener)
    }

    private fun changeCurrent(index: Int) {
        val old = current
        current = index
        rebuildItems()
        if (old != index) changingListeners.toList().forEach { it.onChanged(this, old, index) }
    }

    /**
     * Fills itemsLayout with the rows around the current item, reusing the views it held.
     */
    private fun rebuildItems() {
        val adapter = viewAdapter ?: return
        for (i in 0 until itemsLayout.childCount) {
            val child = itemsLayout.getChildAt(i)
            if (child.tag !== EMPTY) recycled.add(child)
        }
        itemsLayout.removeAllViews()
        val half = visibleItems / 2 + 1
        firstItem = current - half
        for (index in firstItem..current + half) {
            val view = (if (index in 0 until adapter.getItemsCount()) adapter.getItem(index, recycled.removeLastOrNull(), itemsLayout) else null)
                    ?: View(context).apply { tag = EMPTY }
            itemsLayout.addView(view)
        }
        measureItems(if (width > 0) width else 0)
    }

    private fun measureItems(width: Int) {
        val widthSpec = if (width > 0) MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        val heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        itemsLayout.measure(widthSpec, heightSpec)
        itemHeight = 0
        for (i in 0 until itemsLayout.childCount) {
            val child = itemsLayout.getChildAt(i)
            if (child.tag !== EMPTY) itemHeight = Math.max(itemHeight, child.measuredHeight)
        }
        // Empty rows above the first or below the last item take a real row's height.
        for (i in 0 until itemsLayout.childCount) {
            val child = itemsLayout.getChildAt(i)
            if (child.tag === EMPTY && child.layoutParams.height != itemHeight) {
                child.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight)
            }
        }
        itemsLayout.measure(widthSpec, heightSpec)
        itemsLayout.layout(0, 0, itemsLayout.measuredWidth, itemsLayout.measuredHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureItems(if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) MeasureSpec.getSize(widthMeasureSpec) else 0)
        val w = resolveSize(itemsLayout.measuredWidth + paddingLeft + paddingRight, widthMeasureSpec)
        val h = resolveSize(itemHeight * visibleItems + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        if (viewAdapter == null || itemHeight == 0) return
        // Item views may have been restyled since the last pass.
        measureItems(width - paddingLeft - paddingRight)
        val centerTop = (height - itemHeight) / 2f
        canvas.save()
        canvas.translate(paddingLeft.toFloat(), centerTop - (current - firstItem) * itemHeight + scrollingOffset)
        itemsLayout.draw(canvas)
        canvas.restore()
        canvas.drawLine(0f, centerTop, width.toFloat(), centerTop, linePaint)
        canvas.drawLine(0f, centerTop + itemHeight, width.toFloat(), centerTop + itemHeight, linePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || viewAdapter == null) return true
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        tracker.addMovement(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                scroller.forceFinished(true)
                justifying = false
                lastTouchY = event.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = (event.y - lastTouchY).toInt()
                if (dy != 0) {
                    startScrolling()
                    lastTouchY += dy
                    doScroll(dy)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                tracker.computeCurrentVelocity(1000)
                val velocity = tracker.yVelocity.toInt()
                tracker.recycle()
                velocityTracker = null
                if (Math.abs(velocity) > minFling) {
                    startScrolling()
                    lastScrollerY = 0
                    scroller.fling(0, 0, 0, velocity, 0, 0, -FLING_RANGE, FLING_RANGE)
                    invalidate()
                } else {
                    justify()
                }
            }
        }
        return true
    }

    override fun computeScroll() {
        if (!scroller.computeScrollOffset()) return
        val y = scroller.currY
        doScroll(y - lastScrollerY)
        lastScrollerY = y
        if (scroller.isFinished) {
            if (justifying) finishScrolling() else justify()
        } else {
            postInvalidateOnAnimation()
        }
    }

    private fun doScroll(delta: Int) {
        val count = viewAdapter?.getItemsCount() ?: 0
        if (count == 0 || itemHeight == 0) return
        scrollingOffset += delta
        var steps = scrollingOffset / itemHeight
        var pos = current - steps
        if (pos < 0) {
            steps = current
            pos = 0
        } else if (pos >= count) {
            steps = current - count + 1
            pos = count - 1
        }
        scrollingOffset -= steps * itemHeight
        // Past either end the rows give at most half a row, then stop.
        val limit = itemHeight / 2
        if ((pos == 0 && scrollingOffset > limit) || (pos == count - 1 && scrollingOffset < -limit)) {
            scrollingOffset = if (scrollingOffset > 0) limit else -limit
            if (!justifying) scroller.forceFinished(true)
        }
        if (pos != current) changeCurrent(pos)
        invalidate()
    }

    /** Settles on the nearest whole row. */
    private fun justify() {
        val count = viewAdapter?.getItemsCount() ?: 0
        var target = -scrollingOffset
        if (Math.abs(scrollingOffset) > itemHeight / 2) {
            val next = if (scrollingOffset > 0) current - 1 else current + 1
            if (next in 0 until count) target = if (scrollingOffset > 0) itemHeight - scrollingOffset else -itemHeight - scrollingOffset
        }
        if (target == 0) {
            finishScrolling()
            return
        }
        justifying = true
        lastScrollerY = 0
        scroller.startScroll(0, 0, 0, target, JUSTIFY_MILLIS)
        invalidate()
    }

    private fun startScrolling() {
        if (scrolling) return
        scrolling = true
        scrollingListeners.toList().forEach { it.onScrollingStarted(this) }
    }

    private fun finishScrolling() {
        justifying = false
        if (!scrolling) return
        scrolling = false
        scrollingListeners.toList().forEach { it.onScrollingFinished(this) }
        invalidate()
    }

    private companion object {
        val EMPTY = Any()
        const val FLING_RANGE = 0x7FFFFFFF / 2
        const val JUSTIFY_MILLIS = 300
    }
}
