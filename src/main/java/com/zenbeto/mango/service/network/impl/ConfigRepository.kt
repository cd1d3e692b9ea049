/*
 * Loads configuration from the server through Retrofit and caches each result in a private field
 * of this singleton. Each fetch method builds a call from ServiceHolder.service, stores it in its
 * matching call field and enqueues it with a nested callback. On success the callback writes the
 * parsed value into the cache and then calls onFinish; on error it passes reason and code to
 * onError and leaves the cache untouched. Getters return the cached value, creating an empty
 * default on first access, so they never return null and read the default until a fetch succeeds.
 * The ad config response also writes a server-time offset and a flag into UserSession.
 */
package com.zenbeto.mango.service.network.impl

import com.google.gson.Gson
import com.umeng.analytics.MobclickAgent
import com.zenbeto.mango.core.app.BaseApp
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.service.bean.CreditLimits
import com.zenbeto.mango.core.service.bean.CustomerSupport
import com.zenbeto.mango.core.service.bean.Notify
import com.zenbeto.mango.core.service.bean.Update
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.callback.ApiCallback
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.service.network.ServiceHolder
import com.zenbeto.mango.service.network.api.UpdateApi
import com.zenbeto.mango.service.network.bean.AdConfigBean
import com.zenbeto.mango.service.network.bean.ConfigObject
import com.zenbeto.mango.service.network.bean.ExtraPayListItem
import retrofit2.Call
import retrofit2.Response

object ConfigRepository : UpdateApi {
    /**
     * Exposes the object as a static field so Java callers can reach it as
     * ConfigRepository.instance.
     */
    @JvmField
    val instance: ConfigRepository = this


    /**
     * Stays null until setAdConfig is called or AdConfigCallback succeeds.
     */
    private var adConfig: AdConfigBean? = null
    /**
     * Each call field holds the most recently enqueued request and is overwritten by every new
     * fetch.
     */
    private var updateCall: Call<ConfigObject>? = null
    private var update: Update? = null
    private var unlockInstructionsCall: Call<ConfigObject>? = null
    /**
     * The lists are created once and then refilled in place by the callbacks, so a reference taken
     * earlier from a getter sees later updates.
     */
    private var unlockInstructions: MutableList<Notify>? = null
    private var unlockTipsCall: Call<ConfigObject>? = null
    private var unlockTips: MutableList<Notify>? = null
    private var creditLimitsCall: Call<ConfigObject>? = null
    private var creditLimits: CreditLimits? = null
    private var customerSupportCall: Call<ConfigObject>? = null
    private var customerSupport: CustomerSupport? = null
    private var parkFeedbackCall: Call<ConfigObject>? = null
    private var parkFeedbackItems: MutableList<ExtraPayListItem>? = null

    fun setAdConfig(config: AdConfigBean?) {
        adConfig = config
    }

    fun getAdConfig(): AdConfigBean? = adConfig

    /**
     * Stores server time minus local time; for example ts 1,000,500 against a local clock of
     * 1,000,000 gives 500.
     */
    private fun setServerTimeOffset(serverTime: Long) {
        UserSession.instance.expireTime = serverTime - System.currentTimeMillis()
    }

    override fun fetchExtraPayList(callback: Callback) {
        // Location is sent as a bracketed pair with longitude first, for example 120.1 and 30.2
        // become "[120.1,30.2]".
        val call = ServiceHolder.service.getFirstScreenAd("[${UserSession.instance.longitude.toDouble()},${UserSession.instance.latitude.toDouble()}]")
        call.enqueue(AdConfigCallback(callback))
    }

    override fun requestUpdate(callback: Callback, version: String) {
        // Requests the st_android_cl_version key for the given version; UpdateCallback stores the
        // result in update.
        updateCall = ServiceHolder.service.getConfig("st_android_cl_version", version)
        updateCall?.enqueue(UpdateCallback(callback))
    }

    /**
     * Lazily creates and keeps a default Update so later calls return the same instance.
     */
    override fun getUpdate(): Update = update ?: Update().also { update = it }

    override fun fetchUpdate(callback: Callback) {
        // Requests the unlock_instructions key; the result fills the list returned by getNotifies.
        unlockInstructionsCall = ServiceHolder.service.getConfigByKeys("unlock_instructions")
        unlockInstructionsCall?.enqueue(UnlockInstructionsCallback(callback))
    }

    override fun getNotifies(): MutableList<Notify> = unlockInstructions ?: ArrayList<Notify>().also { unlockInstructions = it }

    override fun fetchNotifies(callback: Callback) {
        // Requests the unlock_tips key; the result fills the list returned by getUnreadNotifies.
        unlockTipsCall = ServiceHolder.service.getConfigByKeys("unlock_tips")
        unlockTipsCall?.enqueue(UnlockTipsCallback(callback))
    }

    override fun getUnreadNotifies(): MutableList<Notify> = unlockTips ?: ArrayList<Notify>().also { unlockTips = it }

    override fun fetchUnreadNotifies(callback: Callback) {
        // Requests the creditLimits key; the result replaces the object returned by
        // getCreditLimits.
        creditLimitsCall = ServiceHolder.service.getConfigByKeys("creditLimits")
        creditLimitsCall?.enqueue(CreditLimitsCallback(callback))
    }

    override fun getCreditLimits(): CreditLimits = creditLimits ?: CreditLimits().also { creditLimits = it }

    override fun fetchCreditLimits(callback: Callback) {
        // Requests the customerSupport key; the result replaces the object returned by
        // getCustomerSupport.
        customerSupportCall = ServiceHolder.service.getConfigByKeys("customerSupport")
        customerSupportCall?.enqueue(CustomerSupportCallback(callback))
    }

    override fun getCustomerSupport(): CustomerSupport = customerSupport ?: CustomerSupport().also { customerSupport = it }

    override fun fetchCustomerSupport(callback: Callback) {
        // Requests the parkFeedback key; the result fills the list returned by getExtraPayList.
        parkFeedbackCall = ServiceHolder.service.getConfigByKeys("parkFeedback")
        parkFeedbackCall?.enqueue(ParkFeedbackCallback(callback))
    }

    override fun getExtraPayList(): MutableList<ExtraPayListItem> = parkFeedbackItems ?: ArrayList<ExtraPayListItem>().also { parkFeedbackItems = it }

    class AdConfigCallback(private val callback: Callback) : ApiCallback<AdConfigBean>() {
        override fun onSuccess(response: Response<AdConfigBean>) {
            // A missing body is replaced by a reflectively created default, so ts and rebateEnable
            // then come from that default.
            adConfig = response.body() ?: AdConfigBean::class.java.newInstance()

            // adConfig is a mutable nullable property and cannot be smart-cast, so the elvis
            // fallback is needed to satisfy the type even right after assignment.
            setServerTimeOffset((adConfig ?: AdConfigBean::class.java.newInstance()).ts)

            UserSession.instance.flag = (adConfig ?: AdConfigBean::class.java.newInstance()).rebateEnable

            // onFinish runs only after both UserSession fields are written, so listeners read the
            // new offset and flag.
            callback.onFinish()
        }

        override fun showError(reason: String, code: Int) {
            callback.onError(reason, code)
        }
    }

    class UpdateCallback(private val callback: Callback) : ApiCallback<ConfigObject>() {
        override fun onSuccess(response: Response<ConfigObject>) {

            // A missing body becomes an empty ConfigObject, so the field reads as null and takes
            // the reporting branch.
            val u = (response.body() ?: ConfigObject::class.java.newInstance()).st_android_cl_version

            if (u == null) {
                // The previous update is kept; the report includes the raw body serialized by
                // Gson.
                MobclickAgent.reportError(BaseApp.instance, "st_android_cl_version is null ${Gson().toJson(response.body())}")
            } else {
                update = u
            }

            // onFinish runs whether or not a value was stored, so callers cannot tell a missing
            // key from success by the callback alone.
            callback.onFinish()
        }

        override fun showError(reason: String, code: Int) {
            callback.onError(reason, code)
        }
    }

    class UnlockInstructionsCallback(private val callback: Callback) : ApiCallback<ConfigObject>() {
        override fun onSuccess(response: Response<ConfigObject>) {
            val u = (response.body() ?: ConfigObject::class.java.newInstance()).unlock_instructions
            // An empty list is treated like a missing one, and the cached list keeps its previous
            // contents.
            if (u.isNullOrEmpty()) {
                MobclickAgent.reportError(BaseApp.instance, "unlock_instructions is null or empty ${Gson().toJson(response.body())}")
            } else {
                // Clearing and refilling the same list keeps references held by callers valid.
                getNotifies().clear()
                getNotifies().addAll(u)
            }
            callback.onFinish()
        }

        override fun showError(reason: String, code: Int) {
            callback.onError(reason, code)
        }
    }

    class UnlockTipsCallback(private val callback: Callback) : ApiCallback<ConfigObject>() {
        override fun onSuccess(response: Response<ConfigObject>) {
            val u = (response.body() ?: ConfigObject::class.java.newInstance()).unlock_tips
            // Same rule as unlock_instructions: null or empty leaves the cached tips unchanged.
            if (u.isNullOrEmpty()) {
                MobclickAgent.reportError(BaseApp.instance, "unlock_tips is null or empty ${Gson().toJson(response.body())}")
            } else {
                getUnreadNotifies().clear()
                getUnreadNotifies().addAll(u)
            }
            callback.onFinish()
        }

        override fun showError(reason: String, code: Int) {
            callback.onError(reason, code)
        }
    }

    class CreditLimitsCallback(private val callback: Callback) : ApiCallback<ConfigObject>() {
        override fun onSuccess(response: Response<ConfigObject>) {
            val u = (response.body() ?: ConfigObject::class.java.newInstance()).creditLimits

            if (u == null) {
                MobclickAgent.reportError(BaseApp.instance, "creditLimits is null ${Gson().toJson(response.body())}")
            } else {
                // Replaces the reference, so an object obtained earlier from getCreditLimits keeps
                // the old values.
                creditLimits = u
            }
            callback.onFinish()
        }

        override fun showError(reason: String, code: Int) {
            callback.onError(reason, code)
        }
    }

    class CustomerSupportCallback(private val callback: Callback) : ApiCallback<ConfigObject>() {
        override fun onSuccess(response: Response<ConfigObject>) {
            val u = (response.body() ?: ConfigObject::class.java.newInstance()).customerSupport

            if (u == null) {
                MobclickAgent.reportError(BaseApp.instance, "customerSupport is null ${Gson().toJson(response.body())}")
            } else {
                // Replaces the reference; earlier references from getCustomerSupport keep the old
                // object.
                customerSupport = u
            }
            callback.onFinish()
        }

        override fun showError(reason: String, code: Int) {
            callback.onError(reason, code)
        }
    }

    class ParkFeedbackCallback(private val callback: Callback) : ApiCallback<ConfigObject>() {
        override fun onSuccess(response: Response<ConfigObject>) {
            val u = (response.body() ?: ConfigObject::class.java.newInstance()).parkFeedback

            // Null or empty leaves the existing items in place.
            if (u.isNullOrEmpty()) {
                MobclickAgent.reportError(BaseApp.instance, "parkFeedback is null or empty ${Gson().toJson(response.body())}")
            } else {
                getExtraPayList().clear()
                u.forEach {
                    // Each entry is passed through extractCode into content, and check starts
                    // false so no item begins selected.
                    getExtraPayList().add(ExtraPayListItem().apply {
                        content = it.extractCode()
                        check = false
                    })
                }
            }

            callback.onFinish()
        }

        override fun showError(reason: String, code: Int) {
            // Errors only forward to the caller and never change the cached items.
            callback.onError(reason, code)
        }
    }
}
