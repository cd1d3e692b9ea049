/*
 * Sends analytics events to the backend as asynchronous Retrofit calls made through
 * ServiceHolder.service. Four methods build a Gson JsonObject that always includes typeDetail and
 * post its JSON text to recordUserMonitor. reportInviteStatistics posts a
 * BodyInviteFriendsStatistics object to recordShareV2, and reportChannel posts a channel object to
 * updateShareV2. Each call gets a new callback: the recordUserMonitor callbacks ignore every
 * outcome, while the two share callbacks log success or failure under tag. Nothing is kept between
 * calls.
 */
package com.zenbeto.mango.util

import com.google.gson.JsonObject
import com.zenbeto.mango.core.util.DebugLog
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.bean.NoBody
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.body.BodyInviteFriendsStatistics
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 统计类型汇报
 */
object StatsReporter {
    /**
     * Gives Java callers the singleton through a static field.
     */
    @JvmField
    val instance: StatsReporter = this


    /**
     * Resolves to "StatsReporter", the simple name of this object's class, and labels the log
     * lines of the share callbacks.
     */
    private val tag = javaClass.simpleName

    fun reportTypeDetail(typeDetail: Int) {
        // The first apply fills the object; the second uses it as the receiver, so toString()
        // yields its JSON text, turning typeDetail 3 into {"typeDetail":3}.
        JsonObject().apply {
            addProperty("typeDetail", typeDetail)
        }.apply {
            ServiceHolder.service
                .recordUserMonitor(NetworkUtils.toRequestBody(toString()))
                .enqueue(TypeDetailCallback())
        }
    }

    /**
     * Both methods are empty, so a failed or rejected report is dropped with no retry or log;
     * AdClickCallback, DepositPageCallback and PageVersionCallback behave the same way.
     */
    class TypeDetailCallback : Callback<NoBody> {
        override fun onFailure(call: Call<NoBody>, t: Throwable) {
        }

        override fun onResponse(call: Call<NoBody>, response: Response<NoBody>) {
        }
    }

    /**
     * Sends the ad's id and source together with typeDetail in one recordUserMonitor payload; a
     * Number argument is written as a JSON number.
     */
    fun reportAdClick(typeDetail: Number, adId: String, adSrc: String) {
        JsonObject().apply {
            addProperty("typeDetail", typeDetail)
            addProperty("adId", adId)
            addProperty("adSrc", adSrc)
        }.apply {
            ServiceHolder.service
                    .recordUserMonitor(NetworkUtils.toRequestBody(toString()))
                    .enqueue(AdClickCallback())
        }
    }

    class AdClickCallback : Callback<NoBody> {
        override fun onFailure(call: Call<NoBody>, t: Throwable) {
        }

        override fun onResponse(call: Call<NoBody>, response: Response<NoBody>) {
        }
    }

    /**
     * Sends the same fields as reportPageVersion plus depositPage.
     */
    fun reportDeposit(typeDetail: Number, pageVersion: Number, depositPage: Number) {
        JsonObject().apply {
            addProperty("typeDetail", typeDetail)
            addProperty("pageVersion", pageVersion)
            addProperty("depositPage", depositPage)
        }.apply {
            ServiceHolder.service
                    .recordUserMonitor(NetworkUtils.toRequestBody(toString()))
                    .enqueue(DepositPageCallback())
        }
    }

    class DepositPageCallback : Callback<NoBody> {
        override fun onFailure(call: Call<NoBody>, t: Throwable) {
        }

        override fun onResponse(call: Call<NoBody>, response: Response<NoBody>) {
        }
    }

    fun reportPageVersion(typeDetail: Number, pageVersion: Number) {
        JsonObject().apply {
            addProperty("typeDetail", typeDetail)
            addProperty("pageVersion", pageVersion)
        }.apply {
            ServiceHolder.service
                    .recordUserMonitor(NetworkUtils.toRequestBody(toString()))
                    .enqueue(PageVersionCallback())
        }
    }

    class PageVersionCallback : Callback<NoBody> {
        override fun onFailure(call: Call<NoBody>, t: Throwable) {
        }

        override fun onResponse(call: Call<NoBody>, response: Response<NoBody>) {
        }
    }


    /**
     * 向后台提交邀请好友页面打开统计
     * @param fromPage 从哪个页面跳转到邀请好友页面
     * @param version 邀请好友页面版本
     */
    fun reportInviteStatistics(fromPage: Int, version: Int = 0) {
        // The body object goes to toRequestBody directly instead of as prebuilt JSON text.
        val statistics = BodyInviteFriendsStatistics().also {
            it.fromPage = fromPage
            it.version = version
        }
        ServiceHolder.service
                .recordShareV2(NetworkUtils.toRequestBody(statistics))!!
                .enqueue(InviteStatsCallback())
    }

    /**
     * Only logs: success and failure both go to DebugLog under tag, and nothing is retried.
     */
    class InviteStatsCallback : ApiCallback<NoBody>() {
        override fun onSuccess(response: Response<NoBody>) {
            DebugLog.logTagged("提交邀请好友页面统计数据成功！", tag)
        }

        override fun showError(reason: String, code: Int) {
            DebugLog.logTagged("提交邀请好友页面统计数据失败：$reason", tag)
        }
    }

    /**
     * 向后台提交进行了分享操作统计
     */
    fun reportChannel(channel: Int) {
        // Sends only the share channel number, as {"channel":n}.
        JsonObject().apply {
            addProperty("channel", channel)
        }.apply {
            ServiceHolder.service
                    .updateShareV2(NetworkUtils.toRequestBody(toString()))!!
                    .enqueue(ShareStatsCallback())
        }
    }

    /**
     * Handles the share report the same way, logging only.
     */
    class ShareStatsCallback : ApiCallback<NoBody>() {
        override fun onSuccess(response: Response<NoBody>) {
            DebugLog.logTagged("执行分享操作的统计数据成功！", tag)
        }

        override fun showError(reason: String, code: Int) {
            DebugLog.logTagged("执行分享操作的统计数据失败：$reason", tag)
        }
    }
}
