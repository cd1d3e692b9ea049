/*
 * Clickable text span that closes the given dialog and then runs an action when tapped, drawing
 * its text in one app color without underline.
 */
package com.zenbeto.mango.util

import android.app.AlertDialog
import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.zenbeto.mango.R

class AgreementLinkSpan(
    private val dialog: AlertDialog,
    private val action: () -> Unit,
    private val context: Context
) : ClickableSpan() {
    override fun onClick(widget: View?) {
        dialog.dismiss()
        action.invoke()
    }

    override fun updateDrawState(ds: TextPaint?) {
        // A null paint is skipped; link and body color are set alike so the span keeps one color.
        ds?.let { textPaint ->
            val linkColor = ContextCompat.getColor(context, R.color.color_fd4d00)
            textPaint.linkColor = linkColor
            textPaint.color = linkColor
            textPaint.isUnderlineText = false
        }
    }
}
