/*
 * Callbacks a list view makes to its owner: pull-to-refresh, binding each item, showing the empty
 * state, and loading more.
 */
package com.zenbeto.mango.core.ui.list

import android.widget.ImageView
import android.widget.TextView
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder

interface AutoListener {
    fun onRefresh()
    fun onBind(holder: RecyclerViewHolder, bean: Any, pos: Int)
    fun onEmpty(empty: TextView, emptyImg: ImageView)
    fun onLoadMore()
}
