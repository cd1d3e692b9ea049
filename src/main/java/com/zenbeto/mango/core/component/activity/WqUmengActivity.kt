/*
 * Base activity that reports resume and pause to MobclickAgent and caches view lookups by id.
 */
package com.zenbeto.mango.core.component.activity

import android.view.View

import com.umeng.analytics.MobclickAgent

/**
 * 具有Umeng统计功能的，需要Cache-Butterknife的，继承该类
 */
abstract class WqUmengActivity : WqActivity() {

    private var viewCache: HashMap<Int, View>? = null

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Looks the id up once with findViewById and reuses the result; a null result is stored but
     * looked up again on the next call.
     */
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

    open fun clearViewCache() {
        viewCache?.clear()
    }
}
