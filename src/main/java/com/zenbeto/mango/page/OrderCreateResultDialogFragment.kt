/*
 * Shows the outcome of creating an order as a full-width dialog with one of three panels: success,
 * success with the isFree flag, or failure. The caller supplies the result through setArguments
 * and a ClickListener through setDismissListener. Both must happen before onActivityCreated reads
 * the fields and wires the buttons. Every wired button calls the listener and then dismisses with
 * state loss allowed.
 */
package com.zenbeto.mango.page

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.app.requireView
import com.zenbeto.mango.core.fragment.WqDialogFragment

class OrderCreateResultDialogFragment : WqDialogFragment() {

    /**
     * onConfirm serves both the free-success button and the failure cancel button, while onRetry
     * serves only the failure retry button.
     */
    interface ClickListener {
        fun onConfirm()
        fun onRetry()
    }

    /**
     * This is a plain field, so it is not restored if the system recreates the fragment; the safe
     * calls then only dismiss.
     */
    private var clickListener: ClickListener? = null

    private var success = false
    private var free = false
    private var reason = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 0 = STYLE_NORMAL
        setStyle(0, R.style.AppCompatDialog_Transparent)
    }

    /**
     * Each key is read in its own tryOrNull block, so the !! on a null bundle or a missing reason
     * is confined to that one read. Fields that are not set keep false, false and the empty
     * string.
     */
    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        tryOrNull {
            success = args!!.getBoolean("isSuccess")
        }
        tryOrNull {
            free = args!!.getBoolean("isFree")
        }
        tryOrNull {
            reason = args!!.getString("reason")!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.layout_fragment_order_create_result, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The dialog and its window exist by this point, and the findViewById lookups below rely
        // on the view returned from onCreateView.
        val window = dialog!!.window!!
        window.attributes.windowAnimations = R.style.DialogFragmentAnim
        dialog!!.setCanceledOnTouchOutside(false) // 点击空白不允许关闭弹窗


        // For example, isSuccess true with isFree false shows only lin_ok, while isSuccess false
        // with an empty reason shows lin_bad and hides the reason text.
        if (success) {
            //显示ok
            requireView().findViewById<LinearLayout>(R.id.layout_fragment_start_order_result_lin_bad).visibility = View.GONE
            //是否免密
            if (!free) {
                requireView().findViewById<LinearLayout>(R.id.layout_fragment_start_order_result_lin_ok).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layout_fragment_start_order_result_lin_ok_free).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.layout_fragment_start_order_result_lin_ok).visibility = View.GONE
                //绑定我知道了的点击事件
                requireView().findViewById<LinearLayout>(R.id.layout_fragment_start_order_result_lin_ok_free).visibility = View.VISIBLE

                // Only the free-success panel gets a button here, and it reports onConfirm like
                // the failure cancel button.
                requireView().findViewById<TextView>(R.id.layout_fragment_start_order_result_tv_ok_free).setOnClickListener {
                    clickListener?.onConfirm()
                    dismissAllowingStateLoss()
                }
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_fragment_start_order_result_lin_ok).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layout_fragment_start_order_result_lin_ok_free).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layout_fragment_start_order_result_lin_bad).visibility = View.VISIBLE
            //显示错误原因
            if (reason.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.layout_fragment_start_order_result_reason).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.layout_fragment_start_order_result_reason).text = reason
            } else {
                requireView().findViewById<TextView>(R.id.layout_fragment_start_order_result_reason).visibility = View.GONE
            }

            //绑定两个按钮的点击事件
            requireView().findViewById<TextView>(R.id.layout_fragment_start_order_result_tv_cancel).setOnClickListener {
                clickListener?.onConfirm()
                dismissAllowingStateLoss()
            }
            requireView().findViewById<TextView>(R.id.layout_fragment_start_order_result_btn_retry).setOnClickListener {
                clickListener?.onRetry()
                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * 弹窗宽度铺满屏幕，高度自适应
     */
    override fun onStart() {
        super.onStart()
        // This runs after super.onStart, so the full width is applied to the dialog window each
        // time the fragment starts.
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun createHandler(): Handler? {
        return null
    }

    override fun handleMessage(msg: Message?) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Glide's in-memory image cache is emptied whenever this dialog is destroyed.
        Glide.get(context).clearMemory()
    }

    /**
     * This replaces any earlier listener, so it must be called before the user can tap a button.
     */
    fun setDismissListener(_btnClick: ClickListener) {
        this.clickListener = _btnClick
    }
}
