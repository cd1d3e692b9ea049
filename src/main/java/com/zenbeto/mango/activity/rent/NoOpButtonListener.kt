/*
 * A single click listener that ignores clicks, for any required View.OnClickListener.
 */
package com.zenbeto.mango.activity.rent

import android.view.View

/**
 * 空点击监听器
 */
object NoOpButtonListener : View.OnClickListener {

    override fun onClick(v: View?) {}

}
