/*
 * Shows a fixed, in-memory list of seven permissions in a RecyclerView, each with a name, an
 * explanation and a usage scene. getAdapter builds the adapter from buildPermissions on first use
 * and keeps it in adapter until onDestroy. Tapping any row opens the app's system settings through
 * PermissionUtil. Nothing is loaded, so the loading layout goes straight to its content, and
 * onMessage handles no codes.
 */
package com.zenbeto.mango.activity.help

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.zenbeto.mango.R
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.wegdit.adapter.RecyclerBaseAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.loading.LoadingLayout
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView
import com.zenbeto.mango.util.PermissionUtil

class PermissionListActivity : WqUmengActivity() {

    private var adapter: PermissionAdapter? = null

    override fun getLayoutId(): Int = R.layout.activity_permission_list

    protected fun createActivityHelper() = ActivityHandler<PermissionListActivity>(this)

    override fun createTitleView(): Any {
        val titleView = TitleBackBtnCenterTvRightTvView(this)
        return titleView
    }

    override fun initData(savedInstanceState: Bundle?) {
        val titleView = contentView as TitleBackBtnCenterTvRightTvView
        titleView.setCenterText("权限管理").setRightText("").setRightClickListener(PermissionNoopClickListener)

        findViewById<LoadingLayout>(R.id.permission_loading).showContent()
        findViewById<RecyclerView>(R.id.permission_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.permission_list).adapter = getAdapter()
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter = null
    }

    override fun createHandler(): Handler = createActivityHelper()

    override fun onMessage(msg: Message) {
        when(msg.what) {

        }
    }

    /**
     * Each entry lists name, explanation, then usage scene, in the order the adapter fills the
     * three row texts.
     */
    private fun buildPermissions() : List<PermissionInfo> = listOf(
        PermissionInfo("位置信息", "通过全球定位系统（GPS）或网络获取位置信息", "用于电单车定位"),
        PermissionInfo("文件读写", "提供读取手机储存空间内数据的读写功能", "允许App读取存储中的图片、文件等内容，用于订单评价、上传等功能"),
        PermissionInfo("相机", "使用拍摄照片和视频、完成扫描二维码", "用于扫描二维码开启电动车功能"),
        PermissionInfo("录音", "使用手机录音权限", "对用户提示音"),
        PermissionInfo("电话拨打", "使用电话拨号功能", "用于示例出行应用内电话拨打"),
        PermissionInfo("手机状态", "提供读取手机设备标识等信息，请您放心该权限无法监听、获取您的任何通话内容与信息", "读取设备标识，用于数据统计分析、信息展示、账号登录、安全保障等功能"),
        PermissionInfo("通讯录", "提供手机号信息", "用于示例出行应用内电话拨打")
    )

    /**
     * The field is read into a local so the null check and the creation act on one value; later
     * calls get the same adapter.
     */
    private fun getAdapter() : PermissionAdapter {
        var adapter = adapter
        if (adapter == null) {
            adapter = PermissionAdapter(buildPermissions(), R.layout.item_permission)
            this.adapter = adapter
        }

        return adapter!!
    }

    private inner class PermissionAdapter(ds: List<PermissionInfo>, layout: Int) : RecyclerBaseAdapter<PermissionInfo>(ds, layout) {

        /**
         * A null item is replaced by a default PermissionInfo made by reflection, whose empty
         * strings leave only the fixed prefixes on screen; a new instance is made for each of the
         * three texts.
         */
        override fun convert(holder: RecyclerViewHolder, item: PermissionInfo?, position: Int) {
            holder
                    .setText(R.id.item_permission_tv_time, "允许示例出行使用${(item?:PermissionInfo::class.java.newInstance()).name}权限")
                    .setText(R.id.item_permission_tv_mileage, "权限说明：${(item?:PermissionInfo::class.java.newInstance()).content}")
                    .setText(R.id.item_permission_tv_use, "使用场景：${(item?:PermissionInfo::class.java.newInstance()).use}")
                    .setOnClickListener(R.id.item_permission_list_root, View.OnClickListener {
                        // Every row opens the same settings screen, whichever permission was
                        // tapped.
                        PermissionUtil.instance.openAppSettings(this@PermissionListActivity)
                    })
        }
    }

    /**
     * Because every parameter has a default, the class also gets a no-argument constructor, which
     * the reflective newInstance in convert relies on.
     */
    data class PermissionInfo(var name: String = "", var content: String = "", var use: String = "")
}
