/*
 * Runs Android runtime permission requests for an activity and turns the outcome into a granted
 * callback or a dialog that points to the app's settings. requestPermissions wraps the caller's
 * listener. dispatchRequest calls that listener at once when everything is already held, and
 * otherwise asks the system for only the missing permissions. The host activity must forward its
 * onRequestPermissionsResult here to finish the flow. The listener and the request code live in
 * object-wide fields, so only the latest request is answered.
 */
package com.zenbeto.mango.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import com.zenbeto.mango.page.WqDialog

/**
 * 运行时权限管理类
 */
object PermissionUtil {
    @JvmField
    val instance: PermissionUtil = this


    /**
     * 判断是否需要权限检查
     */
    private val needsRuntimePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /**
     * 权限请求回调
     */
    private var callback: PermissionResultListener? = null

    /**
     * 请求码
     */
    private var requestCode = -1

    /**
     * 权限结果回调简化接口，适用与Activity，Fragment,工具类等
     */
    interface PermissionGrantedListener {

        /**
         * 允许权限回调
         */
        fun onGranted()
    }

    /**
     * 权限结果回调接口
     */
    interface PermissionResultListener {

        /**
         * 允许权限回调
         */
        fun onGranted()

        /**
         * 拒绝权限回调
         */
        fun onDenied()
    }

    /**
     * Adapts the one-method listener to the two-outcome interface. Grants pass straight through,
     * and denials show one of the settings dialogs, chosen by showSettings.
     */
    private class PermissionCallbackWrapper(
        private val grantedListener: PermissionGrantedListener,
        private val showSettings: Boolean,
        private val activity: Activity) : PermissionResultListener {

        override fun onGranted() {
            grantedListener.onGranted()
        }

        override fun onDenied() {
            if (showSettings) {
                showPermissionDeniedDialogCompact(activity)
            } else {
                showPermissionDeniedDialog(activity)
            }
        }
    }

    fun requestPermissions(
        activity: Activity,
        code: Int,
        permissions: Array<out String>,
        showSettings: Boolean,
        onPermissionGrantedListener: PermissionGrantedListener) {
        dispatchRequest(activity, code, permissions, PermissionCallbackWrapper(onPermissionGrantedListener, showSettings, activity))
    }

    /**
     * 分发请求
     */
    private fun dispatchRequest(
        activity: Activity,
        code: Int, permissions: Array<out String>,
        listener: PermissionResultListener) {
        // Stored first because the grant may be reported right here or later from
        // onRequestPermissionsResult.
        callback = listener
        if (hasAllPermissions(activity, *permissions)) {
            callback?.onGranted()
        } else {
            // Only denied permissions are requested. For example, asking for camera and storage
            // while camera is already held sends just storage.
            val deniedPermissions = findDeniedPermissions(activity, *permissions)
            if (deniedPermissions.isNotEmpty()) {
                requestCode = code
                ActivityCompat.requestPermissions(
                    activity,
                    deniedPermissions.toTypedArray(),
                    code)
            }
        }
    }

    /**
     * 系统权限回调
     */
    fun onRequestPermissionsResult(
        code: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A code that differs from the last issued request is ignored, and the stored callback
        // stays untouched.
        if (code == requestCode) {
            if (allGranted(grantResults)) {
                callback?.onGranted()
            } else {
                callback?.onDenied()
            }
        }
    }

    /**
     * 获取权限集中没有允许的权限
     */
    private fun findDeniedPermissions(
        context: Context, vararg permissions: String): List<String> {
        val denied = ArrayList<String>()
        for (value in permissions) {
            if (ContextCompat.checkSelfPermission(context, value) == PackageManager.PERMISSION_DENIED) {
                denied.add(value)
            }
        }
        return denied
    }

    /**
     * 判断是否允许所有权限
     */
    private fun allGranted(grantResults: IntArray): Boolean {
        // An empty array, which Android delivers when the request is interrupted, counts as a
        // denial rather than a grant.
        if (grantResults.isEmpty()) {
            return false
        }
        for (grantResult in grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * 判断是否含有所有的权限
     */
    private fun hasAllPermissions(
        context: Context, vararg permissions: String): Boolean {
        if (!needsRuntimePermission) {
            return true
        }
        val denied = findDeniedPermissions(context, *permissions)
        return denied.isEmpty()
    }

    /**
     * 显示权限请求被拒绝后的弹框
     */
    fun showPermissionDeniedDialog(activity: Activity) {
        // The negative button closes the activity. The positive button opens this app's settings
        // page and then closes the activity.
        WqDialog(activity).setTitle("提示信息")
            .setMessage("青柚骑行缺少必要权限，无法正常使用，请单击【确定】按钮前往设置中心进行权限授权。")
            .setNegativeButton("退出", View.OnClickListener { v ->
                activity.finish()
            })
            .setPositiveButton("确定", View.OnClickListener { v ->
                openAppSettings(activity)
                activity.finish()
            })
            .show()
    }

    /**
     * 显示权限请求被拒绝后的弹框
     */
    fun showPermissionDeniedDialogCompact(activity: Activity) {
        WqDialog(activity).setTitle("提示信息")
            .setMessage("青柚骑行缺少必要权限，无法正常使用，请单击【确定】按钮前往设置中心进行权限授权。")
            .setNegativeButton("退出", View.OnClickListener { v ->
                activity.finish()
            })
            .setPositiveButton("确定", View.OnClickListener { v ->
                openAppSettings(activity)
                activity.finish()
            })
            .show()
    }


    fun openAppSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The "package:" URI selects this app's own details page in system settings.
        intent.data = Uri.parse("package:" + context.packageName)
        context.startActivity(intent)
    }
}
