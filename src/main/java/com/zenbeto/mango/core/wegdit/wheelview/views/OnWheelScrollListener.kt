package com.zenbeto.mango.core.wegdit.wheelview.views

/**
 * 滚轮开始、停止滚动
 */
interface OnWheelScrollListener {
    fun onScrollingStarted(wheel: WheelView)

    fun onScrollingFinished(wheel: WheelView)
}
