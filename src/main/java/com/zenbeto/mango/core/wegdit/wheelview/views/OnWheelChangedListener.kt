package com.zenbeto.mango.core.wegdit.wheelview.views

/**
 * 滚轮当前项变化
 */
interface OnWheelChangedListener {
    fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int)
}
