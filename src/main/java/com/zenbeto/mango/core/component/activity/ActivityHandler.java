package com.zenbeto.mango.core.component.activity;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 继承 {@link Handler}
 * 添加弱引用，避免handler处理消息时activity不存在导致的空指针
 */
public class ActivityHandler<T extends WqActivity> extends Handler {

    private WeakReference<T> activity;

    public ActivityHandler(T activity) {
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        T target = activity.get();
        if (target != null && !target.isFinishing()) {
            // A result ends the wait the page showed for it, unless the message says the page
            // still waits (the payment SDK results carry "wait" = true).
            if (!msg.getData().getBoolean("wait")) {
                target.hideWaiting();
            }
            target.onMessage(msg);
        }
    }
}
