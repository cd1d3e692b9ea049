package com.zenbeto.mango.page

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.zenbeto.mango.R
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.app.tryCatchFinally
import com.zenbeto.mango.core.app.requireView
import com.zenbeto.mango.core.fragment.WqDialogFragment
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.service.network.bean.MainTipBean
import com.zenbeto.mango.util.DialogUtils

/**
 * Dialog listing tips, one row per entry with title, subtitle and icon. It cannot be cancelled, so
 * the check button is the only way to close it.
 */
class MainTipFragment : WqDialogFragment() {
    private var tips = ArrayList<MainTipBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppCompatDialog_Transparent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater!!.inflate(R.layout.layout_main_tip, container, false)
        tryCatchFinally({
            // If this adds nothing, tips stays empty and onActivityCreated falls back to the
            // built-in tips from DialogUtils.
            tips.addAll(arguments!!.getSerializable("data") as ArrayList<MainTipBean>)
        })
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val lp = dialog!!.window!!.attributes
        lp.windowAnimations = R.style.DialogFragmentAnim
        // Back press and outside touches do not close the dialog.
        isCancelable = false
        if (tips.isEmpty()){
            // No tips passed in: use the built-in ones with their bundled icons
            tips.addAll(DialogUtils.buildMainTips())
            (0 until tips.size).forEach {
                // The root is passed as the parent so the row's layout params resolve, but it is
                // not attached here; addView below does that.
                val view = layoutInflater.inflate(R.layout.item_tip_lv, requireView().findViewById(R.id.root), false)
                view.findViewById<TextView>(R.id.title).text = tips[it].title
                view.findViewById<TextView>(R.id.sub_title).text = tips[it].subTitle
                val iv = view.findViewById<ImageView>(R.id.icon)
                // The icons are tied to list position, so the built-in tips must keep this order.
                // Only indices 0 to 3 get an icon; any further built-in tip shows an empty
                // ImageView.
                when(it){
                    0 ->{
                        Glide.with(activity!!).load(R.drawable.icon_tip_service).into(iv)
                    }
                    1 ->{
                        Glide.with(activity!!).load(R.drawable.icon_tip_noservice).into(iv)
                    }
                    2 ->{
                        Glide.with(activity!!).load(R.drawable.icon_tip_nopark).into(iv)
                    }
                    3 ->{
                        Glide.with(activity!!).load(R.drawable.icon_tip_park).into(iv)
                    }
                }
                requireView().findViewById<LinearLayout>(R.id.root).addView(view)
            }
        }else{
            (0 until tips.size).forEach {
                val view = layoutInflater.inflate(R.layout.item_tip_lv, requireView().findViewById(R.id.root), false)
                view.findViewById<TextView>(R.id.title).text = tips[it].title
                view.findViewById<TextView>(R.id.sub_title).text = tips[it].subTitle
                val iv = view.findViewById<ImageView>(R.id.icon)
                Glide.with(activity!!).load(tips[it].image).into(iv)
                requireView().findViewById<LinearLayout>(R.id.root).addView(view)
            }
        }
        requireView().findViewById<ShapeView>(R.id.check).setDebouncedClickListener {
            // Cleared because onCreateView appends to tips, so a reused instance would otherwise
            // show duplicate rows.
            tips.clear()
            dismissAllowingStateLoss()
        }
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog!!
        // Full width and content height. This is applied in onStart, when the dialog window
        // exists.
        dialog.window!!.setLayout((1 * ViewGroup.LayoutParams.MATCH_PARENT),
                ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops Glide's in-memory image cache once the dialog is gone.
        Glide.get(context!!).clearMemory()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun handleMessage(msg: Message?) {
    }

    /**
     * No handler is used here, which is why handleMessage is empty.
     */
    override fun createHandler(): Handler? {
        return null
    }
}
