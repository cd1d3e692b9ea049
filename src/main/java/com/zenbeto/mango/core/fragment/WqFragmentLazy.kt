/*
 * Fragment that runs onWqActivityCreated only once it is visible, and caches its view lookups.
 * onActivityCreated calls it at once when the fragment is marked first or is already visible.
 * Otherwise it sets pendingLoad, and the first later setUserVisibleHint(true) clears the flag and
 * calls it with no bundle. The view cache is cleared in onDestroyView.
 */
package com.zenbeto.mango.core.fragment

import android.os.Bundle
import android.view.View

import com.zenbeto.mango.core.app.tryOrNull

/**
 * 懒加载的Fragment，具有缓存View功能，首次可见时才回调 onWqActivityCreated
 */
abstract class WqFragmentLazy : WqFragment() {

    private var pendingLoad = false

    private var isFirst = false

    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        tryOrNull {
            isFirst = args!!.getBoolean("isFirst")
        }
    }

    fun setIsFirst(c: Boolean) {
        this.isFirst = c
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (isFirst || userVisibleHint) {
            onWqActivityCreated(savedInstanceState)
        } else {
            pendingLoad = true
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser && pendingLoad) {
            pendingLoad = false
            onWqActivityCreated()
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    private var viewCache: HashMap<Int, View>? = null

    open fun findViewCached(i: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var obj = viewCache!![i]
        if (obj == null) {
            // Before the view exists or after it is gone there is nothing to search, so null is
            // returned and nothing is cached.
            val view = view ?: return null
            obj = view.findViewById<View>(i)
            viewCache!![i] = obj
        }
        return obj
    }

    abstract fun onWqActivityCreated(bundle: Bundle? = null)

    open fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
