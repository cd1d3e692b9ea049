package com.zenbeto.mango.core.wegdit.shapeview.callback

/**
 * Callback that receives the current countdown time on every tick.
 */
interface CountdownListener {

    /**
     * 倒计时回调
     *
     * @param time 当前的倒计时时间
     */
    fun onTick(time: Long)
}
