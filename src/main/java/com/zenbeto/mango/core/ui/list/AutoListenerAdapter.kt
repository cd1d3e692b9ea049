/*
 * Empty defaults for refresh, empty and load-more, so subclasses only need to implement onBind.
 */
package com.zenbeto.mango.core.ui.list

import android.widget.ImageView
import android.widget.TextView

abstract class AutoListenerAdapter : AutoListener {
    override fun onRefresh() {

    }

    override fun onEmpty(empty: TextView, emptyImg: ImageView) {

    }

    override fun onLoadMore() {

    }
}
