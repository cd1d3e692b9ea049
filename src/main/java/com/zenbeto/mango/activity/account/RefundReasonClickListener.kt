/*
 * Handles a tap on one refund-reason row in DepositActivity as a single choice. It clears the
 * checked state across the whole reason container, marks this reason's model as checked, then
 * checks the tapped row. An extra reason also shows the free-text row and scrolls the list to its
 * bottom.
 */
package com.zenbeto.mango.activity.account

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.setCheckedRecursive
import com.zenbeto.mango.service.network.bean.RefundReason

internal class RefundReasonClickListener(private val reasonView: View, private val reason: RefundReason, val activity: DepositActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        var rrReason = activity.findViewById<LinearLayout>(R.id.deposit_lin_reason)
        rrReason.setCheckedRecursive(false)
        reason.check = true
        if (reason.isExtra) {
            activity.findViewById<LinearLayout>(R.id.deposit_lin_reason_other).visibility = View.VISIBLE
            // The scroll is posted so that it runs after the newly visible row is laid out, so the
            // scroll reaches that row.
            activity.findViewById<ScrollView>(R.id.deposit_scl_refund_reason).post(object : Runnable {
                override fun run() {
                    activity.findViewById<ScrollView>(R.id.deposit_scl_refund_reason).fullScroll(View.FOCUS_DOWN)
                }
            })
        } else {
            activity.findViewById<LinearLayout>(R.id.deposit_lin_reason_other).visibility = View.GONE
        }
        reasonView.setCheckedRecursive(true)
    }
}
