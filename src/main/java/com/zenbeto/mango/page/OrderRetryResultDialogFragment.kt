/*
 * Shows the result of one retry round as a full-width dialog and reports the user's choice back
 * through ResultActionListener. setArguments copies the success, free and reason values into
 * fields. onActivityCreated then uses the fields to show one of four layouts: success or failure,
 * each in a normal or a free variant. So the arguments must be set before the view is built. In
 * all four layouts, each button first calls onRetry or onFinish on the listener from
 * setDismissListener and then dismisses the dialog. If no listener was set, the dialog only
 * closes.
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

/**
 * 重试结果弹框
 */
class OrderRetryResultDialogFragment : WqDialogFragment() {

    /**
     * Callbacks for the buttons; the retry and finish buttons in every layout call one of these
     * two methods just before dismissing.
     */
    interface ResultActionListener {
        //点击重试按钮时
        fun onRetry()

        //哪种情况下，关闭,都会走
        fun onFinish()
    }

    //这一轮是否成功
    private var success: Boolean = false
    /**
     * Picks the free variant of whichever result layout is shown.
     */
    private var free: Boolean = false
    /**
     * Failure text; it is shown only in the failure layouts and only when it is not empty.
     */
    private var reason: String = ""

    /**
     * Held as the single receiver of button clicks; calls use ?. so a null listener is skipped.
     */
    private var listener: ResultActionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the transparent dialog theme, so the inflated layout supplies the visible
        // background.
        setStyle(STYLE_NORMAL, R.style.AppCompatDialog_Transparent)
    }

    /**
     * The fields are filled here instead of in onCreate, so they hold values as soon as arguments
     * are set; missing keys give getBoolean's default of false.
     */
    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        // Each field is read in its own tryOrNull block; when args is null, the !! throws inside
        // that block rather than outside it.
        tryOrNull { this.success = args!!.getBoolean("isSuccess") }
        tryOrNull { this.free = args!!.getBoolean("isFree") }
        tryOrNull { this.reason = args!!.getString("reason") }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view.
        return inflater!!.inflate(R.layout.layout_fragment_opening_retry_result, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The dialog and its window exist by this callback, which the !! relies on; the animation
        // style applies when the dialog shows and hides.
        dialog!!.window!!.attributes.windowAnimations = R.style.DialogFragmentAnim
        // Touches outside the dialog do not close it, so the user must pick one of the buttons.
        dialog!!.setCanceledOnTouchOutside(false)

        //按是否成功、是否免费切换显示的布局
        if (success) {
            // On success, both failure containers are hidden whatever the free flag is.
            requireView().findViewById<LinearLayout>(R.id.layout_fragment_opening_retry_result_bad_lin_normal).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.layout_fragment_opening_retry_result_bad_lin_free).visibility =
                View.GONE
            // Example: success=true, free=false shows ok_lin_normal, and its ok_tv_normal button
            // triggers onRetry.
            if (!free) {
                requireView().findViewById<LinearLayout>(R.id.layout_fragment_opening_retry_result_ok_lin_normal).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layout_fragment_opening_retry_result_ok_lin_free).visibility =
                    View.GONE

                requireView().findViewById<TextView>(R.id.layout_fragment_opening_retry_result_ok_tv_normal)
                    .setOnClickListener {
                        listener?.onRetry()
                        dismissAllowingStateLoss()
                    }
                requireView().findViewById<LinearLayout>(R.id.layout_fragment_opening_retry_result_ok_lin_finish_normal)
                    .setOnClickListener {
                        listener?.onFinish()
                        dismissAllowingStateLoss()
                    }
            } else {
                requireView().findViewById<LinearLayout>(R.id.layout_fragment_opening_retry_result_ok_lin_normal).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.layout_fragment_opening_retry_result_ok_lin_free).visibility =
                    View.VISIBLE

                requireView().findViewById<TextView>(R.id.layout_fragment_opening_retry_result_ok_tv_free)
                    .setOnClickListener {
                        listener?.onRetry()
                        dismissAllowingStateLoss()
                    }
                requireView().findViewById<LinearLayout>(R.id.layout_fragment_opening_retry_result_ok_lin_finish_free)
                    .setOnClickListener {
                        listener?.onFinish()
                        dismissAllowingStateLoss()
                    }
            }
        } else {
            // On failure, both success containers are hidden before the failure variant is chosen.
            requireView().findViewById<LinearLayout>(R.id.layout_fragment_opening_retry_result_ok_lin_normal).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.layout_fragment_opening_retry_result_ok_lin_free).visibility =
                View.GONE
            if (!free) {
                requireView().findViewById<LinearLayout>(R.id.layout_fragment_opening_retry_result_bad_lin_normal).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layout_fragment_opening_retry_result_bad_lin_free).visibility =
                    View.GONE
                // With reason "" the reason view is set to GONE, so no empty line is left in the
                // layout.
                if (reason.isNotEmpty()) {
                    requireView().findViewById<TextView>(R.id.layout_fragment_opening_retry_result_bad_tv_reason_normal).also {
                        it.visibility = View.VISIBLE
                        it.text = reason
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.layout_fragment_opening_retry_result_bad_tv_reason_normal).also {
                        it.visibility = View.GONE
                    }
                }


                requireView().findViewById<TextView>(R.id.layout_fragment_opening_retry_result_bad_tv_retry_normal)
                    .setOnClickListener {
                        listener?.onRetry()
                        dismissAllowingStateLoss()
                    }
                requireView().findViewById<LinearLayout>(R.id.layout_fragment_opening_retry_result_bad_lin_finish_normal)
                    .setOnClickListener {
                        listener?.onFinish()
                        dismissAllowingStateLoss()
                    }
            } else {
                requireView().findViewById<LinearLayout>(R.id.layout_fragment_opening_retry_result_bad_lin_normal).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.layout_fragment_opening_retry_result_bad_lin_free).visibility =
                    View.VISIBLE


                // Same reason handling as the normal failure layout, applied to the free layout's
                // own text view.
                if (reason.isNotEmpty()) {
                    requireView().findViewById<TextView>(R.id.layout_fragment_opening_retry_result_bad_tv_reason_free).also {
                        it.visibility = View.VISIBLE
                        it.text = reason
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.layout_fragment_opening_retry_result_bad_tv_reason_free).also {
                        it.visibility = View.GONE
                    }
                }


                requireView().findViewById<TextView>(R.id.layout_fragment_opening_retry_result_bad_tv_retry_free)
                    .setOnClickListener {
                        listener?.onRetry()
                        dismissAllowingStateLoss()
                    }
                requireView().findViewById<LinearLayout>(R.id.layout_fragment_opening_retry_result_bad_lin_finish_free)
                    .setOnClickListener {
                        listener?.onFinish()
                        dismissAllowingStateLoss()
                    }
            }

        }
    }


    override fun onStart() {
        super.onStart()
        //设置自定义的宽高
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears Glide's memory cache for the whole application, not just images from this dialog.
        Glide.get(context!!).clearMemory()
    }


    override fun onDestroyView() {
        // Adds nothing beyond the base class behaviour.
        super.onDestroyView()
    }


    /**
     * Replaces any listener set earlier, because only one listener is kept.
     */
    fun setDismissListener(_btnClick: ResultActionListener) {
        this.listener = _btnClick
    }

    /**
     * This dialog supplies no Handler to its base class.
     */
    override fun createHandler(): Handler? {
        return null
    }

    /**
     * Left empty, so no messages are processed here.
     */
    override fun handleMessage(msg: Message?) {
    }

}
