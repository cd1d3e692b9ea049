/*
 * Shows an About page that fills two rows from AppConfig: the website host and the brand name.
 * Tapping the website row opens AppConfig's websiteUrl in a browser. Tapping the other row copies
 * the brand name to the clipboard, then either offers to launch WeChat when its package is
 * installed or just confirms the copy with a toast. No handler is created, and incoming messages
 * are ignored.
 */
package com.zenbeto.mango.activity.help

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.AppConfig
import com.zenbeto.mango.core.app.openBrowser
import com.zenbeto.mango.core.app.toast
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.util.DeviceUtils
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.page.WqDialog

class AboutUsActivity:WqUmengActivity(){

    /**
     * createPresenter returns null, so the cast yields a null Handler and this screen gets none.
     */
    override fun createHandler(): Handler? {
        return createPresenter() as Handler?
    }

    protected fun createPresenter(): Void? {
        return null
    }

    override fun createTitleView(): Any {
       return TitleBackBtnCenterTvView(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_about_us
    }

    override fun initData(bundle: Bundle?) {
        (getContentView() as TitleBackBtnCenterTvView).setCenterText("关于我们")
        // The row shows only the host, while the click listener below opens the full websiteUrl.
        findViewById<TextView>(R.id.about_us_tv_website).text=AppConfig.instance.getWebsiteHost()
        findViewById<TextView>(R.id.about_us_wx).text=AppConfig.instance.brandName

        findViewById<LinearLayout>(R.id.about_us_lin_website).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                openBrowser(this@AboutUsActivity, AppConfig.instance.websiteUrl)
            }
        })

        findViewById<LinearLayout>(R.id.about_us_lin_wx).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Copying happens before the branch, so both the dialog and the toast can say the
                // text is already on the clipboard.
                DeviceUtils.copyToClipboard(this@AboutUsActivity,AppConfig.instance.brandName)
                if(isWeChatInstalled()){
                    showWeChatDialog()
                }else{
                    toast(this@AboutUsActivity,"已为您复制公众号")
                }
            }
        })
    }

    private fun showWeChatDialog() {
        WqDialog(this)
                .setTitle("示例出行想打开微信")
                .setMessage("已为您复制公众号，关注示例出行微信公众号，获得更多优惠信息")
                .setNegativeButton("算了",null)
                .setPositiveButton("前往微信",object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        val intent = Intent()
                        intent.action = Intent.ACTION_MAIN
                        intent.addCategory(Intent.CATEGORY_LAUNCHER)
                        // NEW_TASK lets the other app's launcher activity start in its own task
                        // rather than on top of this one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // This explicit component is only offered after isWeChatInstalled found the
                        // com.tencent.mm package installed.
                        val cmp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
                        intent.component = cmp
                        startActivity(intent)
                    }
                })
                .show()

    }

    private fun isWeChatInstalled():Boolean{
        var packageManager = this.packageManager
        var packageInfos= packageManager.getInstalledPackages(0)
        if (packageInfos != null) {
            // Lists every installed package (flags 0) and returns true if any name equals
            // com.tencent.mm exactly; a null list counts as not installed.
            return !(packageInfos.map { p->p.packageName }.filter { name->name.equals("com.tencent.mm") }.isEmpty())
        }
        return false
    }

    override fun onMessage(msg: Message) {
    }

}
