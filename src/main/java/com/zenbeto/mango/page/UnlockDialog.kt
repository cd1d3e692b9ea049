package com.zenbeto.mango.page

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context

/**
 * 开锁中的等待框
 */
class UnlockDialog @JvmOverloads constructor(private val context: Context? = null) {
    private var dialog: ProgressDialog? = null

    fun show() {
        val activity = context as? Activity ?: return
        if (activity.isFinishing) return
        if (dialog == null) {
            dialog = ProgressDialog(activity).apply {
                setMessage("车辆开锁中，请稍候…")
                setCancelable(false)
            }
        }
        dialog!!.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
