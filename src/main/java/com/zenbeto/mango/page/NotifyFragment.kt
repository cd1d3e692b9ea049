package com.zenbeto.mango.page

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.app.requireView
import com.zenbeto.mango.core.component.glide.GlideRoundTransform
import com.zenbeto.mango.core.service.bean.Notify

/**
 * One pager page showing a single Notify: title, content and a rounded image.
 */
class NotifyFragment : Fragment() {
    private var notify: Notify? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.layout_introduce, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Parsed here so notify is set before any view is built. A missing or unparsable "notify"
     * string leaves notify null.
     */
    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        tryOrNull{
            notify = Gson().fromJson(args!!.getString("notify"), Notify::class.java)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Reflection fallback to an empty Notify. This requires Notify to have a no-argument
        // constructor.
        val notifyNotNull= notify ?: Notify::class.java.newInstance()
        requireView().findViewById<TextView>(R.id.introduce_fragment_tv_title).text = notifyNotNull.title
        requireView().findViewById<TextView>(R.id.introduce_fragment_tv_content).text = notifyNotNull.content
        requireView().findViewById<TextView>(R.id.introduce_fragment_tv_title).paint.setFakeBoldText(true)
        Glide.with(this)
                .load(notifyNotNull.src)
                .fitCenter()
                .placeholder(R.drawable.loading)
                .dontAnimate()
                .transform(GlideRoundTransform(context!!, 4))
                .into(requireView().findViewById<ImageView>(R.id.introduce_fragment_img))
    }

}
