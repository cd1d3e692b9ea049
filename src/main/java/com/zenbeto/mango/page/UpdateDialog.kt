package com.zenbeto.mango.page

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View

/**
 * 新版本提示：版本说明与“手动更新”“立即下载”两个按钮
 */
class UpdateDialog(private val context: Context) {
    private val builder = AlertDialog.Builder(context)
    private var negativeListener: View.OnClickListener? = null
    private var positiveListener: View.OnClickListener? = null
    private var mandatory = false

    fun setTitleText(title: String) = apply { builder.setTitle(title) }

    fun setMessage(message: String) = apply { builder.setMessage(message) }

    fun setNegativeButton(text: String, listener: View.OnClickListener?) = apply {
        negativeListener = listener
        builder.setNegativeButton(text, null)
    }

    fun setPositiveButton(text: String, listener: View.OnClickListener?) = apply {
        positiveListener = listener
        builder.setPositiveButton(text, null)
    }

    /**
     * A mandatory update can't be put away with back or a touch outside; only the buttons close it.
     */
    fun setMandatory(mandatory: Boolean) = apply { this.mandatory = mandatory }

    fun show(): AlertDialog {
        builder.setCancelable(!mandatory)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(!mandatory)
        dialog.show()
        bind(dialog, DialogInterface.BUTTON_NEGATIVE, negativeListener)
        bind(dialog, DialogInterface.BUTTON_POSITIVE, positiveListener)
        return dialog
    }

    private fun bind(dialog: AlertDialog, which: Int, listener: View.OnClickListener?) {
        dialog.getButton(which)?.setOnClickListener { v ->
            dialog.dismiss()
            listener?.onClick(v)
        }
    }
}
