package com.zenbeto.mango.core.wegdit.adapter

import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View
import android.widget.TextView

/**
 * 列表行的 holder：按 id 缓存子 View，setter 返回自身以便链式调用
 */
class RecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val views = SparseArray<View>()

    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewById(id: Int): T {
        var view = views.get(id)
        if (view == null) {
            view = itemView.findViewById<View>(id)
            views.put(id, view)
        }
        return view as T
    }

    fun setText(id: Int, text: CharSequence?): RecyclerViewHolder {
        findViewById<TextView>(id).text = text
        return this
    }

    fun setVisibility(id: Int, visibility: Int): RecyclerViewHolder {
        findViewById<View>(id).visibility = visibility
        return this
    }

    fun setOnClickListener(id: Int, listener: View.OnClickListener?): RecyclerViewHolder {
        findViewById<View>(id).setOnClickListener(listener)
        return this
    }
}
