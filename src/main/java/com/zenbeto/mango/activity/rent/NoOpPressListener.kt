/*
 * A View.OnClickListener singleton whose onClick ignores the view and the event.
 */
package com.zenbeto.mango.activity.rent

import android.view.View

/**
 * 空点击监听器
 */
object NoOpPressListener : View.OnClickListener {

    override fun onClick(v: View?) {}

}
