/*
 * Application subclass that, on process start, keeps a static reference to itself, sets up
 * analytics, push and location services, registers the selectable backend environments with the
 * dialog helper, and restores the last chosen environment. Environment changes go through
 * switchServer, which stores the chosen key in the runtime preferences and reinitialises
 * RetrofitClient with the hosts for that key, so the same environment is applied again on the next
 * launch. The companion exposes the instance under several names for Kotlin and Java callers, and
 * all of them read the single app property set in onCreate.
 */
package com.zenbeto.mango.core.app

import android.content.Context
import android.support.multidex.MultiDexApplication
import cn.jpush.android.api.JPushInterface
import com.pelmebex.dialog.DialogHelper
import com.zenbeto.mango.component.location.LocationHelper
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.RetrofitClient
import com.zenbeto.mango.core.util.DebugLog
import okhttp3.HttpUrl
import kotlin.properties.Delegates
import java.util.TreeMap

open class BaseApp : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        // Assigned before every other step because the companion accessors and tryOrNull's error
        // reporting read app, and Delegates.notNull throws IllegalStateException if it is read
        // before assignment.
        app = this
        DebugLog.initialize(this)
        initUmeng()
        // 推送：注册后 MyJpushReceiver 收到 registration id
        JPushInterface.init(this)
        LocationHelper.init(this)
        initDomainMap()
        // Runs after initDomainMap so the dialog items already exist; on first launch the saved
        // key is blank, and switchServer turns a blank key into the release key.
        switchServer(UserSession.instance.getPrefString(AppConfig.RUNTIME_SP_FILE, AppConfig.NOW_ENVIRONMENT_KEY))
    }

    // 初始化友盟统计
    private fun initUmeng() {
        UMConfigure.setLogEnabled(DebugLog.isDebuggable())
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "")
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL)
    }

    // 可切换的环境：显示名称 -> 环境标识
    private fun initDomainMap() {
        // TreeMap orders the dialog entries by the Unicode order of their labels, not by the
        // insertion order below.
        val map = TreeMap<String, String>()
        map["正式版"] = AppConfig.ENVIRONMENT_RELEASE_KEY
        map["预生产"] = AppConfig.ENVIRONMENT_PRE_RELEASE_KEY
        map["测试版"] = AppConfig.ENVIRONMENT_DEV_LOCAL_KEY
        map["开发甲@服务一"] = AppConfig.ENVIRONMENT_DEV_ONE_KEY
        map["开发甲@服务二"] = AppConfig.ENVIRONMENT_DEV_TWO_KEY
        map["开发乙"] = AppConfig.ENVIRONMENT_DEV_THREE_KEY
        map["开发丙"] = AppConfig.ENVIRONMENT_DEV_FOUR_KEY
        // The manual-entry option maps to inputIpSpFile, which switchServer matches to build both
        // hosts from a user-typed address.
        map["手动输入"] = AppConfig.inputIpSpFile
        DialogHelper.setItems(map)
    }

    companion object {
        /**
         * Delegates.notNull allows a non-null type without an initial value, and the private
         * setter leaves onCreate as the only place that assigns it.
         */
        var app: BaseApp by Delegates.notNull()
            private set

        val instance: BaseApp
            @JvmName("instanceValue") get() = app
        /**
         * Returns the Application object itself, while appCt returns its applicationContext.
         */
        val context: Context get() = app
        @JvmStatic
        fun getInstance(): BaseApp = app
        @JvmStatic
        fun appCt(): Context = app.applicationContext

        /**
         * Persists the key first, then rebuilds RetrofitClient with the fixed apiBaseUrl, a
         * two-entry host map keyed domain_old and domain_v4 chosen by the key, and the signing-key
         * map; the release key and any unrecognised key fall to the else branch.
         */
        fun switchServer(url: String) {
            val it = url.ifBlank(AppConfig.ENVIRONMENT_RELEASE_KEY)
            UserSession.instance.putPrefString(AppConfig.RUNTIME_SP_FILE, AppConfig.NOW_ENVIRONMENT_KEY , it)
            RetrofitClient.init(AppConfig.apiBaseUrl,
                    HashMap<String, HttpUrl?>().apply {
                        when(it) {
                            AppConfig.ENVIRONMENT_DEV_ONE_KEY -> {
                                put("domain_old",AppConfig.devApiUrl.toHttpUrl())
                                put("domain_v4",AppConfig.devWebUrl.toHttpUrl())
                            }

                            AppConfig.ENVIRONMENT_DEV_TWO_KEY -> {
                                put("domain_old",AppConfig.intranetApiUrl.toHttpUrl())
                                put("domain_v4",AppConfig.intranetWebUrl.toHttpUrl())
                            }

                            AppConfig.ENVIRONMENT_DEV_THREE_KEY -> {
                                put("domain_old",AppConfig.devApiUrl2.toHttpUrl())
                                put("domain_v4",AppConfig.devWebUrl2.toHttpUrl())
                            }

                            AppConfig.ENVIRONMENT_DEV_FOUR_KEY -> {
                                put("domain_old",AppConfig.devApiUrl3.toHttpUrl())
                                put("domain_v4",AppConfig.devWebUrl3.toHttpUrl())
                            }

                            AppConfig.ENVIRONMENT_DEV_LOCAL_KEY -> {
                                put("domain_old",AppConfig.stagingApiUrl.toHttpUrl())
                                put("domain_v4",AppConfig.stagingWebUrl.toHttpUrl())
                            }
                            AppConfig.ENVIRONMENT_PRE_RELEASE_KEY -> {
                                put("domain_old",AppConfig.releaseApiUrl.toHttpUrl())
                                put("domain_v4",AppConfig.releaseDuetUrl.toHttpUrl())
                            }
                            AppConfig.inputIpSpFile -> {
                                put("domain_old",("http://"+ UserSession.instance.getPrefString(AppConfig.RUNTIME_SP_FILE, AppConfig.inputIpValueKey) +":9010/").toHttpUrl())
                                put("domain_v4",("http://"+ UserSession.instance.getPrefString(AppConfig.RUNTIME_SP_FILE, AppConfig.inputIpValueKey) +":4004/").toHttpUrl())
                            }
                            else -> {
                                put("domain_old",AppConfig.apiBaseUrl.toHttpUrl())
                                put("domain_v4",AppConfig.duetBaseUrl.toHttpUrl())
                            }
                        }
                    },
                    HashMap<String, String>().apply {
                        // The same two signing entries are passed for every environment; only the
                        // host map depends on the key.
                        put("sign_old",AppConfig.cryptoKey5)
                        put("sign_v4",AppConfig.cryptoKey10)
                    })
        }

        // 解析失败时返回 null
        private fun String.toHttpUrl(): HttpUrl? = tryOrNull { HttpUrl.parse(this) }
    }
}
