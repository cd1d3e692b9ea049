/*
 * A VideoView whose measured size comes from its own current width and height rather than the
 * video's size. It also has a lazily built map that caches lookups by id.
 */
package com.zenbeto.mango.core.wegdit.video

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.VideoView
import java.util.HashMap

class MyVideoView : VideoView {
    constructor( context: Context) : super(context)
    constructor( context: Context , attrs: AttributeSet) : super(context, attrs)
    constructor( context: Context,  attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
      // getDefaultSize keeps the current size only under UNSPECIFIED, which is 0 before the first
      // layout, and otherwise takes the spec size.
      setMeasuredDimension(View.getDefaultSize(width,widthMeasureSpec),View.getDefaultSize(height, heightMeasureSpec))
    }



    private var viewCache: HashMap<Int, View>? = null

    fun findCachedView(id:Int): View? {
		if (viewCache == null) {
			viewCache = HashMap()
		}
		var view = viewCache!![id]
		// A null entry triggers a fresh findViewById, so ids that are not found are searched again
		// on every call.
		if (view == null) {
			view = findViewById<View>(id)
			viewCache!![id] = view
		}
		return view
	}

    fun clearCache() {
        // Does nothing if no lookup has created the map yet.
        viewCache?.clear()
    }
}
