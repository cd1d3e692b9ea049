package com.zenbeto.mango.core.wegdit.banner.transfomer

import android.support.v4.view.ViewPager
import android.view.View

/**
 * 两侧页面缩小、居中页面原大的切换效果
 */
class ScaleInTransformer : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        // position is 0 for the centred page and ±1 for its neighbours.
        val scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.min(1f, Math.abs(position)))
        page.pivotX = if (position < 0) page.width.toFloat() else 0f
        page.pivotY = page.height / 2f
        page.scaleX = scale
        page.scaleY = scale
    }

    private companion object {
        const val MIN_SCALE = 0.85f
    }
}
