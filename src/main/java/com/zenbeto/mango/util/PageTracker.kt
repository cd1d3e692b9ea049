/*
 * onBack adds one to the pageCount field of AnalyzeMonitorUtil's shared counter.
 */
package com.zenbeto.mango.util

import com.zenbeto.mango.util.analyze.AnalyzeMonitorUtil

/**
 * 页面返回统计
 */
object PageTracker {
    fun onBack() {
        AnalyzeMonitorUtil.getCounter().counter.pageCount++
    }
}
