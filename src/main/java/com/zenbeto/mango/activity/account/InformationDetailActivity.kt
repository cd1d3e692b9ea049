/*
 * Shows the details of one message, which the message list passes in as intent extras. The title,
 * formatted date and body text go into their TextViews, and a button opens WorkOrderDetailActivity
 * for the message's work order id.
 */
package com.zenbeto.mango.activity.account

import android.os.Bundle
import android.os.Message
import android.widget.TextView
import com.zenbeto.mango.R
import com.zenbeto.mango.activity.help.WorkOrderDetailActivity
import com.pelmebex.app.setDebouncedClickListener
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.util.MediaUtils
import org.jetbrains.anko.startActivity

class InformationDetailActivity : WqUmengActivity() {
    override fun createHandler(): ActivityHandler<InformationDetailActivity> {
        return ActivityHandler(this)
    }

    override fun onMessage(msg: Message) {

    }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvView(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_information_detail
    }

    override fun initData(bundle: Bundle?) {
        (getContentView() as TitleBackBtnCenterTvView).setCenterText("消息详情")
        // 详情项目
        val message = intent.getStringExtra("message")
        // Each extra is read with getStringExtra, so a key missing from the intent yields null
        // here.
        val date = intent.getStringExtra("date")
        val title = intent.getStringExtra("title")
        val workOrderId = intent.getStringExtra("workOrderId")
        // 标题
        findViewById<TextView>(R.id.message_title).text = title
        // 日期
        findViewById<TextView>(R.id.message_date).text = MediaUtils.formatIsoDate(date)
        // 详情信息
        findViewById<TextView>(R.id.message_content).text = message
        // 查看工单
        val takePic = findViewById<TextView>(R.id.message_takepic)
        takePic.setDebouncedClickListener {
            // Forwards the work order id under the same "workOrderId" key it arrived with.
            startActivity<WorkOrderDetailActivity>(
                    "workOrderId" to workOrderId
            )
        }

    }


}
