package com.zenbeto.mango.activity.help

import android.view.View

// Click on the title's right text does nothing on this screen
internal object PermissionNoopClickListener : View.OnClickListener {
    /**
     * Ignores the click and returns nothing.
     */
    override fun onClick(v: View) = Unit
}
