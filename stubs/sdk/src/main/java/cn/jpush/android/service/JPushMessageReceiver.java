// Stand-in for the JPush SDK (not served by any registry): the receiver base class; a broadcast of
// JPushInterface.ACTION_NOTIFICATION_OPENED, or a RECEIVE_MESSAGE carrying that event, becomes onNotifyMessageOpened.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

public class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())
                || JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getStringExtra(JPushInterface.EXTRA_EVENT))) {
            onNotifyMessageOpened(context, new NotificationMessage(
                    intent.getStringExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE),
                    intent.getStringExtra(JPushInterface.EXTRA_ALERT)));
        }
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }
}
