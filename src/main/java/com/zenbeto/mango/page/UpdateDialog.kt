package com.zenbeto.mango.page

import android.content.Context
import android.view.View

/**
 * 新版本提示：版本说明与“手动更新”“立即下载”两个按钮
 */
class UpdateDialog(context: Context) {
    private val dialog = WqDialog(context)

    fun setTitleText(title: String) = apply { dialog.setTitle(title) }

    fun setMessage(message: String) = apply { dialog.setMessage(message) }

    fun setNegativeButton(text: String, listener: View.OnClickListener?) = apply { dialog.setNegativeButton(text, listener) }

    fun setPositiveButton(text: String, listener: View.OnClickListener?) = apply { dialog.setPositiveButton(text, listener) }

    /**
     * A mandatory update can't be put away with back or a touch outside; only the buttons close it.
     */
    fun setMandatory(mandatory: Boolean) = apply { dialog.setCancelable(!mandatory).setCanceledOnTouchOutside(!mandatory) }

    fun show() = dialog.show()
}
