/*
 * Toggles a coupon row's detail section between shown and gone and swaps the arrow icon to match.
 */
package com.zenbeto.mango.activity.account

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.zenbeto.mango.R

/**
 * 点击切换详情控件的显示和隐藏，并切换箭头图标
 * @param detailLayout 显示的控件
 * @param arrowView 三角形图标
 */
class ExpandToggleListener(
    private val detailLayout: LinearLayout, // 展示的控件
    private val arrowView: ImageView // 三角形图标
) : View.OnClickListener {

    /**
     * Any state other than VISIBLE, including INVISIBLE, counts as collapsed and is expanded on
     * click.
     */
    override fun onClick(v: View?) {
        if (detailLayout.visibility == View.VISIBLE) {
            arrowView.setImageResource(R.drawable.icon_arrow_down)
            detailLayout.visibility = View.GONE
        } else {
            arrowView.setImageResource(R.drawable.icon_arrow_up)
            detailLayout.visibility = View.VISIBLE
        }
    }
}
