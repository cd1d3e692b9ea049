package com.zenbeto.mango.core.util

import android.graphics.Rect
import android.view.View

/**
 * 软键盘高度
 */
object KeyboardUtils {

    /**
     * The part of the root view's screen that the window does not show, which is the keyboard
     * while it is up; 0 when it is down.
     */
    fun getKeyboardHeight(root: View): Int {
        val visible = Rect()
        root.getWindowVisibleDisplayFrame(visible)
        val screenHeight = root.rootView.height
        return Math.max(0, screenHeight - visible.bottom)
    }
}
