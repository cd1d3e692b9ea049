/*
 * Shows queued dialogs and dialog fragments one at a time, in the order they were passed to show.
 * Each entry gets a dismiss listener that advances currentIndex and calls show again, so
 * dismissing one brings up the next. shownIndex keeps show from showing the same entry twice.
 * dismissAll empties the queue and drops the activity.
 */
package com.zenbeto.mango.core.component

import android.app.Dialog
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog

import com.zenbeto.mango.core.fragment.WqDialogFragment

/**
 *
 * 对话框管理器
 *
 * @param activity Activity
 */
class DialogManager constructor(var activity: FragmentActivity? = null) {

    /**
     * Queue keyed by insertion position 0, 1, 2 and so on; it is created on first use through
     * mDialogs.
     */
    private var dialogs: HashMap<Int, Any>? = null
    private var currentIndex: Int = 0
    /**
     * Index of the entry last shown; -1 means none has been shown yet.
     */
    private var shownIndex: Int = -1

    private val mDialogs: HashMap<Int, Any>
        get() {
            var map = dialogs
            if (map == null) {
                map = HashMap()
                dialogs = map
            }
            return map
        }

    /**
     *
     * 添加对话框/弹窗到管理器
     */
    private fun addDialog(o: Any): DialogManager = apply {
        when (o) {
            is Dialog -> o.setOnDismissListener {
                currentIndex++
                show()
            }
            is AlertDialog -> o.setOnDismissListener {
                currentIndex++
                show()
            }
            is WqDialogFragment -> o.setDismissListener(object : WqDialogFragment.DismissListener {
                override fun onDismissed() {
                    currentIndex++
                    show()
                }
            })
        }

        val map = mDialogs
        // The key is the current size, so three adds give keys 0, 1 and 2, which is the order
        // currentIndex walks.
        map[map.size] = o
    }

    /**
     *
     * 显示对话框/弹窗
     */
    fun show(o: Any? = null) = apply {
        if (o != null) {
            addDialog(o)
        }
        // Once currentIndex passes the last key, the lookup returns null, no branch matches and
        // nothing is shown.
        if (!mDialogs.isEmpty() && currentIndex != shownIndex) {
            when (val dialog = mDialogs[currentIndex]) {
                is Dialog -> if (!dialog.isShowing) {
                    shownIndex = currentIndex
                    dialog.show()
                }
                is AlertDialog -> if (!dialog.isShowing) {
                    shownIndex = currentIndex
                    dialog.show()
                }
                is DialogFragment -> {
                    // 已创建但未显示的对话框不再添加
                    if (dialog.dialog?.isShowing != false) {
                        shownIndex = currentIndex
                        // Requires activity to be set, and dismissAll sets it to null.
                        activity!!.supportFragmentManager
                                .beginTransaction()
                                .add(dialog, activity!!.localClassName)
                                .commitAllowingStateLoss()
                    }
                }
            }
        }
    }

    /**
     * 移除所有管理对象
     */
    fun dismissAll() {
        mDialogs.values.onEach {
            when (it) {
                is DialogFragment -> it.dismissAllowingStateLoss()
                is Dialog -> it.dismiss()
                is AlertDialog -> it.dismiss()
            }
        }
        mDialogs.clear()
        activity = null
    }
}
