/*
 * Shows the success screen that the detail form opens after a successful submit, titled in
 * initData, with one button that closes it. No messages are sent to it, so onMessage stays empty.
 */
package com.zenbeto.mango.activity.order

import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.zenbeto.mango.R
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.ui.shapeview.ShapeView
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView

class WriteReceiptFinishActivity : WqUmengActivity() {

    override fun getLayoutId(): Int {
        return  R.layout.activity_receipt_finish
    }

    override fun createTitleView(): Any {
      return  TitleBackBtnCenterTvView(this)
    }


    /**
     * 获取待处理事件机制
     */
    override fun createHandler(): Handler? {
        return createActivityHelper()
    }

    protected fun createActivityHelper(): ActivityHandler<WriteReceiptFinishActivity> {
        return ActivityHandler<WriteReceiptFinishActivity>(this)
    }

    override fun onMessage(msg: Message) {

    }

    override fun initData(arg0: Bundle?) {
        (contentView as TitleBackBtnCenterTvView).setCenterText("开票成功")
        initListeners()
    }

    /**
     * 绑定事件
     */
    fun initListeners() {
        var tvnext = findViewById<ShapeView>(R.id.next)
        //点击下一步
        tvnext.setDebouncedClickListener {
            // The detail form already finished itself, so closing this screen leaves the invoice
            // flow entirely.
            finish()
        }
    }


}
