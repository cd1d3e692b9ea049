/*
 * Shows a centered, transparent dialog built from one inflated percent layout, and lets callers
 * wire its help, photo, finish and stop-area views through chainable setters. The layout is
 * inflated once at construction and shared by onCreate and every setter, so setters can be called
 * before the dialog is shown. Three setters wrap the caller's lambda in a forwarding function
 * object; the stop-area setter also sets its label and dismisses after the callback. dismiss hides
 * the soft keyboard when a text view holds focus, then closes.
 */
package com.zenbeto.mango.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zenbeto.mango.R
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.percentlayout.PercentRelativeLayout

class DialogUploadPhoto(context: Context) : Dialog(context,R.style.AppCompatDialog_Transparent) {
    /**
     * Casting context to Activity means construction throws ClassCastException when given a
     * non-Activity context.
     */
    private val percentLayout=(context as Activity).layoutInflater.inflate(R.layout.dialog_dispatch_picture,null,false) as PercentRelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(percentLayout)
        window?.apply {
            setWindowAnimations(R.style.ShareDialogAnim)
            val lp = attributes
            setGravity(Gravity.CENTER)
            // Passing 0 for both specs means UNSPECIFIED, so the layout measures to its content
            // size.
            percentLayout.measure(0, 0)
            attributes = lp
        }
    }

    fun setStopHelpClickListener(click: () -> Unit=DefaultStopHelpClick()): DialogUploadPhoto = apply {
        percentLayout.findViewById<LinearLayout>(R.id.stop_help).let {
            // Clicking runs the wrapped callback but leaves the dialog open, unlike the stop-area
            // row.
            it.setDebouncedClickListener { StopHelpClick(click)() }
        }
    }
    fun setUploadPhotoEndClickListener(click: () -> Unit=DefaultUploadPhotoEndClick()): DialogUploadPhoto = apply {
        percentLayout.findViewById<ImageView>(R.id.upload_photo_end).let {
            it.setDebouncedClickListener { UploadPhotoEndClick(click)() }
        }
    }

    fun setUploadFinishClickListener(click: () -> Unit=DefaultUploadFinishClick()): DialogUploadPhoto = apply {
        percentLayout.findViewById<ShapeView>(R.id.upload_finish).let {
            it.setDebouncedClickListener { UploadFinishClick(click)() }
        }
    }

    fun setStopBikeArea(str: String,click: () -> Unit=DefaultStopBikeAreaClick()): DialogUploadPhoto = apply {
        percentLayout.findViewById<LinearLayout>(R.id.ll_stop_bike_area).let {ll->
            percentLayout.findViewById<TextView>(R.id.tv_stop_bike_area).let {
                it.text = str
                // The callback runs before dismiss, so it still sees the dialog showing.
                ll.setDebouncedClickListener {
                    click.invoke()
                    dismiss()
                }
            }
        }
    }
    /**
     * Each accessor repeats findViewById on the shared layout rather than caching the view.
     */
    fun getStopHelp()=percentLayout.findViewById<LinearLayout>(R.id.stop_help)
    fun getUploadPhotoEnd()=percentLayout.findViewById<ImageView>(R.id.upload_photo_end)
    fun getUploadFinish()=percentLayout.findViewById<ShapeView>(R.id.upload_finish)
    override fun dismiss() {
        // Only a focused TextView, including EditText subclasses, triggers hiding the keyboard
        // before closing.
        currentFocus?.apply {
            if (this is TextView) {
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(windowToken, 0)
            }
        }
        super.dismiss()
    }
}
