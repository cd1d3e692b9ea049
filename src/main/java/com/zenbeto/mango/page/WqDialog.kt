/*
 * Wraps an AlertDialog builder so that each button first closes the dialog and then runs the
 * caller's listener. The setters return this for chaining and only record the texts, listeners and
 * touch-outside flag. show() creates and shows the dialog, applies the flag, and then binds both
 * buttons. The binding has to come after show(), because AlertDialog.getButton returns a view only
 * once the dialog is shown.
 */
package com.zenbeto.mango.page

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View

/**
 * 标题、内容与左右两个按钮的提示对话框
 */
class WqDialog(context: Context) {
    private val builder = AlertDialog.Builder(context)
    private var negativeListener: View.OnClickListener? = null
    private var positiveListener: View.OnClickListener? = null
    private var canceledOnTouchOutside = true

    fun setTitle(title: String) = apply { builder.setTitle(title) }

    fun setMessage(message: String) = apply { builder.setMessage(message) }

    /**
     * The dialog closes after the listener runs; a null listener just closes it.
     */
    fun setNegativeButton(text: String, listener: View.OnClickListener?) = apply {
        negativeListener = listener
        // The builder gets no click listener here; bind sets the real handler after show().
        builder.setNegativeButton(text, null)
    }

    fun setPositiveButton(text: String, listener: View.OnClickListener?) = apply {
        positiveListener = listener
        builder.setPositiveButton(text, null)
    }

    fun setCancelable(cancelable: Boolean) = apply { builder.setCancelable(cancelable) }

    fun setCanceledOnTouchOutside(cancel: Boolean) = apply { canceledOnTouchOutside = cancel }

    fun show(): AlertDialog {
        val dialog = builder.create()
        // The touch-outside flag is applied to the created dialog, because the builder has no
        // setter for it; it stays true unless set.
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
        dialog.show()
        bind(dialog, DialogInterface.BUTTON_NEGATIVE, negativeListener)
        bind(dialog, DialogInterface.BUTTON_POSITIVE, positiveListener)
        return dialog
    }

    private fun bind(dialog: AlertDialog, which: Int, listener: View.OnClickListener?) {
        // getButton gives null for a button that was never set, so ?. skips that side. The handler
        // dismisses before calling the listener, so the listener runs with this dialog already
        // closed.
        dialog.getButton(which)?.setOnClickListener { v ->
            dialog.dismiss()
            listener?.onClick(v)
        }
    }
}
