/*
 * Ignores every click and stands in wherever a View.OnClickListener is required.
 */
package com.zenbeto.mango.activity.rent

import android.view.View

/**
 * 空点击监听器
 */
object NoOpClickHandler : View.OnClickListener {

    override fun onClick(v: View?) {}

}
