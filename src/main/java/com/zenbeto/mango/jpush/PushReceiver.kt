/*
 * A JPush receiver whose single override passes the notification-opened callback straight to the
 * superclass, so it behaves as the base class.
 */
package com.zenbeto.mango.jpush

import android.content.Context
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

class PushReceiver : JPushMessageReceiver() {

    override fun onNotifyMessageOpened(context: Context?, notificationMessage: NotificationMessage?) {
        super.onNotifyMessageOpened(context, notificationMessage)
    }

}
