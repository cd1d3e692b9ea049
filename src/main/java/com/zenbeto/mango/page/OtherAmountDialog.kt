/*
 * Shows a centered, dimmed dialog where the user picks one of three fixed amounts (2, 5 or 10) by
 * tapping checkboxes, then confirms. The layout is inflated in the constructor, so the chained
 * setters setMessage, setUnit and setCommitListener can run before show(). onCreate then attaches
 * the layout to the window, sizes the window and wires the checkbox clicks. Each checkbox click
 * goes through onClick to updateSelection, which records selectedAmount and leaves only the
 * matching box checked. The commit callback receives selectedAmount as a string, and the confirm
 * button stays disabled until a box is picked.
 */
package com.zenbeto.mango.page

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.zenbeto.mango.R
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.percentlayout.PercentRelativeLayout

class OtherAmountDialog(context: Context) : Dialog(context, R.style.AppCompatDialog_Transparent),
    View.OnClickListener {
    private var contentLayout: PercentRelativeLayout? = null
    private var checkBox2: CheckBox? = null
    private var checkBox5: CheckBox? = null
    private var checkBox10: CheckBox? = null
    private var confirmButton: Button? = null
    /**
     * Last picked amount, where 0 means nothing is picked; the commit callback reports this value.
     */
    private var selectedAmount = 0

    init {
        Log.d("zptag", "init: ")
        // Requires an Activity context, because any other Context makes this cast throw
        // ClassCastException.
        contentLayout = (context as Activity).layoutInflater
            .inflate(R.layout.dialog_recharge_other_amount, null, false) as PercentRelativeLayout
        checkBox2 = contentLayout!!.findViewById(R.id.cb_other2)
        checkBox5 = contentLayout!!.findViewById(R.id.cb_other5)
        checkBox10 = contentLayout!!.findViewById(R.id.cb_other10)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(contentLayout)
        val window = window
        if (window != null) {
            Log.d("zptag", "onCreate: ")
            window.setWindowAnimations(R.style.ShareDialogAnim)
            val params = window.attributes
            window.setGravity(Gravity.CENTER)
            contentLayout!!.measure(0, 0)
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            var windowManager = window.windowManager
            val defaultDisplay = windowManager.defaultDisplay
            // Width is 90% of the display width; for example, a 1080-pixel display gives a
            // 972-pixel dialog.
            params.width = (defaultDisplay.width * 0.9).toInt()
            params.dimAmount = 0.5f
            params.alpha = 1.0f
            window.attributes = params
            // Looked up only after setContentView, because Dialog.findViewById searches the
            // window's content.
            confirmButton = findViewById(R.id.commit)
            checkBox2?.run { setOnClickListener(this@OtherAmountDialog) }
            checkBox5?.run { setOnClickListener(this@OtherAmountDialog) }
            checkBox10?.run { setOnClickListener(this@OtherAmountDialog) }
            // Called with the default 0, so every box starts unchecked and confirm starts disabled
            // each time onCreate runs.
            updateSelection()
        }
    }

    /**
     * Re-checking the tapped box matters because a CheckBox toggles itself before its click
     * listener runs; tapping the already selected box would otherwise uncheck it while
     * selectedAmount stays set. An amount other than 0, 2, 5 or 10 still sets selectedAmount but
     * changes no view.
     */
    private fun updateSelection(amount: Int = 0) {
        selectedAmount = amount
        when (amount) {
            0 -> {
                checkBox2?.run { setChecked(false) }
                checkBox5?.run { setChecked(false) }
                checkBox10?.run { setChecked(false) }
                confirmButton?.run { setEnabled(false) }
            }
            2 -> {
                checkBox2?.run { setChecked(true) }
                checkBox5?.run { setChecked(false) }
                checkBox10?.run { setChecked(false) }
                confirmButton?.run { setEnabled(true) }
            }
            5 -> {
                checkBox2?.run { setChecked(false) }
                checkBox5?.run { setChecked(true) }
                checkBox10?.run { setChecked(false) }
                confirmButton?.run { setEnabled(true) }
            }
            10 -> {
                checkBox2?.run { setChecked(false) }
                checkBox5?.run { setChecked(false) }
                checkBox10?.run { setChecked(true) }
                confirmButton?.run { setEnabled(true) }
            }
            else -> {
            }
        }

    }

    fun setCommitListener(click: (String) -> Unit = {}): OtherAmountDialog {
        // selectedAmount is read at click time, so the callback gets the current choice, for
        // example "5" after the middle box was tapped. Because the lookup goes through
        // contentLayout, this works before show().
        contentLayout!!.findViewById<TextView>(R.id.commit).setDebouncedClickListener { click(selectedAmount.toString()) }
        return this
    }

    fun setMessage(str: String): OtherAmountDialog {
        Log.d("zptag", "setTitle: ")
        contentLayout!!.findViewById<ShapeView>(R.id.dialog_recharge_other_msg).clearText().appendText(str, R.color.color_666666)
        return this
    }

    /**
     * Only changes the labels: true gives count labels and false gives currency labels, while the
     * stored amounts stay 2, 5 and 10 either way.
     */
    fun setUnit(z: Boolean): OtherAmountDialog {
        Log.d("zptag", "isGB: $z")
        if (z) {
            checkBox2?.run { setText("2个") }
            checkBox5?.run { setText("5个") }
            checkBox10?.run { setText("10个") }
        } else {
            checkBox2?.run { setText("2元") }
            checkBox5?.run { setText("5元") }
            checkBox10?.run { setText("10元") }
        }
        return this
    }

    override fun dismiss() {
        // Hides the keyboard while the focused view still has a window token; after dismissal that
        // token is gone.
        val currentFocus = currentFocus
        if (currentFocus is TextView) {
            val inputManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
        super.dismiss()
    }

    override fun onClick(v: View?) {
        // A null view or any other id is ignored and leaves the selection unchanged.
        when (v?.id) {
            R.id.cb_other2 -> updateSelection(2)
            R.id.cb_other5 -> updateSelection(5)
            R.id.cb_other10 -> updateSelection(10)
        }
    }
}
