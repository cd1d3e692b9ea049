/*
 * Shows a static help page with a back-button title bar; all of its content comes from the layout
 * resource.
 */
package com.zenbeto.mango.activity.order

import android.os.Bundle
import android.os.Message
import com.zenbeto.mango.R
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvRightTvView

class PhotoExampleActivityNew : WqUmengActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_photo_example_new
    }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvRightTvView(this)
    }

    override fun createHandler(): ActivityHandler<PhotoExampleActivityNew> {
        return ActivityHandler(this)
    }

    override fun initData(bundle: Bundle?) {
        val title = contentView as TitleBackBtnCenterTvRightTvView
        // Only the center title text is set; the right-hand text and its click handling are left
        // untouched.
        title.setCenterText("帮助")
    }

    /**
     * This screen sends no handler messages, so all messages are ignored.
     */
    override fun onMessage(msg: Message) {}

}
