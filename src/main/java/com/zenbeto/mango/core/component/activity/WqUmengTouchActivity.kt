/*
 * Works like WqUmengActivity but is built on WqTouchActivity: it forwards onResume and onPause to
 * MobclickAgent and caches views by id.
 */
package com.zenbeto.mango.core.component.activity

import android.view.View

import com.umeng.analytics.MobclickAgent

abstract class WqUmengTouchActivity : WqTouchActivity() {

    private var viewCache: HashMap<Int, View>? = null

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    open fun findViewCached(i: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var obj = viewCache!![i]
        if (obj == null) {
            obj = findViewById<View>(i)
            viewCache!![i] = obj
        }
        return obj
    }

    /**
     * Cached views are returned without a new lookup until this is called, even if the content
     * view changes.
     */
    open fun clearViewCache() {
        viewCache?.clear()
    }
}
