/*
 * Shows the push messages stored on the device and tracks which ones have been read. On every
 * resume it reloads the list cached under the "jpush" key and rebuilds its adapter over that list,
 * or shows an empty-state view when nothing is stored. Each row maps PushConfig fields onto the
 * item layout. Tapping a row opens InformationDetailActivity with that row's text, date, title and
 * work order id, then marks the entry read and writes the whole list back under the same key, so
 * the next resume shows the updated read marker.
 */
package com.zenbeto.mango.activity.account

import android.os.Bundle
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.zenbeto.mango.R
import com.zenbeto.mango.core.app.orEmptyList
import com.zenbeto.mango.core.component.activity.ActivityHandler
import com.zenbeto.mango.core.component.activity.WqUmengActivity
import com.zenbeto.mango.core.wegdit.adapter.BaseRecyclerAdapter
import com.zenbeto.mango.core.wegdit.adapter.RecyclerViewHolder
import com.zenbeto.mango.core.wegdit.loading.LoadingLayout
import com.zenbeto.mango.core.wegdit.titleview.TitleBackBtnCenterTvView
import com.zenbeto.mango.jpush.PushConfig
import com.zenbeto.mango.util.MediaUtils
import com.zenbeto.mango.util.SharedPrefListCache
import kotlinx.android.synthetic.main.activity_information_list.*
import org.jetbrains.anko.startActivity

class InformationActivity : WqUmengActivity() {
    override fun createHandler(): ActivityHandler<InformationActivity> {
        return ActivityHandler(this)
    }

    private var adapter: InformationAdapter? = null
    override fun onMessage(msg: Message) {

    }

    override fun createTitleView(): Any {
        return TitleBackBtnCenterTvView(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_information_list
    }

    override fun initData(bundle: Bundle?) {
        (getContentView() as TitleBackBtnCenterTvView).setCenterText("消息中心")
    }

    /**
     * Shared by onResume, the adapter and the row click handler, which indexes it by adapter
     * position, so the adapter has to be built over this same list.
     */
    private var messages = ArrayList<PushConfig>()
    override fun onResume() {
        super.onResume()
        // Reloading here rather than in initData lets a return from the detail page pick up the
        // read flag that the click handler saved.
        messages = SharedPrefListCache.getObjectList("jpush", PushConfig::class.java)
        if (messages != null && messages.orEmptyList().size != 0) {
            information_list.layoutManager = LinearLayoutManager(this)
            // Dropping the old adapter makes getAdapter build a new one over the list just loaded,
            // not over the previous list.
            adapter = null
            information_list.adapter = getAdapter()
            getAdapter().notifyDataSetChanged()
        } else {
            // Reached when the cache gives an empty list; the RecyclerView is left untouched in
            // that case.
            findViewById<LoadingLayout>(R.id.information_loading).setEmptyText("抱歉，暂无消息").setEmptyImage(R.drawable.no_news).showEmpty()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter = null
    }


    private fun getAdapter(): InformationAdapter {
        if (adapter == null) {
            adapter = InformationAdapter(messages, R.layout.item_information)
        }
        // The non-null assertion holds because the branch above fills the field whenever it is
        // null.
        return adapter!!
    }

    private inner class InformationAdapter(list: List<PushConfig>, layoutId: Int) : BaseRecyclerAdapter<PushConfig>(list, layoutId) {
        override fun convert(holder: RecyclerViewHolder, item: PushConfig?, position: Int) {
            // A null item falls back to a freshly constructed PushConfig, and the nested target
            // and content objects fall back the same way, so each field below reads a default
            // value instead of throwing.
            val channel = (item ?: PushConfig::class.java.newInstance()).title
            val date = ((item ?: PushConfig::class.java.newInstance()).target ?: PushConfig.Link::class.java.newInstance()).url
            val title = (item ?: PushConfig::class.java.newInstance()).region
            val key = (((item ?: PushConfig::class.java.newInstance()).content ?: PushConfig.Payload::class.java.newInstance()).item
                    ?: PushConfig.Payload.Item::class.java.newInstance()).key
            val isread = (item ?: PushConfig::class.java.newInstance()).isEnabled // 是否已读
            val workOrderId = ((item ?: PushConfig::class.java.newInstance()).target ?: PushConfig.Link::class.java.newInstance()).text
            // A read entry hides the unread marker, and an unread entry shows it.
            if (isread) {
                // 0为显示，8为影藏
                holder.setVisibility(R.id.message_isread, 8)
            } else {
                holder.setVisibility(R.id.message_isread, 0)
            }
            holder.setText(R.id.item_title, title)
                    .setText(R.id.item_message, channel)
                    .setText(R.id.date, MediaUtils.formatIsoDate(date))
                    .setText(R.id.item_btn, "${key}  》")
                    .setOnClickListener(R.id.item_message_list_root, object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            //跳详情页
                            startActivity<InformationDetailActivity>(
                                    "message" to channel,
                                    "date" to date,
                                    "title" to title,
                                    "workOrderId" to workOrderId
                            )
                            // 去掉没有读取状态
                            val message1 = messages.get(position)
                            // Marks the clicked entry read. For example, tapping row 2 sets
                            // messages[2].isEnabled, and then the whole list is saved back under
                            // "jpush".
                            message1.isEnabled = true
                            messages.set(position, message1)
                            SharedPrefListCache.saveList("jpush", messages)
                        }
                    })
        }

    }

}
