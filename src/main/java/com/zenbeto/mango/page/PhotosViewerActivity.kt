/*
 * Displays several images in a pager with an indicator. The image URLs arrive as a JSON string
 * array, and the title as a string, from intent extras or, when an extra is absent, from the data
 * URI's query parameters. Tapping back or the root view finishes the activity.
 */
package com.zenbeto.mango.page

import android.os.Bundle
import android.os.Message
import android.widget.TextView
import com.google.gson.Gson
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.ifBlank
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.app.tryQuietly
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.component.glide.photoviewer.ViewPagerBinder
import kotlinx.android.synthetic.main.activity_photos_viewer.*

class PhotosViewerActivity : WqUmengActivity() {
    override fun getLayoutId() = R.layout.activity_photos_viewer
    override fun createTitleView(): Any? = null
    override fun createHandler(): Nothing? = null
    override fun onMessage(msg: Message) {}
    override fun initData(savedInstanceState: Bundle?) {
        val urls = ArrayList<String>()
        var title = ""
        if (intent.hasExtra("urls")) {
            // The extra must be a JSON array of strings; for example, ["a.jpg","b.jpg"] adds two
            // entries to urls.
            tryOrNull { urls.addAll(Gson().fromJson(intent.getStringExtra("urls"), ExtraUrlsTypeToken().type)) }
        } else {
            tryOrNull { urls.addAll(Gson().fromJson(intent.data.getQueryParameter("urls"), QueryUrlsTypeToken().type)) }
        }

        if (intent.hasExtra("title")) {
            tryQuietly { title = intent.getStringExtra("title") }
        } else {
            tryQuietly { title = intent.data.getQueryParameter("title") }
        }
        findViewById<TextView>(R.id.photos_viewer_title).text = ifBlank(title, getString(R.string.image))

        // With no parsed URLs, binding is skipped and the pager stays empty.
        if (urls.size > 0) {
            ViewPagerBinder().bind(view_pager, indicator, urls)
        }

        photos_viewer_back.setOnClickListener { finish() }
        photos_viewer_root.setOnClickListener { finish() }
    }
}
