/*
 * Backs the settings screen: it shows cache size, app version, two toggles and the login state,
 * and runs update checks, cache clearing and logout. Network callbacks never touch the UI
 * directly; each posts a numbered message that onMessage handles, with 0/1 for the silent check
 * started in initData, 2/3 for a check the user asks for and 4/5 for logout. hasNewVersion links
 * the two check paths: the silent check sets it, and the check-update row reads it to decide
 * whether a new request is needed. The update model and session API are created lazily and
 * released in onDestroy.
 */
package com.zenbeto.mango.activity.help

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.sobot.chat.SobotApi
import com.zenbeto.mango.R
import com.zenbeto.mango.activity.account.LoginCheckActivity
import com.pelmebex.app.openWebPage
import com.pelmebex.app.AppConstants
import com.zenbeto.mango.component.DingRegistry
import com.zenbeto.mango.component.service.MangoOrderService
import com.zenbeto.mango.component.update.UpdateModel
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.BaseApp
import com.zenbeto.mango.core.app.extractCode
import com.zenbeto.mango.core.app.openBrowser
import com.zenbeto.mango.core.app.openPage
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.app.tryOrNull
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.component.glide.GlideCacheManager
import com.zenbeto.mango.core.service.bean.VersionInfo
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.core.service.network.NetworkUtils
import com.zenbeto.mango.core.service.network.callback.Callback
import com.zenbeto.mango.core.util.DeviceUtils
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.page.UpdateDialog
import com.zenbeto.mango.page.WqDialog
import com.zenbeto.mango.service.network.SessionErrorHandler
import com.zenbeto.mango.service.network.api.UserSessionApi
import com.zenbeto.mango.service.network.impl.AccountSession
import com.zenbeto.mango.service.network.impl.ConfigRepository
import java.io.File

/**
 * 软件设置
 */
class SetActivity : WqUmengActivity() {
    /**
     * Created on first use by getUserSessionApi and set back to null in onDestroy after its fields
     * are closed.
     */
    private var userSessionApi: UserSessionApi? = null
    /**
     * Built lazily by getUpdateModel so every download button shares one instance until onDestroy
     * releases it.
     */
    private var updateModel: UpdateModel? = null
    /**
     * Set only by message 0. While it is still false, for example when the row is tapped before
     * the startup check ends, the row sends a fresh network check.
     */
    private var hasNewVersion = false

    override fun getLayoutId(): Int {
        return R.layout.activity_set
    }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvView(this)
    }

    override fun createHandler(): ActivityHandler<SetActivity> {
        return ActivityHandler(this)
    }

    /**
     * Message numbers come from checkUpdate and logout. There is no branch for 1, so a failed
     * silent check changes nothing on screen.
     */
    override fun onMessage(msg: Message) {
        when (msg.what) {
            // Result of the silent startup check: it only swaps the plain version label for the
            // "new" one and records hasNewVersion. When current is null, a VersionInfo created by
            // reflection stands in, so its default versionCode is used in the comparison.
            0 -> {
                val versionCode = DeviceUtils.getVersionCode(this)
                // Example: installed code 30 and current code 32 give 30 < 32, so the "new" label
                // shows and hasNewVersion becomes true. Installed 32 and current 32 take the else
                // branch.
                if (versionCode < (ConfigRepository.instance.getUpdate().current ?: VersionInfo::class.java.newInstance()).versionCode) {
                    hasNewVersion = true
                    findViewById<TextView>(R.id.set_tv_version).visibility = View.GONE
                    findViewById<TextView>(R.id.set_tv_version_new).visibility = View.VISIBLE
                } else {
                    hasNewVersion = false
                    findViewById<TextView>(R.id.set_tv_version).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.set_tv_version_new).visibility = View.GONE
                }
            }
            // Result of a check the user asked for. A newer current version opens the update
            // dialog; otherwise a toast says the app is up to date.
            2 -> {
                val versionCode = DeviceUtils.getVersionCode(this)
                val update = ConfigRepository.instance.getUpdate()
                if (versionCode.toLong() < (update.current ?: VersionInfo::class.java.newInstance()).versionCode) {
                    val mandatoryVersionCode = (update.mandatory ?: VersionInfo::class.java.newInstance()).versionCode
                    val updateStrategy = update.updateStrategy
                    val versionName = extractCode((update.current ?: VersionInfo::class.java.newInstance()).versionName)
                    val packageSize = extractCode((update.current ?: VersionInfo::class.java.newInstance()).packageSize)
                    val updateMessage = extractCode((update.current ?: VersionInfo::class.java.newInstance()).updateMessage)
                    // Both branches build the same dialog, and only setMandatory differs. Example:
                    // installed 30, mandatory 32 gives true, so the first branch marks the dialog
                    // mandatory. With mandatory 28 the second branch runs, and 30 < 28 is false.
                    if (mandatoryVersionCode > versionCode) {
                        val dialog = UpdateDialog(this)
                        dialog.setTitleText("发现新版本" + extractCode((update.current ?: VersionInfo::class.java.newInstance()).versionName))
                            .setMessage("更新内容：\n$updateMessage\n安装包大小：$packageSize")
                            .setNegativeButton("手动更新", View.OnClickListener { openBrowser(this@SetActivity, AppConfig.downloadPageUrl) })
                            .setPositiveButton("立即下载", View.OnClickListener { getUpdateModel().prepareUpdate("mango_" + System.currentTimeMillis() + ".apk") })
                            .setMandatory(versionCode < mandatoryVersionCode)
                        dialog.show()
                    } else {
                        val dialog = UpdateDialog(this)
                        dialog.setTitleText("发现新版本" + extractCode((update.current ?: VersionInfo::class.java.newInstance()).versionName))
                            .setMessage("更新内容：\n$updateMessage\n安装包大小：$packageSize")
                            .setNegativeButton("手动更新", View.OnClickListener { openBrowser(this@SetActivity, AppConfig.downloadPageUrl) })
                            .setPositiveButton("立即下载", View.OnClickListener { getUpdateModel().prepareUpdate("mango_" + System.currentTimeMillis() + ".apk") })
                            .setMandatory(versionCode < mandatoryVersionCode)
                        dialog.show()
                    }
                } else {
                    toast(this@SetActivity, "已是最新版")
                }
            }
            3 -> {
                // Reads the error text stored under the "msg" key of the message data. extractCode
                // also receives a null when that key is absent.
                toast(this@SetActivity, "检查失败，" + extractCode(msg.data.getString("msg")))
            }
            // Logout succeeded on the server. Account, support chat and wallet state are cleared
            // and the order service is stopped before the login check screen opens.
            // needRefreshUserInfoKey is put into DingRegistry, and then this screen closes.
            4 -> {
                toast(this@SetActivity, "您已退出登录")
                UserSession.instance.clearAccount()
                SobotApi.exitSobotChat(this@SetActivity)
                UserSession.instance.clearWallet()
                stopService(Intent(BaseApp.context, MangoOrderService::class.java))
                startActivity(Intent(this@SetActivity, LoginCheckActivity::class.java))
                DingRegistry.instance.putMsg(AppConfig.needRefreshUserInfoKey)
                finish()
            }
            5 -> {
                // The server refused the logout, so local account data is left as it was.
                toast(this@SetActivity, "退出登录失败，" + extractCode(msg.data.getString("msg")))
            }
        }
    }

    /**
     * Listeners are attached first. The labels and switches are then filled from the Glide cache
     * size, the installed version name and the flags in UserSession, and a silent update check
     * starts last.
     */
    override fun initData(savedInstanceState: Bundle?) {
        (getContentView() as TitleBackBtnCenterTvView).setCenterText("软件设置")
        setupListeners()
        findViewById<TextView>(R.id.set_tv_cache_amount).text = GlideCacheManager.getInstance().cacheSize(this)
        findViewById<TextView>(R.id.set_tv_version).text = "V" + DeviceUtils.getVersionName(this)
        findViewById<Switch>(R.id.set_cb_fill_light).isChecked = UserSession.instance.isFillLight
        findViewById<Switch>(R.id.set_cb_instructions_for_use).isChecked = UserSession.instance.isInstructionsShown
        // The logout button is shown only for a logged-in session. This way a logged-out user
        // cannot reach the logout request.
        if (UserSession.instance.isLoggedIn) {
            findViewById<TextView>(R.id.set_tv_logout).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.set_tv_logout).visibility = View.GONE
        }
        // functionVersion holds the version code at which the feature intro was last opened. The "new"
        // badge stays until the intro is opened under the installed version code.
        if (UserSession.instance.functionVersion < DeviceUtils.getVersionCode(this)) {
            findViewById<TextView>(R.id.set_tv_function_new_cap).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.set_tv_function_new_cap).visibility = View.GONE
        }
        checkUpdate(true)
    }

    private fun setupListeners() {
        findViewById<LinearLayout>(R.id.set_lin_bike).setOnClickListener { openWebPage(this@SetActivity, "电单车使用须知", AppConstants.bikeUsageAgreementUrl) }
        // Runs both cache clears inside tryOrNull. If handler is null, the size label is not
        // refreshed.
        findViewById<LinearLayout>(R.id.set_lin_clear_cache).setOnClickListener {
            toast(this@SetActivity, "正在清除")
            tryOrNull {
                clearGlideCache()
                clearCacheDir()
            }
            // Reads the cache size again after 1500 ms, not right after clearing.
            handler?.postDelayed({ findViewById<TextView>(R.id.set_tv_cache_amount).text = GlideCacheManager.getInstance().cacheSize(this@SetActivity) }, 1500)
        }
        findViewById<LinearLayout>(R.id.set_lin_check_update).setOnClickListener {
            // If the startup check already found a newer version, the dialog is built from the
            // update config that check left in ConfigRepository, with no new request. Otherwise a
            // waiting state is shown and checkUpdate(false) reports back through message 2 or 3.
            if (hasNewVersion) {
                val versionCode = DeviceUtils.getVersionCode(this@SetActivity)
                val update = ConfigRepository.instance.getUpdate()
                val updateStrategy = update.updateStrategy
                val mandatoryVersionCode = (update.mandatory ?: VersionInfo::class.java.newInstance()).versionCode
                val versionName = extractCode((update.current ?: VersionInfo::class.java.newInstance()).versionName)
                val packageSize = extractCode((update.current ?: VersionInfo::class.java.newInstance()).packageSize)
                val updateMessage = extractCode((update.current ?: VersionInfo::class.java.newInstance()).updateMessage)
                // Same mandatory rule as message 2: the dialog is mandatory only when the
                // installed code is below the mandatory code.
                if (mandatoryVersionCode > versionCode) {
                    val dialog = UpdateDialog(this@SetActivity)
                    dialog.setTitleText("发现新版本" + extractCode((update.current ?: VersionInfo::class.java.newInstance()).versionName))
                        .setMessage("更新内容：\n$updateMessage\n安装包大小：$packageSize")
                        .setNegativeButton("手动更新", View.OnClickListener { openBrowser(this@SetActivity, AppConfig.downloadPageUrl) })
                        .setPositiveButton("立即下载", View.OnClickListener { getUpdateModel().prepareUpdate("mango_" + System.currentTimeMillis() + ".apk") })
                        .setMandatory(versionCode < mandatoryVersionCode)
                    dialog.show()
                } else {
                    val dialog = UpdateDialog(this@SetActivity)
                    dialog.setTitleText("发现新版本" + extractCode((update.current ?: VersionInfo::class.java.newInstance()).versionName))
                        .setMessage("更新内容：\n$updateMessage\n安装包大小：$packageSize")
                        .setNegativeButton("手动更新", View.OnClickListener { openBrowser(this@SetActivity, AppConfig.downloadPageUrl) })
                        .setPositiveButton("立即下载", View.OnClickListener { getUpdateModel().prepareUpdate("mango_" + System.currentTimeMillis() + ".apk") })
                        .setMandatory(versionCode < mandatoryVersionCode)
                    dialog.show()
                }
            } else {
                showWaiting()
                checkUpdate(false)
            }
        }
        // Saving the installed version code first hides the badge in initData until a later
        // install has a higher version code.
        findViewById<LinearLayout>(R.id.set_lin_new_function).setOnClickListener {
            UserSession.instance.functionVersion = DeviceUtils.getVersionCode(this@SetActivity)
            findViewById<TextView>(R.id.set_tv_function_new_cap).visibility = View.GONE
            openWebPage(this@SetActivity, "功能介绍", AppConstants.featureIntroductionUrl)
        }
        findViewById<LinearLayout>(R.id.set_lin_about_us).setOnClickListener { openPage(this@SetActivity, "AboutUsActivity") }
        findViewById<LinearLayout>(R.id.set_lin_user_protocol).setOnClickListener { openWebPage(this@SetActivity, "用户协议", AppConstants.userAgreementUrl) }
        findViewById<LinearLayout>(R.id.set_lin_privacy_policy).setOnClickListener { openWebPage(this@SetActivity, "隐私政策", AppConstants.privacyPolicyUrl) }
        findViewById<LinearLayout>(R.id.set_lin_pay_protocol).setOnClickListener { openWebPage(this@SetActivity, "支付协议", AppConstants.paymentAgreementUrl) }
        findViewById<TextView>(R.id.set_tv_logout).setOnClickListener {
            // The logout request is sent only when the user confirms. Cancel just closes the
            // dialog.
            val dialog = WqDialog(this)
            dialog.setMessage("确定退出登录？")
                    .setPositiveButton("确定", View.OnClickListener { logout() })
                    .setNegativeButton("取消", null)
                    .show()
        }
        // A tap on the whole row flips the switch, and the switch's new state is then saved. The
        // switch and the stored flag therefore stay the same.
        findViewById<LinearLayout>(R.id.set_lin_fill_light).setOnClickListener {
            findViewById<Switch>(R.id.set_cb_fill_light).isChecked = !findViewById<Switch>(R.id.set_cb_fill_light).isChecked
            UserSession.instance.isFillLight = findViewById<Switch>(R.id.set_cb_fill_light).isChecked
        }
        findViewById<LinearLayout>(R.id.set_lin_instructions_for_use).setOnClickListener {
            findViewById<Switch>(R.id.set_cb_instructions_for_use).isChecked = !findViewById<Switch>(R.id.set_cb_instructions_for_use).isChecked
            // Checked means instructions are shown, and that is what is saved.
            UserSession.instance.isInstructionsShown = findViewById<Switch>(R.id.set_cb_instructions_for_use).isChecked
        }
    }

    private fun clearGlideCache() {
        GlideCacheManager.getInstance().clearCache(this@SetActivity)
    }

    /**
     * Deletes the folder named AppConfig.cacheFileName at the root of external storage, together
     * with everything inside it.
     */
    private fun clearCacheDir() {
        tryOrNull {
            deleteRecursive(Environment.getExternalStorageDirectory().toString() + File.separator + AppConfig.cacheFileName)
        }
    }

    /**
     * Closes the session API fields and releases the update model, then clears both references.
     * The lazy getters build a new instance here if none was used on this screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        NetworkUtils.closeFields(getUserSessionApi())
        userSessionApi = null
        getUpdateModel().release()
        updateModel = null
    }

    /**
     * type picks which message numbers report the result: true gives 0 on success and 1 on error
     * for the silent startup check, and false gives 2 and 3 for the user's check. The installed
     * version name is sent with the request.
     */
    private fun checkUpdate(type: Boolean) {
        ConfigRepository.instance.requestUpdate(object : Callback {
            override fun onFinish() {
                sendEmptyMessage(if (type) 0 else 2)
            }

            override fun onError(msg: String, errCode: Int) {
                sendMessage(if (type) 1 else 3, msg)
            }
        }, DeviceUtils.getVersionName(this).toString())
    }

    /**
     * The waiting state is shown before the request. The outcome arrives as message 4 on success
     * or as message 5 carrying the error text.
     */
    private fun logout() {
        showWaiting()
        getUserSessionApi().logout(object : SessionErrorHandler() {
            override fun onFinish() {
                sendEmptyMessage(4)
            }

            override fun handleError(msg: String, errCode: Int) {
                sendMessage(5, msg)
            }
        })
    }

    /**
     * Returns the same model until onDestroy sets the field to null.
     */
    private fun getUpdateModel(): UpdateModel {
        if (updateModel == null) {
            updateModel = UpdateModel(this)
        }
        return updateModel!!
    }

    private fun getUserSessionApi(): UserSessionApi {
        if (userSessionApi == null) {
            userSessionApi = AccountSession()
        }
        return userSessionApi!!
    }

    /**
     * Depth-first: each child is deleted before its parent, because File.delete does not remove a
     * directory that still has entries. A path that does not exist is skipped with nothing
     * deleted.
     */
    private fun deleteRecursive(dir: String) {
        val fileOrDirectory = File(dir)
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory)
                // Each child path is built from the parent's path and the child's name, so nested
                // folders are cleared before their parents.
                for (child in fileOrDirectory.list())
                    deleteRecursive(dir + File.separator + child)

            // Reached for plain files and for directories whose children were just deleted. The
            // boolean result is ignored, so a file that cannot be deleted stays without any error.
            fileOrDirectory.delete()
        }
    }
}
