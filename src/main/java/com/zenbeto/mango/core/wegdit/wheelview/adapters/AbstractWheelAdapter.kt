package com.zenbeto.mango.core.wegdit.wheelview.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * 滚轮的文字适配器：每项由 itemResource 生成，文字放进 id 为 itemTextResource 的 TextView
 * The item at currentIndex gets the selected size and colour, the others the normal ones; a colour
 * of 0 keeps the layout's.
 */
abstract class AbstractWheelAdapter protected constructor(
        private val context: Context,
        private val itemResource: Int,
        var itemTextResource: Int,
        private val currentIndex: Int,
        private val selectedTextSize: Int,
        private val normalTextSize: Int,
        private val selectedColor: Int,
        private val normalColor: Int
) {

    /**
     * Every text view this adapter has filled, so callers can restyle them.
     */
    val itemViews = ArrayList<View>()

    abstract fun getItemsCount(): Int

    protected abstract fun getItemText(index: Int): CharSequence?

    /**
     * The view for index, reusing cachedView when given; null outside the items.
     */
    open fun getItem(index: Int, cachedView: View?, parent: ViewGroup): View? {
        if (index < 0 || index >= getItemsCount()) return null
        val view = cachedView ?: LayoutInflater.from(context).inflate(itemResource, parent, false)
        val textView = view.findViewById<TextView>(itemTextResource)
        if (textView != null) {
            if (!itemViews.contains(textView)) itemViews.add(textView)
            textView.text = getItemText(index) ?: ""
            val selected = index == currentIndex
            textView.textSize = (if (selected) selectedTextSize else normalTextSize).toFloat()
            val color = if (selected) selectedColor else normalColor
            if (color != 0) textView.setTextColor(color)
        }
        return view
    }
}
