/*
 * Dismisses the dialog and then stores the held string as the code value through
 * UserSession.setCodeValue, in that order.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import com.zenbeto.mango.core.service.cache.UserSession

internal class DismissAndSendAction(
    private val dialog: AlertDialog,
    private val s: String
) : () -> Unit {
    override fun invoke() {
        dismissAndSend()
    }

    fun dismissAndSend() {
        dialog.dismiss()
        UserSession.setCodeValue(s)
    }
}
