/*
 * Builds JSON analytics payloads and hands them to a JsonSender, through one shared instance
 * reached from the companion object. reportCustom and reportAdStat each fill a fresh JSONObject
 * and send its string form, the first through sendFirst and the second through sendSecond.
 * reportExposure and reportView forward to logEvent and logPage on the shared instance. The sender
 * is created on the first send and kept in reporter.
 */
package com.zenbeto.mango.util.analyze

import com.google.gson.JsonArray
import com.zenbeto.mango.service.network.impl.JsonSender
import org.json.JSONArray
import org.json.JSONObject

class AnalyzeMonitorUtil {
    private var reporter: JsonSender? = null
    val counter = CounterStats()

    fun logPage(cid: String, content: String) {}
    fun logEvent(cid: String, bid: String, content: String) {}
    private fun newJsonObject(): JSONObject = JSONObject()

    /**
     * Creates the sender on the first send and reuses it for every later call on this instance.
     */
    private fun getClient(): JsonSender {
        if (reporter == null) reporter = JsonSender()
        return reporter!!
    }

    companion object {
        /**
         * Built once on first access, and SYNCHRONIZED makes concurrent first callers get the same
         * object.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            AnalyzeMonitorUtil()
        }

        // Callers reach the shared instance under this name too
        val counter: AnalyzeMonitorUtil
            /**
             * The JvmName gives this getter a JVM name apart from the explicit getCounter below,
             * whose signature would otherwise clash with it.
             */
            @JvmName("counterValue") get() = instance
        fun getCounter(): AnalyzeMonitorUtil = instance
    }

    fun reportExposure(cid: String, bid: String) {
        AnalyzeMonitorUtil.instance.logEvent(cid, bid, "")
    }

    fun reportView(cid: String) {
        AnalyzeMonitorUtil.instance.logPage(cid, "view")
    }

    fun reportCustom(tag: String, content: String) {
        val obj = newJsonObject()
        obj.put("tag", tag)
        obj.put("content", content)
        getClient().sendFirst(obj.toString())
    }

    fun reportAdStat(lng: Number, lat: Number, adName: String, port: Int, num: Number) {
        val obj = newJsonObject()
        val gj = JsonArray()
        gj.add(lng)
        gj.add(lat)
        // The Gson array is turned into an org.json array by round-tripping its string, giving
        // [lng, lat].
        obj.put("lngLat", JSONArray(gj.toString()))
        obj.put("adName", adName)
        obj.put("port", 0)
        // Only ports 0 to 4 add a count field, each under its own key, so any other port sends the
        // record without one.
        when (port) {
            0 -> obj.put("showTimeNum", num) // 展示时间
            1 -> obj.put("showUV", num) // 展示UV
            2 -> obj.put("clickNum", num) // 点击次数
            3 -> obj.put("clickUserNum", num) // 点击用户数
            4 -> obj.put("pageOpenNum", num) // 页面PV
        }
        getClient().sendSecond(obj.toString())
    }
}
