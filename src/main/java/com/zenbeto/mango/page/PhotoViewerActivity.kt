/*
 * Displays one image, a title and an int value taken from intent extras or, when an extra is
 * missing, from the query parameters of the intent's data URI. A non-empty url is loaded first,
 * and the int value is used only as a fallback. Tapping the back button or the root view finishes
 * the activity.
 */
package com.zenbeto.mango.page

import android.os.Bundle
import android.os.Message
import android.widget.TextView
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.ifBlank
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.app.tryQuietly
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.component.glide.photoviewer.GlidePhotoLoader
import kotlinx.android.synthetic.main.activity_photo_viewer.*

class PhotoViewerActivity : WqUmengActivity() {
    override fun getLayoutId(): Int = R.layout.activity_photo_viewer
    override fun createTitleView(): Any? = null
    override fun createHandler(): Nothing? = null
    override fun onMessage(msg: Message) {}
    override fun initData(savedInstanceState: Bundle?) {
        // Defaults of "" and 0 stand whenever a value is absent.
        var url = ""
        var title = ""
        var r = 0
        if (intent.hasExtra("url")) {
            tryOrNull { url = intent.getStringExtra("url") }
        } else {
            // intent.data is null when the activity is started without a URI, so this branch
            // relies on its wrapper.
            tryOrNull { url = intent.data.getQueryParameter("url") }
        }
        if (intent.hasExtra("title")) {
            tryQuietly { title = intent.getStringExtra("title") }
        } else {
            tryQuietly { title = intent.data.getQueryParameter("title") }
        }
        if (intent.hasExtra("int")) {
            tryQuietly { r = intent.getIntExtra("int", 0) }
        } else {
            // toInt throws NumberFormatException for a value such as "abc", so the wrapper guards
            // this read too.
            tryQuietly { r = intent.data.getQueryParameter("int").toInt() }
        }
        findViewById<TextView>(R.id.photo_viewer_title).text = ifBlank(title, getString(R.string.image))
        // If both url and a non-zero int are given, only the url loads; if url is empty and the
        // int is 0, nothing loads.
        if (url.isNotEmpty()){
            GlidePhotoLoader().load(photo_drawee_view, url)
        }else if (r != 0){
            GlidePhotoLoader().load(photo_drawee_view, r)
        }

        photo_viewer_back.setOnClickListener { finish() }
        photo_viewer_root.setOnClickListener { finish() }
    }
}
