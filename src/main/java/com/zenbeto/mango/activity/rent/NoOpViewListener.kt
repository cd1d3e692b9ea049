/*
 * A click listener object whose onClick body is empty, reused across views.
 */
package com.zenbeto.mango.activity.rent

import android.view.View

/**
 * 空点击监听器
 */
object NoOpViewListener : View.OnClickListener {

    override fun onClick(v: View?) {}

}
