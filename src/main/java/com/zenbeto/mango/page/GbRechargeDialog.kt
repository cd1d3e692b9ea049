/*
 * A centred dialog with one text field, a message line and a commit button, set up through chained
 * setters. Each setter returns the dialog through apply. The layout is inflated when the dialog is
 * constructed, so the setters can work on rootLayout before show() runs onCreate. onCreate
 * attaches the layout, sizes and dims the window, asks for the soft keyboard and adds a
 * DecimalInputWatcher to the field. Commit passes the trimmed field text to the callback, and
 * dismiss hides the keyboard before closing.
 */
package com.zenbeto.mango.page

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.zenbeto.mango.R
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.percentlayout.PercentRelativeLayout
import com.zenbeto.mango.util.DecimalInputWatcher

class GbRechargeDialog(context: Context) : Dialog(context, R.style.AppCompatDialog_Transparent) {
    /**
     * The context must be an Activity. Any other Context fails this cast with a ClassCastException
     * when the dialog is constructed.
     */
    private val rootLayout =
        (context as Activity).layoutInflater.inflate(R.layout.dialog_recharge_other_money, null, false) as PercentRelativeLayout // 实例化布局文件

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(rootLayout)
        val window = window
        if (window != null) {
            window.setWindowAnimations(R.style.ShareDialogAnim) // 添加动画

            val lp = window.attributes
            window.setGravity(Gravity.CENTER)
            rootLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            // Asks for the keyboard to be shown when the dialog's window gets focus.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT // 高度设置为内容高度
            // For example, a display 1080 px wide gives a dialog 972 px wide.
            lp.width = (window.windowManager.defaultDisplay.width * 0.9).toInt() //宽度设置为屏幕的0.9
            // A value of 0.5 dims the content behind the dialog halfway towards black.
            lp.dimAmount = 0.5f // 黑暗度
            lp.alpha = 1.0f

            // The changed attributes only apply once they are assigned back to the window.
            window.attributes = lp

            val input = rootLayout.findViewById<EditText>(R.id.dialog_recharge_other_input)
            // The watcher is added only when onCreate runs. Text set through setInputText before
            // the dialog is first shown does not pass through it.
            input.addTextChangedListener(DecimalInputWatcher(input, 6, 2))
        }
    }

    /**
     * The text is read at click time, not when the callback is set. For example, "  12.5 " reaches
     * the callback as "12.5". The default callback does nothing.
     */
    fun setOnCommit(click: (String) -> Unit = {}) = apply {
        val btn = rootLayout.findViewById<TextView>(R.id.dialog_recharge_other_btn_commit)
        val input = rootLayout.findViewById<EditText>(R.id.dialog_recharge_other_input)
        btn.setDebouncedClickListener {
            click(input.text.trim().toString())
        }
    }

    fun setInputText(s: String) = apply {
        val input = rootLayout.findViewById<EditText>(R.id.dialog_recharge_other_input)
        input.setText(s)
        // Puts the cursor after the preset text so the user keeps typing at the end. This is
        // skipped when the text is empty.
        if (input.text.isNotEmpty()) {
            input.setSelection(input.length())
        }
    }

    fun setInputHint(s: String) = apply {
        val input = rootLayout.findViewById<EditText>(R.id.dialog_recharge_other_input)
        input.hint = s
    }

    fun setMessage(str: String) = apply {
        val dialog_recharge_other_msg = rootLayout.findViewById<ShapeView>(R.id.dialog_recharge_other_msg)
        // Text is appended, not replaced, so each call adds another orange "*" followed by the
        // message in grey.
        dialog_recharge_other_msg.appendText("*", R.color.color_fd4d00)
        dialog_recharge_other_msg.appendText(str, R.color.color_666666)
    }

    override fun dismiss() {
        // The keyboard is hidden before super.dismiss(), while the focused view is still attached
        // and its window token still exists.
        val v = currentFocus
        if (v is TextView) {
            val inputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
        }

        super.dismiss()
    }
}
