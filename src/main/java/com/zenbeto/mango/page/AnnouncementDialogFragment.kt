/*
 * Shows one notice in a dialog that cannot be cancelled, and can record the notice's id in a saved
 * list. The caller passes the notice as JSON under the "announcement" argument. setArguments
 * parses it into `notice` straight away. onActivityCreated then reads it through ensureNotice to
 * fill in the title, the coloured content lines and an optional link button. Closing the dialog
 * with the checkbox ticked adds a NoticeBean with the notice's id to the list stored under
 * "SP_NOTICE" and saves the whole list again.
 */
package com.zenbeto.mango.page

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.zenbeto.mango.R
import com.pelmebex.app.openWebPage
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.app.setViewVisible
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.fragment.WqDialogFragment
import com.zenbeto.mango.core.service.bean.NearRegions
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.service.network.bean.NoticeBean
import com.zenbeto.mango.util.SharedPrefListCache

class AnnouncementDialogFragment : WqDialogFragment() {

    /**
     * Stays null when the arguments are null. ensureNotice swaps a null for a default Notice and
     * keeps that instance.
     */
    private var notice: NearRegions.Region.Notice? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppCompatDialog_Transparent)
    }

    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        if (args != null) {
            tryOrNull {
                // The JSON is parsed as soon as the arguments arrive, so `notice` is already set
                // before any view is built.
                notice = Gson().fromJson(args.getString("announcement"), NearRegions.Region.Notice::class.java)
            }
        }
    }

    override fun createHandler(): Handler? {
        return null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.layout_announcement, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This list is read once, here, so the close listener can append to it and write the full
        // list back under the same key.
        val notices = SharedPrefListCache.getObjectList("SP_NOTICE", NoticeBean::class.java)

        dialog!!.window!!.attributes.windowAnimations = R.style.DialogFragmentAnim

        // Back presses and outside taps do nothing. The close button below is the only path in
        // this code that dismisses the dialog.
        isCancelable = false

        // Never null. When nothing was parsed, a default Notice is used in its place.
        val data = ensureNotice()
        view!!.findViewById<TextView>(R.id.title).text = data.title

        // Each entry is appended with a trailing newline, so N entries become N lines in the same
        // ShapeView. The lambda's `data` hides the outer notice inside this loop.
        data.contents.orEmptyList().forEach { data ->
            if (data.bright) {
                view!!.findViewById<ShapeView>(R.id.content).appendText("${data.content}\n", R.color.colorAccent)
            } else {
                view!!.findViewById<ShapeView>(R.id.content).appendText("${data.content}\n", R.color.colorText)
            }
        }

        // The link button keeps its layout visibility unless there is a link. It is only ever made
        // visible here.
        if (data.link.isNotEmpty()) {
            val btn = view!!.findViewById<ShapeView>(R.id.btn_link)
            btn.setViewVisible(true)

            btn.setDebouncedClickListener {
                // The notice title is also used as the title of the opened page.
                activity!!.openWebPage(data.title, data.link)
            }
        }

        view!!.findViewById<ImageView>(R.id.close).setDebouncedClickListener {
            val cb = view!!.findViewById<CheckBox>(R.id.cb)
            // remember the notice so it is not shown again
            if (cb.isChecked && data._id.isNotEmpty()) {
                // Duplicates are not checked, so the same id can be stored more than once.
                notices.add(NoticeBean(data._id))
                SharedPrefListCache.saveList("SP_NOTICE", notices)
            }
            // Unlike dismiss(), this variant does not throw if the fragment state has already been
            // saved.
            dismissAllowingStateLoss()
        }
    }

    /**
     * Lazily creates the fallback once, so every later call returns the same instance.
     */
    private fun ensureNotice(): NearRegions.Region.Notice {
        if (notice == null) {
            notice = NearRegions.Region.Notice()
        }
        return notice!!
    }

    override fun handleMessage(message: Message?) {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
