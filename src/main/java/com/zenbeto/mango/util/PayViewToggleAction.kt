/*
 * Switches the payment area to the wx layout by hiding the otherPay layout and showing the wx one
 * through setViewVisible.
 */
package com.zenbeto.mango.util

import android.widget.LinearLayout
import com.zenbeto.mango.core.app.setViewVisible

internal class PayViewToggleAction(
    private val otherPay: LinearLayout,
    private val wx: LinearLayout
) : () -> Unit {
    override fun invoke() {
        showWxHideOther()
    }

    fun showWxHideOther() {
        otherPay.setViewVisible(false)
        wx.setViewVisible(true)
    }
}
