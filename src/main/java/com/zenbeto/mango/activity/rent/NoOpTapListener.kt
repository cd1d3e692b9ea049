/*
 * A tap listener that accepts a null or non-null view and does nothing.
 */
package com.zenbeto.mango.activity.rent

import android.view.View

/**
 * 空点击监听器
 */
object NoOpTapListener : View.OnClickListener {

    override fun onClick(v: View?) {}

}
