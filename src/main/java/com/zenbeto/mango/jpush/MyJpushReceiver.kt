/*
 * Dispatches push broadcasts by action. A registration stores its id in UserSession, and a custom
 * message is parsed into a PushConfig and saved at the front of the "jpush" list. An opened
 * notification starts MainActivity. Notification-received and connection actions read a value and
 * discard it, and other actions are ignored.
 */
package com.zenbeto.mango.jpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.zenbeto.mango.activity.rent.MainActivity
import com.zenbeto.mango.core.service.cache.UserSession
import com.zenbeto.mango.util.SharedPrefListCache

class MyJpushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val bundle = intent!!.getExtras()

        val action = intent.getAction()

        when (action) {
            "cn.jpush.android.intent.REGISTRATION" ->{
                // A missing registration id is stored as an empty string.
                UserSession.registrationId = bundle.getString("cn.jpush.android.REGISTRATION_ID") ?: ""
            }
            "cn.jpush.android.intent.MESSAGE_RECEIVED" ->{
                val getmsg = bundle.getString("cn.jpush.android.MESSAGE")
                val pushMsgList = SharedPrefListCache.getObjectList("jpush", PushConfig::class.java)
                // Gson throws JsonSyntaxException if the message text is not valid JSON.
                val bean = Gson().fromJson<PushConfig>(getmsg, PushConfig::class.java)
                // Index 0 keeps the saved list newest first; the whole list is read and rewritten
                // for each message.
                pushMsgList.add(0,bean)
                SharedPrefListCache.saveList("jpush",pushMsgList)
                Log.d("MyJpushReceiver", "[MyReceiver] 接收到推送下来的自定义消息 " +getmsg)

            }
            "cn.jpush.android.intent.NOTIFICATION_RECEIVED" -> {
                bundle.getInt("cn.jpush.android.NOTIFICATION_ID")
            }
            "cn.jpush.android.intent.NOTIFICATION_OPENED" -> {
                val intent1 = Intent(context, MainActivity::class.java)
                // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
                // activity.
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                (context ?: Context::class.java.newInstance()).startActivity(intent1)
            }
            "cn.jpush.android.intent.CONNECTION" -> {
                intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false)
            }
        }
    }

    /**
     * 将json格式的字符串解析后重新序列化为字符串
     */
    private fun toJsonString(jsonString: String): String {
        // Parses the text into a JSON tree and writes it back with indentation, so the content
        // stays the same while the spacing changes.
        val je = JsonParser().parse(jsonString)
        return GsonBuilder().setPrettyPrinting().create().toJson(je)
    }
}
